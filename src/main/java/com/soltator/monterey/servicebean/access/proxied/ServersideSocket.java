/*
 * Listens on a TCP server socket and keeps one SocketConnection for each accepted client, keyed by
 * a generated client id. A background SocketServerReader accepts connections, adds each one to the
 * children map, and reports new clients, messages and disconnects through a
 * SocketReceiverCallback. send writes to one client by id, sendToAllClients writes to all of them,
 * and dispose closes every client connection, the listening socket and the accept thread. The
 * children map is shared by the accept thread, the connection handlers and callers, and code that
 * changes it synchronizes on the map itself.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.util.Loggers;
import com.soltator.util.NetworkUtil;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@StagingApi
class ServersideSocket {
    private static final Logger LOG = Loggers.getLogger(ServersideSocket.class);
    
    final BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
    
    final ServerSocket serverSocket;
    final InetSocketAddress serverAddress;
    final SocketReceiverCallback callback;
    
    /**
     * Volatile so the accept thread sees dispose and stops looping; it also makes dispose run only
     * once.
     */
    volatile boolean disposed = false;

    private final Map<String, SocketConnection> children = new HashMap<String, SocketConnection>();
    private SocketServerReader socketServerReader;

    
    public ServersideSocket(@Nullable("to use any address") InetAddress address, int port, SocketReceiverCallback callback) {
        try {
            // Null means no address preference, so a preferred local IPv4 address is looked up
            // instead.
            if (address==null) address = NetworkUtil.findPreferredLocalIp4();
            this.callback = callback;
            // A backlog of 0 leaves the queue length to the platform default, and port 0 binds any
            // free port.
            this.serverSocket = new ServerSocket(port, 0, address);
            // Built from the bound socket, so with port 0 it holds the real port that clients must
            // connect to.
            this.serverAddress = new InetSocketAddress(serverSocket.getInetAddress(), serverSocket.getLocalPort());
            LOG.info("opened server socket to listen on "+serverAddress);
            // Created last because it reads serverSocket for the thread name, and the accept loop
            // needs the socket to be open.
            socketServerReader = new SocketServerReader();
        } catch (IOException e) {
            throw new CommsException("Failed to create reader "+address+", port "+port+": "+e, e);
        }
    }
    
    public InetSocketAddress getAddress() {
        return serverAddress;
    }
    
    /**
     * Client connections are disposed before the listening socket, and a failure to close one is
     * logged without stopping the others.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        LOG.info("disposing "+this+", with "+children.size()+" active client connections");
        
        synchronized (children) {
            for (SocketConnection r : children.values()) {
                try {
                    r.dispose();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error closing child socket "+r+" on dispose, for "+this+": "+e, e);
                }
            }
            try {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("disposing "+this+", hub-LPP server socket now");
                // Closing the server socket makes a blocked accept throw, and the reader's catch
                // treats that as the normal end of its loop.
                serverSocket.close();
                socketServerReader.dispose();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Error closing socket on dispose, for "+this+": "+e, e);
            }
        }
        children.clear();
    }
    
    public void send(String clientId, Message message) throws IOException {
        // An unknown or already disconnected id raises IllegalArgumentException, not IOException.
        SocketConnection socketConnection = children.get(clientId);
        if (socketConnection == null) {
            throw new IllegalArgumentException("Unknown client "+clientId);
        }
        try {
            socketConnection.send(message);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Error sending message to "+clientId+", from "+this+": "+e, e);
            // Rethrown after logging so the caller can decide how to handle the failure.
            throw e;
        }
    }
    
    public void sendToAllClients(Message message) {
        // The lock is held for the whole broadcast, so accepts and disconnects cannot change the
        // map during the loop; a client that fails is logged and skipped.
        synchronized (children) {
            for (Map.Entry<String, SocketConnection> entry : children.entrySet()) {
                try {
                    entry.getValue().send(message);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error sending message to client "+entry.getKey()+", form "+this+": "+e, e);
                }
            }
        }
    }
    
    @Override
    public String toString() {
        return "ServersideSocket("+serverAddress+")";
    }
    
    private class SocketServerReader implements Runnable {
        private final Thread t;
        SocketServerReader() {
            this.t = CloudsoftThreadFactory.createThread("main socket listener for port "+serverSocket.getLocalPort(), this, true);
        }
        
        @Override
        public void run() {
            // Runs until dispose is called or the listening socket is closed or unbound.
            while (!disposed && serverSocket.isBound() && !serverSocket.isClosed()) {
                try {
                    Socket clientSocket = serverSocket.accept();
                    // The random suffix keeps ids distinct even when a client reconnects from the
                    // same remote address and port.
                    final String clientId = clientSocket.getRemoteSocketAddress()+"-"+StringUtils.makeRandomId(8);
                    LOG.info(this+" accepting new client connection on "+clientSocket);
                    
                    MessageHandler messageHandler = new MessageHandler() {
                        @Override
                        public void onMessage(Message message) {
                            callback.onMessage(clientId, message);
                        }
                        
                        @Override
                        public void onDown() {
                            // Removed from the map before the callback, so once onClientDown runs,
                            // a send to this id fails instead of reaching a dead connection.
                            synchronized (children) {
                                children.remove(clientId);
                            }
                            callback.onClientDown(clientId);
                        }
                    };
                    SocketConnection socketConnection = new SocketConnection(clientSocket, messageHandler);
                    // Added to the map before onNewClient, so the callback side can already send
                    // to this id.
                    synchronized (children) {
                        children.put(clientId, socketConnection);
                    }
                    callback.onNewClient(clientId);
                } catch (Exception e) {
                    // A failed accept outside dispose is logged, and the loop goes on to the next
                    // connection.
                    if (disposed || serverSocket.isClosed()) {
                        // closing the server socket on dispose ends the accept loop
                    } else {
                        LOG.log(Level.WARNING, "Failed to start socket connection, for "+this+": "+e, e);
                    }
                }
            }
        }
        
        void dispose() {
            // Interrupts the accept thread; the loop ends once the disposed flag is set and the
            // server socket is closed.
            t.interrupt();
        }
        
        @Override
        public String toString() {
            return "SocketServerReader("+serverSocket+")";
        }
    }
    
    /**
     * Implementations are called from the accept thread for new clients and from each connection's
     * MessageHandler for messages and disconnects.
     */
    public static interface SocketReceiverCallback {
        public void onNewClient(String clientId);
        public void onClientDown(String clientId);
        public void onMessage(String clientId, Message message);
    }
}
