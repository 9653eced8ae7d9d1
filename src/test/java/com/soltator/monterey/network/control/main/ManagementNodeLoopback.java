/*
 * Static helpers for the loopback tests: choose a free port, write the conf folder that
 * ManagementNodeStarter reads, write a file, and block on a DmnFuture from the web API with a time
 * limit.
 */
package com.soltator.monterey.network.control.main;

import static org.junit.Assert.assertTrue;

import com.soltator.monterey.network.control.wipapi.DmnFuture;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * For the tests that run a management node on loopback: a free port, the conf folder that
 * ManagementNodeStarter reads, and waiting for a task of the web API.
 */
public class ManagementNodeLoopback {

    /**
     * Binding to port 0 lets the operating system pick a port. try-with-resources closes the
     * socket before the number is returned, so the port is only known to be free at that moment.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes into dir a web.conf (http on the port), an empty management.conf (socket comms) and
     * a web-users.conf of those realm-properties lines.
     */
    public static void writeConf(File dir, int port, String webUsers) throws IOException {
        write(new File(dir, "web.conf"), "port="+port+"\nprotocol=http\n");
        write(new File(dir, "management.conf"), "");
        write(new File(dir, "web-users.conf"), webUsers);
    }

    public static void write(File file, String content) throws IOException {
        // Encodes as UTF-8; with default options Files.write creates the file or truncates an
        // existing one.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits up to 30 seconds for the task, failing if it is not done, and returns its result.
     */
    public static <T> T await(DmnFuture<T> future) throws Exception {
        // A false result from waitForDone fails the assertion before get is called.
        assertTrue("task not done in time", future.waitForDone(30, TimeUnit.SECONDS));
        return future.get();
    }
}
