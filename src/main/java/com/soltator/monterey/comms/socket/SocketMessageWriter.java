/*
 * Sends messages over TCP, either opening a missing connection on the caller's thread or handing
 * the job to one opener thread per destination, as the static flag chooses. In the non-blocking
 * mode the openings map, guarded by its own monitor, holds the opener for each destination still
 * connecting. Later sends to that destination are queued on that opener instead of starting a
 * second connection. Each opener creates the socket and drains its queue through the inherited
 * sendViaSocket. Then, under the openings lock, it removes itself, registers the socket in the
 * shared connections map and wakes dispose if no openings remain.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicPreSerializedMessage;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends messages over sockets, opening a connection to a destination when none is available.
 * 
 * Unless {@link #BLOCK_WHILE_OPENING_CONNECTIONS} is set, a connection is opened on a separate
 * thread per destination; messages sent to that destination meanwhile are queued and flushed
 * once the connection is established. If opening or flushing fails, the error is logged and
 * further messages to that destination are rejected.
 */
public class SocketMessageWriter extends SocketMessageWriterAbstract {

    private static final Logger LOG = Loggers.getLogger(SocketMessageWriter.class);

    /**
     * Static, so it sets the mode for every instance; it is read on each send and again in
     * dispose, which waits for opener threads only when it is false.
     */
    public static boolean BLOCK_WHILE_OPENING_CONNECTIONS = false;
    
    /**
     * Destinations whose connection is still being opened, each mapped to the one thread opening
     * it; its monitor guards all access and is also what dispose waits on.
     */
    private final Map<Address, SocketOpenerThread> openings = new LinkedHashMap<Address, SocketOpenerThread>();
    
    private final Address source;
    
    public SocketMessageWriter() {
        // A null source only drops the "(source)" part of toString and shows "local" in error
        // logs; a null listener means connection failures are not reported to anyone.
        this(null, null);
    }

    public SocketMessageWriter(Address source, BasicSocketCommunications.CommsDownListener commsDownListener) {
        super(commsDownListener);
        this.source = source;
    }

    @Override
    public String toString() {
        return "MessageWriter"+(source != null ? "("+source+")" : "");
    }

    @Override
    protected void openSocketAndSend(Message message, Address destination, int previousAttempts) throws IOException {
        if (BLOCK_WHILE_OPENING_CONNECTIONS) {
            openSocketAndSendBlocking(message, destination, previousAttempts);
        } else {
            openSocketAndSendNonBlocking(message, destination, previousAttempts);
        }
    }
    
    @Override
    public void dispose() {
        if (!BLOCK_WHILE_OPENING_CONNECTIONS) {
            synchronized (openings) {
                // Waits in a loop because wait can return before the map empties; the remaining
                // time is recomputed each pass so the total stays near 5000 ms, e.g. woken after
                // 1200 ms leaves 3800 ms.
                final long TIMEOUT = 5*1000;
                long starttime = System.currentTimeMillis();
                long endtime = starttime+TIMEOUT;
                long timeremaining = TIMEOUT;
                try {
                    while (!openings.isEmpty() && timeremaining > 0) {
                        openings.wait(timeremaining);
                        timeremaining = endtime - System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the warning below can report "(interrupted)"
                    // and the caller still sees it.
                    Thread.currentThread().interrupt();
                }
                if (!openings.isEmpty()) {
                    LOG.warning("Connections (and messages) aborted after "+TimeUtils.makeTimeString(System.currentTimeMillis()-starttime)+(Thread.currentThread().isInterrupted() ? " (interrupted)" : "")+" when "+SocketMessageWriter.class.getSimpleName()+(source != null ? "("+source+")" : "")+" disposed: "+openings);
                    for (Map.Entry<Address, SocketOpenerThread> entry : openings.entrySet()) {
                        // The openings lock is still held here, so no opener can deregister itself
                        // while the map is iterated.
                        entry.getValue().interrupt();
                    }
                }
            }
        }
        // Sets disposed and nulls the connections map; an opener that finishes later fails on the
        // null map, and its catch returns quietly because disposed is then true.
        super.dispose();
    }

    /**
     * openSocket registers the new socket before the write, and it reports a failed connect as
     * CommsException rather than IOException.
     */
    private void openSocketAndSendBlocking(Message message, Address destination, int previousAttempts) throws IOException {
        Socket socket = openSocket(message, destination);
        sendViaSocket(message, destination, socket, previousAttempts);
    }

    private void openSocketAndSendNonBlocking(final Message message, final Address destination, final int previousAttempts) throws IOException {
        // The whole decision runs under the openings lock, so an opener cannot drain its queue and
        // deregister between the lookup and the queueing below.
        synchronized (openings) {
            SocketOpenerThread opener = openings.get(destination);
            if (opener == null) {
                // Checked again here because an opener may have registered a socket after
                // sendInternal last looked.
                Socket socket = findExistingValidSocket(destination);
                if (socket == null) {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.finer(Thread.currentThread().getName()+" spawning new thread to connect to "+destination);
                    }

                    // The thread is already running, but it cannot deregister until this lock is
                    // released, so the put below finds no earlier entry.
                    opener = startOpenerThread(destination, message, previousAttempts);
                    
                    SocketOpenerThread lastOpener = openings.put(destination, opener);
                    assert lastOpener == null;
                } else {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.finer(Thread.currentThread().getName()+" sending via newly opened socket to "+destination);
                    }
                    // This write runs while the openings lock is held, so other non-blocking sends
                    // wait until it finishes.
                    sendViaSocket(message, destination, socket, previousAttempts);
                }
            } else {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer(Thread.currentThread().getName()+" queueing message to send post-connection to "+destination);
                }
                // Throws IOException if this opener already failed; a failed opener is never
                // removed from openings, so every later send to that destination is rejected here.
                opener.add(message);
            }
        }
    }

    private class SocketOpenerThread extends Thread {
        /**
         * Thread-safe queue: callers add under the openings lock while run removes without it.
         */
        private final Queue<Message.PreSerializedMessage> queue = new LinkedBlockingQueue<Message.PreSerializedMessage>();
        private final Address destination;
        private Socket socket;
        private int previousAttempts;
        /**
         * Set by run on failure; once it is set, add refuses further messages.
         */
        private Throwable error = null;
        long startTime;
        /**
         * Queues the first message before the thread starts, so run always has at least one
         * message to flush.
         */
        public SocketOpenerThread(Address destination, Message message, int previousAttempts) throws IOException {
            super("SocketOpener-to-"+destination);
            this.destination = destination;
            this.previousAttempts = previousAttempts;
            add(message);
        }
        
        void add(Message message) throws IOException {
            assert Thread.holdsLock(openings);
            if (error != null) throw new IOException("Previous failure sending to "+destination+", not sending any more ("+queue.size()+" queued): "+error);
            Message.PreSerializedMessage psm = null;
            // Messages that are not already pre-serialised are wrapped with this writer's
            // serialisation before they are queued.
            if (message instanceof Message.PreSerializedMessage) {
                psm = (Message.PreSerializedMessage) message;
            } else {
                psm = new BasicPreSerializedMessage(message, getSerialisation());
            }
            queue.add(psm);
        }

        public void run() {
            try {
                startTime = System.currentTimeMillis();
                if (LOG.isLoggable(Level.FINER)) LOG.finer(Thread.currentThread().getName()+" creating socket to "+destination);
                // The socket is not registered yet, so other senders keep queueing here rather
                // than writing directly, and the queued order is kept.
                socket = createSocket(destination);
                
                // finished opening connection, copy over all queued messages to socket
                // repeat if more messages get added
                
                int numFlushed = 0;
                while (true) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer(Thread.currentThread().getName()+" flushing queue (size "+queue.size()+") to "+destination);
                    while (!queue.isEmpty()) {
                        numFlushed++;
                        sendViaSocket(queue.remove(), destination, socket, previousAttempts);
                    }
                    
                    // check whether we can end
                    synchronized (openings) {
                        // add also needs the openings lock, so no message can arrive between this
                        // check and deregistration; if one arrived during the flush, the queue is
                        // non-empty and the outer loop drains it again.
                        if (queue.isEmpty()) {
                            if (numFlushed > 0 && LOG.isLoggable(Level.FINE)) {
                                LOG.fine("created socket to "+destination+" and flushed "+numFlushed+" messages accepted for sending, in "+(System.currentTimeMillis()-startTime)+"ms");
                            }
                            openings.remove(destination);
                            getConnections().put(destination, socket);
                            if (LOG.isLoggable(Level.FINER)) {
                                LOG.finer(Thread.currentThread().getName()+" completed, registered "+destination+" socket as "+socket);
                            }
                            if (openings.isEmpty()) {
                                // Wakes a waiting dispose once the last pending opener has
                                // finished.
                                openings.notifyAll();
                            }
                            break; // all done
                        } // else will empty queue then check again
                    }
                }
            } catch (Throwable t) {
                if (disposed) return; // aborting, so ignore any exceptions
                if (commsDownListener != null) commsDownListener.commsDown(destination);
                String route = (source == null ? "local" : source.toString())+"->"+destination;
                // A null socket means createSocket failed; otherwise the failure came while
                // flushing the queue.
                LOG.log(Level.SEVERE, "Error "+(socket != null ? "sending " : "opening connection ")+route+": "+t, t);
                error = t;
                return;
            }
        }
    }
    
    /**
     * Called with the openings lock held, so the new opener's add assertion holds for the first
     * message.
     */
    private SocketOpenerThread startOpenerThread(Address destination, Message message, int previousAttempts) throws IOException {
        SocketOpenerThread result = new SocketOpenerThread(destination, message, previousAttempts);
        result.start();
        return result;
    }
}
