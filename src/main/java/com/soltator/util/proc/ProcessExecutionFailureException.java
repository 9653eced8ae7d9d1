/*
 * Unchecked exception that records which script or command failed and its non-zero exit value;
 * both are readable by whoever catches it.
 */
package com.soltator.util.proc;

/**
 * A script or command exited with a non-zero value.
 */
public class ProcessExecutionFailureException extends RuntimeException {

    private static final long serialVersionUID = -6165046093384618830L;

    private final String script;
    private final int exitval;

    public ProcessExecutionFailureException(String script, int exitval) {
        // The message is built from both fields: script setup.sh with exit value 2 gives
        // "Execution of setup.sh failed with exit value 2".
        super("Execution of "+script+" failed with exit value "+exitval);
        this.script = script;
        this.exitval = exitval;
    }

    public String getScript() {
        return script;
    }

    public int getExitval() {
        return exitval;
    }
}
