/*
 * Receives messages over TCP: a listener thread accepts connections on a server socket and gives
 * each accepted socket its own reader thread, which deserialises messages from the stream until it
 * ends. Every decoded message goes through addMessage, which hands it to the first matching
 * pending response correlator, else to the first matching unqueued consumer, else onto a blocking
 * queue drained by nextMessage. The volatile disposed flag is shared by all these threads. Once it
 * is set, the listener and child threads end quietly on socket errors, new connections are
 * refused, and pending response callbacks are failed. The children list is guarded by its own
 * monitor so that registering a child and disposing the reader do not interleave.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.comms.basic.MessageReader;
import com.soltator.monterey.comms.simlatency.AddressWithLocation;
import com.soltator.util.Loggers;
import com.soltator.util.NetworkUtil;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.proc.ResourceUsageUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketMessageReader implements MessageReader {

    private static final Logger LOG = Loggers.getLogger(SocketMessageReader.class);

    
    /**
     * Size in bytes of the BufferedInputStream wrapped around each accepted socket's input stream.
     */
    private static final int JAVA_BUFFER_SOCKET_INPUT_SIZE = 1024;

    /** max number of messages to buffer on a reader before back-pressure kicks in */
    public static final int MAX_READER_MESSAGE_QUEUE_LENGTH = 0;
    
    /** speed to quit blocking operations so can check if the reader is disposed */
    private static final int NEXT_MESSAGE_WAKEUP_PERIOD = 1000;
    
    /**
     * Static and mutable, so changing it affects every reader's child threads. It is read once per
     * message, so a change applies from the next message read.
     */
    public static boolean INCLUDE_BACKSTAMPS = false; 

    private final ServerSocket serverSocket;
    private final BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
    private final SocketAddress socketAddress;
    /**
     * With the length set to 0 the condition is false, so the queue is unbounded and add in
     * addMessage never fails for lack of capacity.
     */
    private final BlockingQueue<Message> incomingMessages = (MAX_READER_MESSAGE_QUEUE_LENGTH > 0) ? new LinkedBlockingQueue<Message>(MAX_READER_MESSAGE_QUEUE_LENGTH) : new LinkedBlockingQueue<Message>();
    /**
     * One-shot correlators for expected responses, kept in insertion order; the first whose filter
     * accepts a message consumes it.
     */
    private final Collection<ResponseCorrelator> expectedResponses = new LinkedBlockingQueue<ResponseCorrelator>();
    /**
     * Persistent filtered consumers. Unlike correlators, they are never removed after a match.
     */
    private final Collection<FilteredMessageConsumer> unqueuedMessageConsumers = new LinkedBlockingQueue<FilteredMessageConsumer>();
    private volatile boolean disposed = false;

    /**
     * Live child readers, guarded by synchronising on the list itself. Each child adds itself on
     * construction and removes itself on exit unless the reader is disposed.
     */
    private final List<SocketChildReader> children = new ArrayList<SocketChildReader>();
    
    public SocketMessageReader(@Nullable("to use any address") InetAddress address, int port) {
        // A null address only changes the advertised address. The server socket below is not bound
        // to a specific address, so it listens on all local addresses.
        InetAddress realAddress = (address != null) ? address : NetworkUtil.findPreferredLocalIp4();
        try {
            // A port of 0 or below becomes 0, so the system picks a free port. getLocalPort then
            // reports the real one, which is why socketAddress is built after the socket exists. A
            // backlog of 0 asks for the platform default.
            this.serverSocket = new ServerSocket(port > 0 ? port : 0, 0);
            this.socketAddress = new SocketAddress(realAddress, serverSocket.getLocalPort());
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("opening new SocketMessageReader on port " + port + ", on " + socketAddress);
            new SocketServerReader().start();
        } catch (IOException e) {
            throw new CommsException("Failed to create reader on port "+port+": "+e, e);
        }
    }

    public SocketMessageReader(@Nullable("to use any address") SocketAddress address) {
        // A null address becomes a null InetAddress and port 0, so the reader advertises the
        // preferred local IPv4 address on a system-chosen port.
        this(address == null ? null : address.getInetSocketAddress().getAddress(), address == null ? 0 : address.getInetSocketAddress().getPort());
    }

    @Override
    public SocketAddress getAddress() {
        return socketAddress;
    }
    
    public int getIncomingQueueLength() {
        return incomingMessages.size();
    }
    
    /**
     * Dispatch order matters. A message matching both a correlator and a consumer goes only to the
     * correlator, and the correlator is removed, so a second identical message would then reach
     * the consumer. Only messages matching neither are queued for nextMessage.
     */
    public void addMessage(Message message) {
        ResponseCorrelator correlator = removeMatchingCorrelator(message);
        if (correlator != null) {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("Inbound message matches response-correlator: msg="+message+"; correlator="+correlator);
            correlator.callback.onSuccess(message);
            return;
        }
        
        FilteredMessageConsumer consumer = findMatchingUnqueuedConsumer(message);
        if (consumer != null) {
            if (LOG.isLoggable(Level.FINE)) 
                LOG.fine("Inbound message matches unqueued-consumer: msg="+message+"; correlator="+correlator);
            consumer.consumer.consume(message);
            return;
        }
        
        incomingMessages.add(message);
    }

    @Override
    public String toString() {
        return SocketMessageReader.class.getSimpleName()+"["+getAddress()+"]";
    }

    /**
     * Accept loop. It ends when the server socket is closed, which is how dispose stops it.
     */
    private class SocketServerReader implements Runnable {
        @Override
	public void run() {
            while (true) {
                try {
                    if (!(serverSocket.isBound() && !serverSocket.isClosed())) {
                        break;
                    }
                    Socket newConnection = serverSocket.accept();
                    if (LOG.isLoggable(Level.FINE)) 
                        LOG.fine(this+" spawning new reader for new connection on "+newConnection);
                    new SocketChildReader(newConnection).start();
                } catch (IOException e) {
                    // After dispose, closing the server socket makes accept throw. A child
                    // constructor may also throw "server is shutdown", so either exception is
                    // treated as a normal exit rather than an error.
                    if (disposed) {
                        return;
                    }
                    throw new CommsException("Failed to start socket connection: "+e, e);
                } catch (RuntimeException e) {
                    // a client that resets before its socket is configured ends only its own
                    // connection, not the listener
                    LOG.log(Level.WARNING, "Failed to start socket connection, for "+this+": "+e, e);
                }
            }
        }
        
        public void start() {
            CloudsoftThreadFactory.createThread(
                    "main socket listener for port "+serverSocket.getLocalPort(), 
                    this, true);
        }
    }

    private class SocketChildReader implements Runnable {
        Socket clientSocket;
        Thread thread;
        public SocketChildReader(Socket clientSocket) throws IOException {
            // Checking disposed and adding to the list under the same lock that dispose holds
            // means a child is either refused here or visible to dispose's loop, never missed by
            // both.
            synchronized (children) {
                if (disposed) 
                    throw new IOException("server is shutdown");
                this.clientSocket = clientSocket;
                children.add(this);
            }
            try {
                clientSocket.setTcpNoDelay(true);
                clientSocket.setKeepAlive(true);
                // Relative weights: bandwidth is rated highest, then latency, with connection time
                // lowest.
                clientSocket.setPerformancePreferences(0,2,1);
            } catch (SocketException e) {
                // once disposed, dispose clears the list itself
                synchronized (children) {
                    if (!disposed) children.remove(this);
                }
                clientSocket.close();
                if (disposed) 
                    throw new IOException("server is shutdown", e);
                throw new CommsException("Failed to configure socket", e);
            }
        }
        
        public void start() {
            assert thread == null : "already started";
            thread = CloudsoftThreadFactory.createThread(
                    "child socket listener spawned from "+serverSocket.getLocalPort(), 
                    this, true);
        }
        
        @Override
	public void run() {
            // Source is the remote peer and destination is this local end. Both are captured
            // before reading so they stay available for backstamps and for the exception raised
            // after the socket is closed.
            InetSocketAddress socketSource = new InetSocketAddress(clientSocket.getInetAddress(), clientSocket.getPort());
            InetSocketAddress socketDestination = new InetSocketAddress(clientSocket.getLocalAddress(), clientSocket.getLocalPort());
            Exception problem = null;
            try {
                InputStream clientIn = clientSocket.getInputStream();
                clientIn = new BufferedInputStream(clientIn, JAVA_BUFFER_SOCKET_INPUT_SIZE);
                while (true) {
                    Message message = serialisation.readMessage(clientIn, 
                            INCLUDE_BACKSTAMPS ? (new SocketBackstamp(new SocketAddress(socketSource), new SocketAddress(socketDestination))) : null);
                    // A null from readMessage is taken as the peer closing the stream cleanly, so
                    // the loop ends without recording a problem.
                    if (message == null) {
                        if (LOG.isLoggable(Level.FINE)) 
                            LOG.fine(this+" detected normal termination (null message)");
                        break;
                    }
                    
                    if (LOG.isLoggable(Level.FINER)) {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest(
                                    this+" read message "+message+", "+
                                    "mem "+ResourceUsageUtils.getMemoryUsageString()+
                                    ", total gc "+ResourceUsageUtils.getGarbageCollectionInfo());
                        } else {
                            LOG.finer(this+" read message "+message);
                        }
                    }

                    // Runs on this child's thread, so correlator callbacks and unqueued consumers
                    // run on the connection's reader thread and delay further reads from it until
                    // they return.
                    addMessage(message);
                }
            } catch (Exception e) {
                problem = e;
            } finally {
                // once disposed, dispose clears the list itself
                synchronized (children) {
                    if (!disposed) children.remove(this);
                }
                boolean problemSetDuringClose = false;
                try {
                    if (LOG.isLoggable(Level.FINE)) 
                        LOG.fine(this+" closing"+(problem!=null?" (problem "+problem+")":""));
                    clientSocket.close();
                } catch (IOException e) {
                    // An error thrown by close is kept only if the read loop ended cleanly, so the
                    // first failure is the one reported.
                    if (problem == null) {
                        problemSetDuringClose = true;
                        problem = e;
                    }
                }
                // After dispose, socket errors are expected because dispose closes the socket
                // under the reading thread, so they are logged at FINE only and not rethrown.
                if (disposed) {
                    if (LOG.isLoggable(Level.FINE)) 
                        LOG.fine(this+" after closing had problems (ignoring because disposed): "+problem);
                    return;
                }
                if (problem != null) {
                    if (LOG.isLoggable(Level.FINE)) 
                        LOG.fine(this+" had problems "+(problemSetDuringClose?"during close ":"")+"(closed and rethrowing): "+problem);
                    // Thrown on the child thread after cleanup. It is wrapped with the remote
                    // source address so the failing peer can be identified.
                    throw new CommsException(new SocketAddress(socketSource), problem);
                }
            }
        }
        
        /**
         * Closing the socket unblocks a read in progress. The interrupt is in finally so it is
         * sent even if close fails. A close failure is rethrown unchecked, and the parent dispose
         * catches and logs it per child.
         */
        public void dispose() {
            try {
                if (LOG.isLoggable(Level.FINE)) 
                    LOG.fine("disposing "+this);
                clientSocket.close();
            } catch (IOException e) {
                ExceptionUtils.throwRuntime(e);
            } finally {
                if (thread != null) 
                    thread.interrupt();
            }
        }
        
        @Override
        public String toString()  {
            return ThreadStack.getSimpleClassName(getClass())+"["+clientSocket+", via "+getAddress()+"]";
        }
    }
    
    @Override
    public Message nextMessage() {
        // Messages queued before dispose are still handed out. Only once the queue is empty does a
        // disposed reader fail fast.
        if (disposed && incomingMessages.isEmpty()) {
            throw new IllegalStateException("reader is disposed and no messages available");
        }
        try {
            while (true) {
                // Polls in slices of NEXT_MESSAGE_WAKEUP_PERIOD, 1000 ms, instead of blocking
                // indefinitely. A dispose during the wait is then noticed within about a second
                // and reported as an exception instead of hanging.
                Message result = incomingMessages.poll(NEXT_MESSAGE_WAKEUP_PERIOD, TimeUnit.MILLISECONDS);
                if (result != null) return result;
    
                if (disposed) {
                    assert disposed;
                    throw new IllegalStateException("reader is disposed and no messages available");
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that poll cleared before wrapping it unchecked, so
            // callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeInterruptedException("Interrupted while waiting for message on "+this, e);
        }
    }
    
    /**
     * A single poll: returns null after timeoutMillis with nothing queued. A dispose during the
     * wait is not detected until the timeout passes.
     */
    public @Nullable("if no message available within the time") Message nextMessage(long timeoutMillis) {
        if (disposed && incomingMessages.isEmpty()) {
            throw new IllegalStateException("reader is disposed and no messages available");
        }

        try {
            Message result = incomingMessages.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeInterruptedException("Interrupted while waiting for message on "+this, e);
        }
    }

    /**
     * The correlator is added before disposed is read. If dispose runs concurrently, either its
     * removeAllCorrelators sees this entry or this check sees the flag, so the caller still
     * receives a failure callback.
     */
    public void expectResponse(Address dest, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
        expectedResponses.add(new ResponseCorrelator(dest, responseFilter, callback));
        if (disposed) {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("Failing send-receive callback because comms is disposed: comms="+getAddress()+"; callback="+callback);
            callback.onFailure(new CommsException("Local comms "+getAddress()+" is disposed"));
        }
    }

    public void addUnqueuedMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
        unqueuedMessageConsumers.add(new FilteredMessageConsumer(filter, consumer));
    }
    
    @Override
    public void dispose() {
        // Makes repeated calls no-ops. The flag is set before anything is closed, so threads that
        // fail on the closing sockets see disposed and exit quietly.
        if (disposed) return;
        disposed = true;
        
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("disposing "+this+", "+children.size()+" active children first");
        synchronized (children) {
            // Each child is disposed independently, so one failing close does not stop the rest or
            // the server socket close.
            for (SocketChildReader child : children) {
                try {
                    child.dispose();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error closing child socket "+child.clientSocket.getLocalPort()
                            +" (from "+child.clientSocket.getRemoteSocketAddress()+") on dispose, for "+this+": "+e, e);
                }
            }
            try {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("disposing "+this+", main server socket now");
                serverSocket.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Error closing socket on dispose, for "+this+": "+e, e);
            }
        }
        children.clear();

        
        // Correlators are removed as a snapshot under the lock, and their callbacks run
        // afterwards, so callbacks do not run while holding the expectedResponses monitor.
        for (ResponseCorrelator correlator : removeAllCorrelators()) {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("Failing exisiting send-receive callback because comms is disposed: comms="+getAddress()+"; callback="+correlator.callback);
            correlator.callback.onFailure(new CommsException("Local comms "+getAddress()+" is disposed"));
        }
    }
    
    /**
     * Fails only the correlators addressed to the given node; other pending requests keep waiting.
     */
    void onRemoteCommsDown(Address address) {
        for (ResponseCorrelator correlator : removeAllCorrelatorsForNode(address)) {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("Failing exisiting send-receive callback because remote-comms down: comms="+getAddress()+"; callback="+correlator.callback);
            try {
                correlator.callback.onFailure(new CommsException("Connection to remote comms "+address+" is down"));
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                if (e instanceof InterruptedException) throw ExceptionUtils.throwRuntime(e);
                LOG.log(Level.WARNING, "Error notifying callbacks of request-response failure", e);
            }
        }
    }

    private FilteredMessageConsumer findMatchingUnqueuedConsumer(Message msg) {
        // Iterates in registration order, so when several filters accept a message the earliest
        // registered consumer wins.
        for (FilteredMessageConsumer contender : unqueuedMessageConsumers) {
            if (contender.filter.accept(msg)) {
                return contender;
            }
        }
        
        return null;
    }
    
    private ResponseCorrelator removeMatchingCorrelator(Message msg) {
        // Search and removal happen under one lock, so two child threads delivering messages at
        // the same time cannot both claim the same correlator.
        synchronized (expectedResponses) {
            for (Iterator<ResponseCorrelator> iter = expectedResponses.iterator(); iter.hasNext();) {
                ResponseCorrelator correlator = iter.next();
                if (correlator.responseFilter.accept(msg)) {
                    // Removes by identity, since ResponseCorrelator does not override equals.
                    // Returning straight after the removal keeps the iterator from being advanced
                    // over the changed queue.
                    expectedResponses.remove(correlator);
                    return correlator;
                }
            }
            return null;
        }
    }

    private Collection<ResponseCorrelator> removeAllCorrelators() {
        Collection<ResponseCorrelator> result;
        synchronized (expectedResponses) {
            result = new ArrayList<ResponseCorrelator>(expectedResponses);
            expectedResponses.clear();
        }
        return result;
    }
    
    private Collection<ResponseCorrelator> removeAllCorrelatorsForNode(Address address) {
        Collection<ResponseCorrelator> result;
        synchronized (expectedResponses) {
            result = new ArrayList<ResponseCorrelator>();
            for (Iterator<ResponseCorrelator> iter = expectedResponses.iterator(); iter.hasNext();) {
                ResponseCorrelator correlator = iter.next();
                // Unwraps a destination that carries a location, so a correlator registered with
                // an AddressWithLocation wrapping node A is still failed when onRemoteCommsDown is
                // called with plain A.
                Address dest = (correlator.dest instanceof AddressWithLocation) ? ((AddressWithLocation)correlator.dest).getWrappedAddress() : correlator.dest;
                if (dest.equals(address)) {
                    result.add(correlator);
                    iter.remove();
                }
            }
        }
        return result;
    }

    /**
     * Pairs a pending request's destination with the filter that recognises its response and the
     * callback to complete. dest is used only for failing requests by node.
     */
    private static class ResponseCorrelator {
        final Address dest;
        final Filter<Message> responseFilter;
        final CallbackWithResult<Message> callback;
        
        public ResponseCorrelator(Address dest, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
            this.dest = dest;
            this.responseFilter = responseFilter;
            this.callback = callback;
        }
    }
    
    /**
     * Pairs a filter with a consumer that receives matching messages directly, bypassing the
     * incoming queue.
     */
    private static class FilteredMessageConsumer {
        final Filter<Message> filter;
        final Consumer<Message> consumer;
        
        public FilteredMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
            this.filter = filter;
            this.consumer = consumer;
        }
    }
}
