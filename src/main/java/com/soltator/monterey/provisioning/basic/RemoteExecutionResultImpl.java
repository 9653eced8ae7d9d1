/*
 * Adapts a local ExecResult to RemoteExecutionResult by forwarding each getter and toString to the
 * wrapped result.
 */
package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.provisioning.api.RemoteExecutionResult;
import com.soltator.util.proc.ExecResult;

class RemoteExecutionResultImpl implements RemoteExecutionResult {
    private final ExecResult original;
    
    RemoteExecutionResultImpl(ExecResult original) {
        this.original = original;
    }

    @Override
    public int getExitValue() {
        // Exit value comes from ExecResult.getExitval, read at call time.
        return original.getExitval();
    }

    @Override
    public String getStdout() {
        return original.getStdout();
    }

    @Override
    public String getStderr() {
        return original.getStderr();
    }

    @Override
    public String toString() {
        return original.toString();
    }
}
