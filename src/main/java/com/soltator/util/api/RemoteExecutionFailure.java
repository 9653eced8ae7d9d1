/*
 * Unchecked exception recording a command and the exit code it reported as failure. The message
 * embeds both, and the getters return them unchanged so callers can decide how to react.
 */
package com.soltator.util.api;

public class RemoteExecutionFailure extends RuntimeException {

    private static final long serialVersionUID = 5463365347165312543L;
    
    private final String remoteCommand;
    private final int exitCode;

    public RemoteExecutionFailure(String remoteCommand, int exitCode) {
        super("Command '"+remoteCommand+"' indicated failure with exit code "+exitCode);
        this.remoteCommand = remoteCommand;
        this.exitCode = exitCode;
    }
    
    public String getRemoteCommand() {
        return remoteCommand;
    }
    
    public int getExitCode() {
        return exitCode;
    }
}
