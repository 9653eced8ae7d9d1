/*
 * Runs commands and copies files on a remote machine by building argument lists for the local ssh
 * and scp programs and running them as blocking processes. Both builders share addOptions, so key,
 * port, host-key checking and BatchMode are set the same way for each, scp differing only in its
 * port flag. The Host methods return each process's result whatever its exit code, while
 * executeSshAndLog, executeScp and copyFileToHostAndLog go through execAndCheck, which throws on a
 * non-zero exit. Instances hold only final fields set at construction.
 */
package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.provisioning.api.Host;
import com.soltator.monterey.provisioning.api.RemoteExecutionResult;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.proc.ExecResult;
import com.soltator.util.proc.ExecUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * A machine reached over ssh, through the system's ssh and scp commands, without prompting
 * (BatchMode). A port of 0 means ssh's default; a null key file means ssh's own choice of key;
 * null host-key checking leaves ssh's own setting.
 */
public class SshableMachine implements Host, Serializable {

    private static final long serialVersionUID = 6092746533189720416L;

    private static final Logger LOG = Loggers.getLogger(SshableMachine.class);

    /** ssh's StrictHostKeyChecking option. */
    public static enum HostKeyChecking {
        /**
         * Written in lower case as the option's value, yes or no.
         */
        YES, NO
    }

    /**
     * Never null; the constructor rejects null.
     */
    private final String sshAddress;
    /**
     * Null leaves the user name to ssh, and no user@ prefix is written.
     */
    private final String username;
    private final String sshKeyFile;
    private final HostKeyChecking hostKeyChecking;
    /**
     * 0 adds no port flag, so ssh's default port applies.
     */
    private final int port;

    public SshableMachine(String sshAddress, String username, String sshKeyFile, HostKeyChecking hostKeyChecking, int port) {
        if (sshAddress == null) throw new NullPointerException("sshAddress must not be null");
        this.sshAddress = sshAddress;
        this.username = username;
        this.sshKeyFile = sshKeyFile;
        this.hostKeyChecking = hostKeyChecking;
        this.port = port;
    }

    /**
     * Only the file's path is kept, as given; a relative path is read by ssh relative to its
     * working directory.
     */
    public SshableMachine(String sshAddress, String username, File sshKeyFile, HostKeyChecking hostKeyChecking, int port) {
        this(sshAddress, username, (sshKeyFile != null) ? sshKeyFile.getPath() : null, hostKeyChecking, port);
    }

    public String getSshAddress() {
        return sshAddress;
    }

    public String getUsername() {
        return username;
    }

    public String getSshKeyFile() {
        return sshKeyFile;
    }

    public HostKeyChecking getHostKeyChecking() {
        return hostKeyChecking;
    }

    public int getPort() {
        return port;
    }

    /**
     * ssh [-i key] [-p port] [-o StrictHostKeyChecking=yes|no] -o BatchMode=yes [user@]host cmd...
     */
    protected List<String> buildSshCommand(List<String> remoteCmd) {
        List<String> result = new ArrayList<String>();
        result.add("ssh");
        // ssh takes the port as lower-case -p.
        addOptions(result, "-p");
        result.add(getUserAtHost());
        // The remote command words follow the target; ssh joins them with spaces for the remote
        // shell, so a word holding spaces needs quoting by the caller.
        result.addAll(remoteCmd);
        return result;
    }

    /**
     * scp [-i key] [-P port] [-o StrictHostKeyChecking=yes|no] -o BatchMode=yes local [user@]host:remote
     */
    private List<String> buildScpCommand(String localPath, String remotePath) {
        List<String> result = new ArrayList<String>();
        result.add("scp");
        // scp takes the port as upper-case -P; its lower-case -p preserves file times instead.
        addOptions(result, "-P");
        result.add(localPath);
        // host:path marks the target as remote; a relative remotePath is relative to the remote
        // user's home folder.
        result.add(getUserAtHost()+":"+remotePath);
        return result;
    }

    /**
     * Called before the target is added, since ssh and scp read options only before it.
     */
    private void addOptions(List<String> result, String portFlag) {
        if (sshKeyFile != null) {
            result.add("-i");
            result.add(sshKeyFile);
        }
        if (port != 0) {
            result.add(portFlag);
            result.add(Integer.toString(port));
        }
        if (hostKeyChecking != null) {
            result.add("-o");
            result.add("StrictHostKeyChecking="+hostKeyChecking.name().toLowerCase());
        }
        // BatchMode makes ssh fail instead of asking for a password or passphrase, so an
        // unattended run never waits on a prompt.
        result.add("-o");
        result.add("BatchMode=yes");
    }

    private String getUserAtHost() {
        // e.g. user admin and address node1 give admin@node1; a null user gives just node1.
        return (username != null) ? username+"@"+sshAddress : sshAddress;
    }

    /**
     * Runs the command on the machine.
     * 
     * @throws IllegalStateException if it exits non-zero; the message holds its stderr
     */
    public void executeSshAndLog(List<String> cmd) throws IOException {
        execAndCheck(buildSshCommand(cmd));
    }

    /**
     * Copies a local file to the machine.
     * 
     * @throws IllegalStateException if scp exits non-zero; the message holds its stderr
     */
    public void executeScp(String localPath, String remotePath) throws IOException {
        execAndCheck(buildScpCommand(localPath, remotePath));
    }

    /**
     * As executeScp, with any IOException rethrown unchecked.
     */
    public void copyFileToHostAndLog(File local, String remotePath) {
        try {
            executeScp(local.getPath(), remotePath);
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Failed to copy "+local+" to "+this+":"+remotePath, e);
        }
    }

    private ExecResult execAndCheck(List<String> cmd) throws IOException {
        LOG.info("Executing on "+this+": "+StringUtils.join(cmd, " "));
        // Blocks until the process exits.
        ExecResult result = ExecUtils.execBlocking(cmd);
        if (result.getExitval() != 0) {
            throw new IllegalStateException("Command failed on "+this+" (exit "+result.getExitval()+"): "+StringUtils.join(cmd, " ")+"; stderr="+result.getStderr());
        }
        // Logged only after a zero exit; a failure goes into the exception message instead.
        LOG.fine("Executed on "+this+": "+result);
        return result;
    }

    /**
     * Whether a trivial command (true) runs there over ssh.
     */
    public boolean isReachable() {
        try {
            // Thanks to BatchMode a machine that refuses the login exits non-zero and gives false
            // instead of hanging on a prompt.
            return ExecUtils.execBlocking(buildSshCommand(Arrays.asList("true"))).getExitval() == 0;
        } catch (IOException e) {
            LOG.fine("Machine "+this+" not reachable: "+e);
            return false;
        }
    }

    @Override
    public RemoteExecutionResult copyToHost(String srcFile, String remoteTgtFile) throws IOException {
        // Unlike executeScp, a non-zero exit does not throw; the caller reads it from the result.
        return new RemoteExecutionResultImpl(ExecUtils.execBlocking(buildScpCommand(srcFile, remoteTgtFile)));
    }

    @Override
    public RemoteExecutionResult copyToHost(InputStream srcStream, String remoteTgtFile) throws IOException {
        // The stream goes to a temporary file first because scp copies files.
        File tempFile = File.createTempFile("sshable-machine-copy", ".tmp");
        try {
            OutputStream out = new FileOutputStream(tempFile);
            try {
                StreamUtils.copy(srcStream, out);
            } finally {
                out.close();
            }
            return copyToHost(tempFile.getPath(), remoteTgtFile);
        } finally {
            // The temporary file is removed whether or not the copy succeeded; the source stream
            // is left open for the caller.
            tempFile.delete();
        }
    }

    @Override
    public RemoteExecutionResult executeSsh(List<String> cmds) throws IOException {
        return new RemoteExecutionResultImpl(ExecUtils.execBlocking(buildSshCommand(cmds)));
    }

    @Override
    public String toString() {
        // e.g. admin@node1:2222; the port part appears only when it is non-zero.
        return getUserAtHost()+(port != 0 ? ":"+port : "");
    }
}
