/*
 * Tests that ExecUtils.execBlocking runs a command to completion and returns its exit code with
 * stdout and stderr captured separately, even when both are large. It also checks that a command
 * that cannot start throws IOException.
 */
package com.soltator.util.proc;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class ExecUtilsTest {

    @Test
    public void readsExitCodeAndBothOutputs() throws IOException {
        // The shell writes one line to each stream and exits 3, so each field of the result can be
        // checked on its own.
        ExecResult result = ExecUtils.execBlocking("sh", "-c", "echo out; echo err >&2; exit 3");
        assertEquals(3, result.getExitval());
        assertEquals("out\n", result.getStdout());
        assertEquals("err\n", result.getStderr());
    }

    @Test
    public void drainsOutputLargerThanPipeBuffers() throws IOException {
        // 200000 bytes on each stream would block the process if either stream were not drained
        ExecResult result = ExecUtils.execBlocking("sh", "-c", "head -c 200000 /dev/zero; head -c 200000 /dev/zero >&2");
        assertEquals(0, result.getExitval());
        assertEquals(200000, result.getStdout().length());
        assertEquals(200000, result.getStderr().length());
    }

    @Test(expected=IOException.class)
    public void missingCommandThrowsIOException() throws IOException {
        ExecUtils.execBlocking("no-such-command-for-exec-utils-test");
    }
}
