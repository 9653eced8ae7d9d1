/*
 * Holds the exit value of a finished process together with the full text it wrote to stdout and
 * stderr, as built by the blocking exec helper; all fields are final.
 */
package com.soltator.util.proc;

/**
 * The exit value and the output of a finished process.
 */
public class ExecResult {

    private final int exitval;
    private final String stdout;
    private final String stderr;

    public ExecResult(int exitval, String stdout, String stderr) {
        this.exitval = exitval;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public int getExitval() {
        return exitval;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    @Override
    public String toString() {
        // Both outputs are included in full, so the string can be long.
        return "ExecResult[exitval="+exitval+"; stdout="+stdout+"; stderr="+stderr+"]";
    }
}
