/*
 * Abstracts a remote host that can receive files or streams by copy and run command lists over
 * SSH.
 */
package com.soltator.monterey.provisioning.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Host {
    RemoteExecutionResult copyToHost(String srcFile, final String remoteTgtFile) throws IOException;

    RemoteExecutionResult copyToHost(InputStream srcStream, final String remoteTgtFile) throws IOException;

    RemoteExecutionResult executeSsh(List<String> cmds) throws IOException;
}
