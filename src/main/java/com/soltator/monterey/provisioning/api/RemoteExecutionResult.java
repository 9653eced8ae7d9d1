/*
 * Exit value plus captured standard output and error of one remote operation.
 */
package com.soltator.monterey.provisioning.api;

public interface RemoteExecutionResult {
    int getExitValue();

    String getStdout();

    String getStderr();
}
