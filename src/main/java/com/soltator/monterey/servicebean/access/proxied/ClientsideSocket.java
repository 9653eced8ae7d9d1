/*
 * Client TCP connection to one destination. The constructor opens the socket at once and wraps it
 * in a SocketConnection that delivers incoming messages to the given handler. send passes messages
 * through, logging and rethrowing failures. dispose closes the connection, logging rather than
 * throwing any IOException.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.Message;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.StagingApi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

@StagingApi
public class ClientsideSocket {

    private static final Logger LOG = Loggers.getLogger(ClientsideSocket.class);

    private final InetSocketAddress destination;
    private final Socket socket;
    private final SocketConnection socketConnection;
    
    /**
     * Connects eagerly, so a failed connect surfaces as the IOException here and no instance is
     * created.
     */
    ClientsideSocket(InetSocketAddress destination, MessageHandler messageHandler) throws IOException {
        this.destination = destination;
        this.socket = createSocket(destination);
        this.socketConnection = new SocketConnection(socket, messageHandler);
    }

    private Socket createSocket(InetSocketAddress destination) throws IOException {
        LOG.info("opening new client socket to "+destination+"...");
        // Blocks until the connection is made or fails.
        Socket socket = new Socket(destination.getAddress(), destination.getPort());
        LOG.info(ClientsideSocket.this+" opened new socket to "+destination);
        // Disables Nagle batching so small messages leave immediately. Keep-alive probes idle
        // connections so a dead peer is eventually noticed.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        // prefer low latency, then bandwidth, then short connection time
        socket.setPerformancePreferences(0,2,1);
        return socket;
    }

    public void send(Message message) throws IOException {
        // The guard means the log string is built only when FINER is enabled.
        if (LOG.isLoggable(Level.FINER)) LOG.finer(this+" sending message to "+destination+", payload size "+message.getPayload().getLength());
        try {
            socketConnection.send(message);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "error sending to "+destination+": "+e.getMessage(), e);
            // The error is logged here, then rethrown so the caller decides how to recover.
            throw e;
        }
    }

    public void dispose() {
        LOG.info(ClientsideSocket.this+" disposing clientside-socket");
        try {
            // Failures while closing are only logged, so dispose never throws.
            socketConnection.dispose();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Problem closing socket connection to "+destination, e);
        }
    }
    
    @Override
    public String toString() {
        return "clientside-socket("+socket+")";
    }
}
