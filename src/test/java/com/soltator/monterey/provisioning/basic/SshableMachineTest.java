/*
 * Tests SshableMachine against the loopback sshd: it copies a file and reads it back over ssh,
 * surfaces a failing command's stderr, and fails with a key the sshd does not accept. The last
 * test checks the ssh argument list that would be built. The first three call assumeSshd, so they
 * are skipped when there is no sshd; the last needs no sshd because it only inspects the command.
 */
package com.soltator.monterey.provisioning.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.provisioning.basic.SshableMachine.HostKeyChecking;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SshableMachineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testCopiesAFileToTheMachineAndRunsACommandThere() throws Exception {
        SshLoopback.assumeSshd();
        SshableMachine machine = new SshableMachine("127.0.0.1", SshLoopback.SSH_USERNAME, SshLoopback.keyFile(), HostKeyChecking.NO, SshLoopback.port());
        File local = tmp.newFile("local.txt");
        Files.write(local.toPath(), "hello machine".getBytes(StandardCharsets.UTF_8));
        // The remote path lies inside a local temporary folder, which the loopback sshd sees on
        // the same disk.
        String remote = new File(tmp.newFolder("remote"), "copied.txt").getPath();

        machine.copyFileToHostAndLog(local, remote);

        // getStdout is compared exactly, so cat's output must come back with nothing added.
        assertEquals("hello machine", machine.executeSsh(Arrays.asList("cat", remote)).getStdout());
        assertTrue(machine.isReachable());
    }

    @Test
    public void testFailingCommandThrowsWithItsStderr() throws Exception {
        SshLoopback.assumeSshd();
        SshableMachine machine = new SshableMachine("127.0.0.1", SshLoopback.SSH_USERNAME, SshLoopback.keyFile(), HostKeyChecking.NO, SshLoopback.port());
        try {
            // ls on a missing path exits non-zero, so executeSshAndLog must throw
            // IllegalStateException carrying ls's stderr.
            machine.executeSshAndLog(Arrays.asList("ls", tmp.getRoot()+"/absent"));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No such file or directory"));
        }
    }

    @Test
    public void testWrongKeyFailsWithSshsError() throws Exception {
        SshLoopback.assumeSshd();
        SshableMachine machine = new SshableMachine("127.0.0.1", SshLoopback.SSH_USERNAME, SshLoopback.unauthorisedKey(tmp.getRoot()), HostKeyChecking.NO, SshLoopback.port());
        try {
            machine.executeScp(tmp.newFile().getPath(), tmp.getRoot()+"/copy");
            fail();
        } catch (IllegalStateException e) {
            // The message must carry ssh's own refusal text.
            assertTrue(e.getMessage(), e.getMessage().contains("Permission denied"));
        }
        // The same refused key also makes isReachable return false.
        assertFalse(machine.isReachable());
    }

    @Test
    public void testSshCommandLeavesOutWhatIsUnset() {
        // With no user, key, host-key setting or port (port 0), only BatchMode is added and the
        // host appears without a user.
        assertEquals(Arrays.asList("ssh", "-o", "BatchMode=yes", "host1", "true"),
                new SshableMachine("host1", null, (String) null, null, 0).buildSshCommand(Arrays.asList("true")));
        // With everything set, the options come in this order: key, port, host-key checking, batch
        // mode, then user@host and the command.
        assertEquals(Arrays.asList("ssh", "-i", "/k", "-p", "2222", "-o", "StrictHostKeyChecking=yes", "-o", "BatchMode=yes", "u@host1", "true"),
                new SshableMachine("host1", "u", "/k", HostKeyChecking.YES, 2222).buildSshCommand(Arrays.asList("true")));
    }
}
