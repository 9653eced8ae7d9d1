/*
 * Base writer that sends each message over a TCP socket per destination, reusing a socket from a
 * shared connections map while it is still open, and otherwise deferring to the subclass's
 * openSocketAndSend. sendMessage unwraps located addresses, silently drops messages to a nowhere
 * address, rejects other non-socket addresses and turns failures into CommsException. It also
 * notifies the comms-down listener when the failure is an I/O error. sendViaSocket serialises the
 * message onto the socket under the socket's monitor; a SocketException removes and closes that
 * socket, then retries through sendInternal with an attempt count one higher. dispose sets the
 * disposed flag, nulls the map and flushes and closes each socket it held.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.comms.basic.MessageWriter;
import com.soltator.monterey.comms.basic.NowhereAddress;
import com.soltator.monterey.comms.simlatency.AddressWithLocation;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.proc.ResourceUsageUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends serialised messages over TCP sockets, keeping one open socket per destination.
 * On a socket error the socket is dropped and sending is retried over a new connection.
 */
public abstract class SocketMessageWriterAbstract implements MessageWriter {

    private static final Logger LOG = Loggers.getLogger(SocketMessageWriterAbstract.class);

    /**
     * Size of the buffer wrapped around the socket stream on each non-FINEST send; it is flushed
     * before the send returns.
     */
    private static final int JAVA_SOCKET_WRITE_BUFFER_SIZE = 1024;

    /**
     * Read once when the class loads, so enabling the property later has no effect.
     */
    private static boolean WARN_ON_SLOW_WRITES = CloudsoftSystemProperties.DEBUG.isEnabled();
    
    /**
     * In milliseconds; when WARN_ON_SLOW_WRITES is on, a send taking longer than this is logged as
     * a warning.
     */
    private static int SLOW_WRITE_TIME_MILLIS = 50;
    
    protected final BasicSocketCommunications.CommsDownListener commsDownListener;
    
    private final BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
    
    /**
     * Running total of serialised bytes written by sendViaSocket across all destinations.
     */
    final AtomicLong bytesOut = new AtomicLong();
    
    /** Set to null when disposed.
     */
    private volatile Map<Address, Socket> connections = new ConcurrentHashMap<Address, Socket>();

    SocketMessageWriterAbstract(BasicSocketCommunications.CommsDownListener commsDownListener) {
        this.commsDownListener = commsDownListener;
    }
    
    protected Map<Address, Socket> getConnections() {
        return connections;
    }
    
    protected BasicMessageSerialisation getSerialisation() {
        return serialisation;
    }
    
    /**
     * The listener gets the address the caller passed, which may be the location wrapper, while
     * exceptions name the unwrapped inner address.
     */
    @Override
    public void sendMessage(Message message, final Address destination) {
        Address origDestination = destination;
        // Conveniently also avoids possibility of NPE on connections
        if (disposed) throw new IllegalStateException("writer is disposed");

        Address inner = destination;
        
        if (destination instanceof AddressWithLocation) {
            inner = ((AddressWithLocation)destination).getWrappedAddress();
        }
        
        // An AddressWithLocation wrapping a SocketAddress passes here; one wrapping a
        // NowhereAddress returns without sending.
        if ((inner instanceof SocketAddress) == false) {
            if (inner instanceof NowhereAddress) {
                return;
            } else {
                throw new IllegalArgumentException("Specified address is not a valid TCP/IP address: "+inner);
            }
        }
        
        long sendStartTime = WARN_ON_SLOW_WRITES ? System.currentTimeMillis() : 0;
        try {
            sendInternal(message, inner, 0);
        } catch (IOException e) {
            if (commsDownListener != null) commsDownListener.commsDown(origDestination);
            throw new CommsException(this +" failed to send message "+message+" to destination "+inner+": "+e, inner, e);
        } catch (NullPointerException e) {
            // dispose can null the connections map while a send is in progress; the resulting
            // NullPointerException is reported as disposal.
            if (disposed) throw new IllegalStateException(this+" writer is disposed");
            throw e;
        } catch (Throwable t) {
            throw new CommsException(this +" failed to send message "+message+" to destination "+inner, inner, t);
        }
        if (WARN_ON_SLOW_WRITES) {
            if (System.currentTimeMillis()-sendStartTime > SLOW_WRITE_TIME_MILLIS) {
                LOG.warning("took "+TimeUtils.makeTimeString(System.currentTimeMillis()-sendStartTime)+" to send to "+inner);
            }
        }
    }
    
    /**
     * previousAttempts is 0 from sendMessage and grows by one per SocketException retry; every
     * tenth retry is logged at INFO, e.g. 10 logs "attempt #11" at INFO and 11 logs at FINE.
     */
    private void sendInternal(Message message, Address destination, int previousAttempts) throws IOException {
        if (previousAttempts > 0) {
            LOG.log(previousAttempts%10 == 0 ? Level.INFO : Level.FINE, "attempt #"+(previousAttempts+1)+" sending to "+destination);
        }

        Socket socket = findExistingValidSocket(destination);
        if (socket == null) {
            openSocketAndSend(message, destination, previousAttempts);
        } else {
            sendViaSocket(message, destination, socket, previousAttempts);
        }
    }

    /**
     * Returns null when nothing is registered or the registered socket is closed or shut down; a
     * stale entry is left in the map until a new socket replaces it.
     */
    protected Socket findExistingValidSocket(Address destination) {
        Socket socket = connections.get(destination);
        socket = resetSocketIfInvalid(socket);
        return socket;
    }
    
    protected abstract void openSocketAndSend(Message message, Address destination,
            int previousAttempts) throws IOException;
    
    protected void sendViaSocket(Message message, Address destination, Socket socket, int previousAttempts) throws IOException {
        if (LOG.isLoggable(Level.FINER)) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest(""+this +" sending message to "+destination+", message "+message+", "+
                        "mem "+ResourceUsageUtils.getMemoryUsageString()+", " +
                                "total gc "+ResourceUsageUtils.getGarbageCollectionInfo());
            } else {
                LOG.finer(""+this +" sending message to "+destination+", payload size "+message.getPayload().getLength());
            }
        }
        
        // Once disposed, the message is dropped without error.
        if (disposed) return;
        // need to protect it from threads grabbing the socket object and disconnecting it concurrently with us
        try {
            // Locking on the socket keeps writes from different threads from interleaving their
            // bytes on the stream.
            synchronized (socket) {
                if (LOG.isLoggable(Level.FINEST)) {
                    // At FINEST the message is serialised into memory first so its total size can
                    // be logged and its payload rebuilt for the log line.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    serialisation.writeMessage(message, out);
                    socket.getOutputStream().write(out.toByteArray());
                    socket.getOutputStream().flush();
                    bytesOut.addAndGet(out.size());
                    Object obj;
                    if (message.getPayload().getLength() == 0) {
                        obj = null;
                    } else {
                        try {
                            // The payload is instantiated only for logging; a failure is logged as
                            // text and does not stop the send.
                            obj = ClassLoadingContext.Defaults.getDefaultClassLoadingContext().instantiate(message.getPayload().getAsNewStream());
                        } catch (Exception e) {
                            obj = "(UNLOADABLE; reason: "+e+")";
                        }
                    }
                    LOG.finest(""+this +" sent message "+message+" to "+destination+", total size "+out.toByteArray().length+" object "+obj);
                } else {
                    OutputStream bout = socket.getOutputStream();
                    bout = new BufferedOutputStream(bout, JAVA_SOCKET_WRITE_BUFFER_SIZE);
                    // writeMessage returns the number of bytes written, which feeds bytesOut.
                    bytesOut.addAndGet(serialisation.writeMessage(message, bout));
                    bout.flush();
                    if (LOG.isLoggable(Level.FINER)) LOG.finer(""+this +" sent message "+message+" to "+destination);
                }
            }
        } catch (SocketException socketException) {
            LOG.log(Level.WARNING,
                    "SocketException received, sending to "+destination+"; " +
                    "will renew.  Error: "+socketException.getMessage(), socketException);
            try {
                // The dead socket is dropped from the map so the retry below cannot find it and
                // opens a new one.
                connections.remove(destination);
                try {
                    socket.close();
                } catch (IOException closeException) {
                    LOG.log(Level.FINE, "Error closing socket "+socket+" in "+this +": "+closeException, closeException);
                }
                // Retries from the start; in the non-blocking subclass this may return after
                // queueing the message on an opener thread.
                sendInternal(message, destination, previousAttempts+1);
            } catch (IOException e) {
                throw new CommsException(""+this +" failed to create socket to " +
                        " destination "+destination+" for message "+message+": "+e, destination, e);
            }
        }
    }

    /**
     * Synchronously opens a new socket and registers in {@link #connections}.
     */
    protected Socket openSocket(Message message, Address destination) {
        // Unlike createSocket, this registers the socket so later sends find it.
        try {
            Socket socket = createSocket(destination);
            connections.put(destination, socket);
            return socket;
        } catch (IOException e) {
            throw new CommsException(""+this +" failed to create socket to " +
                    " destination "+destination+" for message "+message+": "+e, destination, e);
        }
    }
    
    /**
     * Any closed, unconnected or half-shut socket is treated as absent so callers open a new one.
     */
    private Socket resetSocketIfInvalid(Socket socket) {
        if (socket != null && (!socket.isConnected() || socket.isClosed()
                               || socket.isOutputShutdown() || socket.isInputShutdown())) {
            if (LOG.isLoggable(Level.INFO)) LOG.info(""+this +" resetting disconnected socket "+socket+"; " +
                    "connected="+socket.isConnected()+"; " +
                    "closed="+socket.isClosed()+"; " +
                    "outputShutdown="+socket.isOutputShutdown()+"; " +
                    "inputShutdown="+socket.isInputShutdown());
            return null;
        }
        return socket;
    }
    
    protected Socket createSocket(Address destination) throws IOException {
        // sendMessage has already checked that the unwrapped address is a SocketAddress, so this
        // cast holds for addresses it passes on.
        SocketAddress tcpIpAddress = (SocketAddress) destination;
        InetSocketAddress socketAddress = tcpIpAddress.getInetSocketAddress();
        // Connects on the calling thread and blocks until the connection succeeds or throws.
        Socket socket = new Socket(socketAddress.getAddress(), socketAddress.getPort());
        LOG.fine(""+this +" opened new socket "+socket);
        // Disabling Nagle's algorithm sends small messages at once instead of batching them.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        //Prefer low latency
        socket.setPerformancePreferences(0, 2, 1);
        return socket;
    }

    @Override
    public String toString() {
        // Read once into a local because dispose may null the field between the check and the size
        // call.
        Map<Address, Socket> conn = connections;
        return ThreadStack.getSimpleClassName(getClass())+"@"+hashCode()+"["+(conn == null ? "disposed" : conn.size()+" connections")+"]";
    }
    
    /**
     * Volatile so sending and opener threads see dispose without locking.
     */
    protected volatile boolean disposed = false;
    
    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        
        Map<Address, Socket> conn = connections;
        // Nulled after the flag is set, so a sender that passes the disposed check and then hits
        // the null map is reported as disposed.
        connections = null;
        
        for (Socket s: conn.values()) {
            try {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("disposing "+this +" connection to "+s);
                // Closing a socket's output stream also closes the socket; the close in finally
                // still runs when the flush fails.
                s.getOutputStream().flush();
                s.getOutputStream().close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Error flushing socket "+s+" in "+this +": "+e, e);
            } finally	{
                try {
                    s.close();
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("disposed "+this +" connection to "+s);
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Error closing socket "+s+" in "+this +": "+e, e);
                }
            }
        }
    }
}
