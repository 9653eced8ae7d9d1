/*
 * Runs one node: a reader thread pulls each message from the communications, unpacks composites,
 * drops those of superseded transitions, and queues a task on one of two prioritised workers
 * according to the category. On the worker, dispatch offers the message to every attached
 * processor in turn and then sends any requested delivery receipt. The processor list is
 * copy-on-write, so the reader, the workers and callers of addProcessor can use it at the same
 * time, and its first defaultProcessorCount entries survive a revert. startThread runs at most
 * once, and shutdown or kill ends the node for good, because the stopping flag they set is never
 * cleared. A queue-monitor thread, started by a config message, watches the combined queue length,
 * reports crossings to the manager and can make the reader drop dataplane messages.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.provisioning.ProvisioningConstants;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicNodeCapacityItem;
import com.soltator.monterey.control.workrate.basic.MachineLoadReporter;
import com.soltator.monterey.control.workrate.basic.WorkrateProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeErrorHandler;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.api.VirtualNodeId;
import com.soltator.util.Loggers;
import com.soltator.util.SerializableThrowableSurrogate;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The network node: reads the messages from its communications and processes them on its worker
 * threads, passing each to every attached {@link MessageProcessor} that accepts it.
 * <p>
 * Threads:
 * <ul>
 * <li>a comms-reader thread takes each incoming message, unpacks composite messages, drops
 * messages of superseded transitions, and queues the message on a worker, by its category (see
 * {@link BasicControlMessageFactory#getCategory(Message)});
 * <li>the main worker runs control messages at high priority and dataplane messages at medium
 * priority (so the main thread is the control thread and the dataplane thread);
 * <li>the replication worker runs resilience messages at medium priority, and the tasks given to
 * {@link #executeInResilienceThreadHighPriority(Runnable)} at high priority.
 * </ul>
 * A message without a category is run as a control message if a
 * {@link MessageProcessor.ControlMessageProcessor} accepts it, otherwise as a dataplane message.
 * <p>
 * After processing a message carrying a "requestReceiptId" header, the node sends a
 * DELIVERY_RECEIPT (or DELIVERY_RECEIPT_ERROR, if processing failed) to the manager. When the
 * manager address is known (property "control.address.Manager"), the node announces itself with
 * NODE_ONLINE when started and NODE_OFFLINE when shut down.
 */
public class BasicNode extends AbstractNode implements WorkrateContributor {

    private static final Logger LOG = Loggers.getLogger(BasicNode.class);

    /** how long shutdown waits for each worker thread to finish its current task */
    private static final long WORKER_SHUTDOWN_TIMEOUT = 5 * 1000;

    /** how long kill waits for each worker thread to stop */
    private static final long WORKER_KILL_TIMEOUT = 1000;

    /** how long shutdown waits for the comms-reader thread */
    private static final long READER_SHUTDOWN_TIMEOUT = 2 * 1000;

    /** diagnostics are dumped at most once in this period */
    private static final long DIAGNOSTICS_MIN_PERIOD = 60 * 1000;

    private final BasicControlMessageFactory messageFactory = BasicControlMessageFactory.INSTANCE;
    private final BundleManager bundleManager;
    /**
     * Copy-on-write, so dispatch, revert and the workrate methods iterate over a snapshot while
     * processors are being added from other threads, including from a processor's own
     * processMessage, as AddProcessorProcessor does.
     */
    private final List<MessageProcessor> processors = new CopyOnWriteArrayList<MessageProcessor>();
    /**
     * Also copy-on-write, so a listener may be added while others are being notified.
     */
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();
    /** only used by the comms-reader thread */
    private final SupersededTransitionsRecorder supersededTransitions = new SupersededTransitionsRecorder();
    /**
     * The main worker serves the control queue at high priority and the dataplane queue at medium
     * priority. The thread names built from the node address show up in the diagnostics dump.
     */
    private final PrioritisedWorker mainWorker;
    private final PrioritisedWorker replicationWorker;

    /**
     * started guards against a second startThread, and stopping makes shutdown and kill run only
     * once and ends the reader loop. Neither flag is ever reset.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean stopping = new AtomicBoolean();
    /**
     * Read by the queue monitor's report, which stays quiet about send failures once this is true.
     */
    private volatile boolean disposed = false;
    /**
     * Volatile because startThread sets it and whichever thread calls shutdown or kill reads it.
     */
    private volatile Thread commsReaderThread;

    /** processors at an index below this are the default ones, kept on revert */
    private volatile int defaultProcessorCount = 0;

    /**
     * Guards queueMonitorThread, so that a config message on the main worker and a shutdown on
     * another thread cannot leave two monitors running.
     */
    private final Object queueMonitorLock = new Object();
    private Thread queueMonitorThread;
    /**
     * Written by the monitor thread and by stopQueueMonitor, and read by the reader thread for
     * every dataplane message.
     */
    private volatile boolean droppingDataplane = false;
    /**
     * Counts dataplane messages dropped since the last cleared report, which takes the count and
     * resets it.
     */
    private final AtomicLong droppedDataplaneCount = new AtomicLong();

    /**
     * -1 means no dump has been made yet, so the first call is not held back by the minimum
     * period.
     */
    private final AtomicLong lastDiagnosticsDumpTime = new AtomicLong(-1);

    public BasicNode(@Nullable("to use new blank instance") PropertiesContext props, @NonNull Communications comms, boolean addDefaultProcessors) {
        this(props, comms, addDefaultProcessors, null);
    }

    public BasicNode(@Nullable("to use new blank instance") PropertiesContext props, @NonNull Communications comms, boolean addDefaultProcessors,
            @Nullable("to use a manager for the properties' classloading context") BundleManager bundleManager) {
        super(props, comms);
        // When no bundle manager is given, one is built on the properties' class-loading context,
        // the same context that BundleUpdateProcessor gets.
        this.bundleManager = (bundleManager != null) ? bundleManager : new BundleManager(getProperties().getClassloadingContext());
        // Their threads start only when startThread calls start on them.
        this.mainWorker = new PrioritisedWorker(getAmalgamatedErrorHandler(), getAddress() + "-Main");
        this.replicationWorker = new PrioritisedWorker(getAmalgamatedErrorHandler(), getAddress() + "-Replication");

        // The monitoring handler is always added. A reporting handler follows when a monitor
        // address property is present, otherwise a logging one.
        addErrorHandler(new NodeErrorHandlers.MonitoringNodeErrorHandler());
        if (getProperties().hasProperty(ProvisioningConstants.MONITOR_ADDRESS_PROPERTY)) {
            addErrorHandler(new NodeErrorHandlers.ReportingNodeErrorHandler());
        } else {
            addErrorHandler(new NodeErrorHandlers.LoggingNodeErrorHandler());
        }

        // Default processors are added here, in the constructor, before any thread runs, so they
        // always come first in the list.
        if (addDefaultProcessors) {
            addDefaultProcessors();
        }
    }

    private void addDefaultProcessors() {
        addProcessor(new BundleUpdateProcessor(getProperties().getClassloadingContext()));
        addProcessor(new WorkrateProcessor());
        addProcessor(new MachineLoadReporter());
        addProcessor(new EmitMarkerProcessor());
        addProcessor(new HealthCheckProcessor());
        addProcessor(new RevertProcessor());
        addProcessor(new AddProcessorProcessor());
        addProcessor(new NodeQueueMonitorConfigProcessor());
        // Taken after the adds, so revert keeps exactly these eight. With addDefaultProcessors
        // false the count stays 0 and a revert removes every processor.
        defaultProcessorCount = processors.size();
    }

    // ************ lifecycle *******************

    /**
     * Starts the worker threads and the comms-reader thread, announces NODE_ONLINE to the manager
     * (if its address is known) and tells the lifecycle listeners.
     */
    public void startThread() {
        // Checked before started, so a node that was shut down before it was ever started cannot
        // be started afterwards.
        if (stopping.get()) throw new IllegalStateException("Node " + this + " has been shut down; cannot start");
        // compareAndSet lets only one of several concurrent callers through.
        if (!started.compareAndSet(false, true)) throw new IllegalStateException("Node " + this + " already started");

        mainWorker.start();
        replicationWorker.start();
        // The reader is created only after both workers have started, so the first message it
        // queues finds them running.
        commsReaderThread = CloudsoftThreadFactory.createThread(getAddress() + "-Comms-Reader", new CommsReader(), true);

        LOG.info("Node " + getAddress() + " started: listening on " + getRawCommunications().getAddress()
                + "; manager=" + describeProperty(ProvisioningConstants.MANAGER_ADDRESS_PROPERTY)
                + "; monitor=" + describeProperty(ProvisioningConstants.MONITOR_ADDRESS_PROPERTY)
                + "; " + processors.size() + " processors");

        // NODE_ONLINE is sent only when the manager property resolves to at least one address. A
        // failed send is passed to error and does not stop the start.
        if (isManagerKnown()) {
            try {
                PropertiesContext props = getProperties();
                getCommunications().sendControlMessage(
                        messageFactory.newNodeOnlineMessage(getAddress(),
                                props.getProperty(ProvisioningConstants.NODE_CREATION_UID_PROPERTY),
                                props.getProperty(ProvisioningConstants.MACHINE_PROPERTY),
                                props.getProperty(ProvisioningConstants.NODE_LOCATION_PROPERTY),
                                props.getProperty(ProvisioningConstants.NODE_ACCOUNT_PROPERTY)),
                        NodeCommunications.ControlDestination.MANAGER);
                LOG.info("Node " + getAddress() + " announced NODE_ONLINE to manager");
            } catch (RuntimeException e) {
                error("Failed to announce NODE_ONLINE from " + getAddress(), e);
            }
        }

        // Listeners are told last, each in its own try, so one failing listener neither stops the
        // others nor undoes the start.
        for (LifecycleListener listener : lifecycleListeners) {
            try {
                listener.onStarted();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Error notifying lifecycle listener " + listener + " of start of " + this, e);
            }
        }
    }

    /**
     * Stops the node gracefully: stops the threads, detaches the processors and error handlers,
     * announces NODE_OFFLINE (if started and the manager address is known), and disposes the
     * communications. Does nothing if already shut down or killed.
     */
    public void shutdown() {
        // Shares the stopping flag with kill, so whichever call comes first does the work and the
        // other only logs.
        if (!stopping.compareAndSet(false, true)) {
            LOG.fine("Node " + this + " already shut down; ignoring shutdown");
            return;
        }
        LOG.info("Node " + getAddress() + " shutting down");
        // The monitor is stopped first, so it cannot report or switch dropping on while the
        // threads wind down.
        stopQueueMonitor();

        // The reader is stopped first, so no new tasks are queued, and then each worker gets up to
        // five seconds to finish, so processors are normally idle by the time they are detached.
        stopCommsReader(READER_SHUTDOWN_TIMEOUT);
        stopWorker(mainWorker, WORKER_SHUTDOWN_TIMEOUT);
        stopWorker(replicationWorker, WORKER_SHUTDOWN_TIMEOUT);

        // Processors are detached but stay in the list; only revert removes entries.
        for (MessageProcessor processor : processors) {
            detach(processor);
        }
        // Error handlers that are also NodeAttachable are detached too, each failure only logged
        // so the rest still run.
        for (NodeErrorHandler handler : getErrorHandlers()) {
            if (handler instanceof NodeAttachable) {
                try {
                    ((NodeAttachable) handler).postDetach(this);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Error detaching error handler " + handler + " from " + this, e);
                }
            }
        }

        // Announced after the processors have detached (and reported the roles they lost)
        if (started.get() && isManagerKnown()) {
            try {
                getCommunications().sendControlMessage(messageFactory.newNodeOfflineMessage(getAddress()),
                        NodeCommunications.ControlDestination.MANAGER);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Failed to announce NODE_OFFLINE from " + getAddress(), e);
            }
        }

        // Set before the communications are disposed, so a late queue report failing on closed
        // communications is not logged as a warning.
        disposed = true;
        try {
            getCommunications().dispose();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Error disposing communications of " + this, e);
        }
        LOG.info("Node " + getAddress() + " shut down");
        fireStopped();
    }

    /**
     * Stops the node abruptly, as if it had crashed: no NODE_OFFLINE and no detaching; the
     * communications are disposed and the threads interrupted.
     */
    public void kill() {
        // Same run-once rule as shutdown, through the same stopping flag.
        if (!stopping.compareAndSet(false, true)) {
            LOG.fine("Node " + this + " already shut down; ignoring kill");
            return;
        }
        LOG.info("Node " + getAddress() + " being killed");
        // Unlike shutdown, the communications are disposed before the threads are stopped, and the
        // reader is interrupted without a join (timeout -1). Each worker then gets only one
        // second.
        disposed = true;
        stopQueueMonitor();
        try {
            getCommunications().dispose();
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "Error disposing communications of killed " + this, e);
        }
        stopCommsReader(-1);
        stopWorker(mainWorker, WORKER_KILL_TIMEOUT);
        stopWorker(replicationWorker, WORKER_KILL_TIMEOUT);
        fireStopped();
    }

    public boolean isStarted() {
        // Stays true after shutdown or kill; isRunning is the one that turns false.
        return started.get();
    }

    /** true once the node has been shut down or killed */
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean isRunning() {
        // False both before startThread and after shutdown or kill.
        return started.get() && !stopping.get();
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    private void fireStopped() {
        for (LifecycleListener listener : lifecycleListeners) {
            try {
                listener.onStopped();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Error notifying lifecycle listener " + listener + " of stop of " + this, e);
            }
        }
    }

    private void stopCommsReader(long timeout) {
        Thread reader = commsReaderThread;
        // Does nothing before start, and does nothing when called from the reader thread itself,
        // because a thread cannot join itself.
        if (reader == null || reader == Thread.currentThread()) return;
        reader.interrupt();
        // A negative timeout means interrupt only, without waiting, as kill uses it.
        if (timeout >= 0) {
            try {
                reader.join(timeout);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller's thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void stopWorker(PrioritisedWorker worker, long timeout) {
        try {
            // a worker cannot wait for itself to finish
            worker.shutdown(worker.isCurrentThread() ? -1 : timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ************ processors *******************

    /**
     * Attaches the processor (calling its preAttach first, if it is {@link NodeAttachable}); it will
     * be offered every message processed from then on. May be called from any thread, including
     * from a preAttach.
     */
    public void addProcessor(MessageProcessor processor) {
        // preAttach runs before the processor joins the list, so it is offered no message before
        // it is prepared. If preAttach throws, the processor is not added.
        if (processor instanceof NodeAttachable) {
            ((NodeAttachable) processor).preAttach(this);
        }
        processors.add(processor);
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Node " + getAddress() + " added processor " + processor);
    }

    private void detach(MessageProcessor processor) {
        if (processor instanceof NodeAttachable) {
            try {
                ((NodeAttachable) processor).postDetach(this);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Error detaching processor " + processor + " from " + this, e);
            }
        }
    }

    /**
     * Detaches and removes every processor added after the default ones, so that the node is a
     * spare again.
     */
    protected void revert() {
        // Collects first and removes afterwards, by position against defaultProcessorCount. With 8
        // defaults and 10 processors, those at indexes 8 and 9 are removed. The loop iterates a
        // snapshot, so processors added while it runs are not seen and remain.
        List<MessageProcessor> toRemove = new ArrayList<MessageProcessor>();
        int i = 0;
        for (MessageProcessor processor : processors) {
            if (i++ >= defaultProcessorCount) toRemove.add(processor);
        }
        LOG.info("Node " + getAddress() + " reverting: removing " + toRemove.size() + " processors");
        for (MessageProcessor processor : toRemove) {
            processors.remove(processor);
            detach(processor);
        }
    }

    public BundleManager getBundleManager() {
        return bundleManager;
    }

    // ************ threads *******************

    public boolean isMainThread() {
        // isMainThread, isControlThread and isDataplaneThread all test the same worker, because
        // control and dataplane share the main thread.
        return mainWorker.isCurrentThread();
    }

    /** control messages are run in the main thread */
    public boolean isControlThread() {
        return mainWorker.isCurrentThread();
    }

    /** dataplane messages are run in the main thread */
    public boolean isDataplaneThread() {
        return mainWorker.isCurrentThread();
    }

    public boolean isReplicationThread() {
        return replicationWorker.isCurrentThread();
    }

    /**
     * Runs the task in the replication thread, ahead of the resilience messages waiting there. If
     * called from the replication thread, runs the task at once.
     */
    public Future<Object> executeInResilienceThreadHighPriority(Runnable task) {
        // Runs the task directly when already on the replication thread, rather than queueing work
        // behind itself. The returned future is already done, and any exception from the task is
        // held in it rather than thrown.
        if (isReplicationThread()) {
            FutureTask<Object> result = new FutureTask<Object>(task, null);
            result.run();
            return result;
        }
        return replicationWorker.onPriorityHighWork(task);
    }

    // ************ message processing *******************

    private class CommsReader implements Runnable {
        @Override
        public void run() {
            // Both checks are needed: stopping covers shutdown, and the interrupt flag covers the
            // interrupt from stopCommsReader.
            while (!stopping.get() && !Thread.currentThread().isInterrupted()) {
                Message msg;
                try {
                    msg = getCommunications().nextMessage();
                } catch (RuntimeInterruptedException e) {
                    break;
                } catch (RuntimeException e) {
                    if (stopping.get()) break;
                    error("Error reading message at " + getAddress(), e);
                    continue;
                }
                try {
                    onMessage(msg);
                } catch (RuntimeInterruptedException e) {
                    break;
                } catch (RejectedExecutionException e) {
                    if (stopping.get()) break;
                    error("Error queueing message at " + getAddress() + ": " + msg, e);
                } catch (RuntimeException e) {
                    error("Error queueing message at " + getAddress() + ": " + msg, e);
                }
            }
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Node " + getAddress() + " comms-reader finished");
        }
    }

    /** called in the comms-reader thread for each incoming message */
    private void onMessage(Message msg) {
        // Each inner message takes the same path, this step included, so nested composites are
        // flattened and every inner message is routed by its own transition and category headers.
        if (BasicControlMessageFactory.COMPOSITE_TYPE.equals(messageFactory.getType(msg))) {
            for (Message inner : messageFactory.getCompositeContents(msg)) {
                onMessage(inner);
            }
            return;
        }

        // The superseded pair is recorded before the check, so a message's own superseding header
        // already counts when its transition id is tested.
        String transitionId = msg.getHeader(BasicControlMessageFactory.TRANSITION_ID_HEADER);
        if (transitionId != null) {
            String supersededTransitionId = msg.getHeader(BasicControlMessageFactory.SUPERSEDED_TRANSITION_ID_HEADER);
            if (supersededTransitionId != null) {
                supersededTransitions.recordSuperseded(transitionId, supersededTransitionId);
            }
            if (supersededTransitions.isSuperseded(transitionId)) {
                NodeLoggers.MESSAGES.info("Node " + getAddress() + " dropping message of superseded transition " + transitionId + ": " + msg);
                return;
            }
        }

        // A message without a category counts as control only if a control processor accepts it;
        // otherwise it counts as dataplane.
        String category = messageFactory.getCategory(msg);
        if (category == null) {
            category = isAcceptedByControlProcessor(msg) ? BasicControlMessageFactory.CATEGORY_CONTROL : BasicControlMessageFactory.CATEGORY_DATAPLANE;
        }

        Runnable task = newDispatchTask(msg);
        if (BasicControlMessageFactory.CATEGORY_CONTROL.equals(category)) {
            mainWorker.onPriorityHighWork(task);
        } else if (BasicControlMessageFactory.CATEGORY_RESILIENCE.equals(category)) {
            replicationWorker.onPriorityMedWork(task);
        } else {
            // Only dataplane messages are dropped, so control and resilience messages still reach
            // the workers while the monitor reports the error level. The running count appears in
            // the next cleared report.
            if (droppingDataplane) {
                long count = droppedDataplaneCount.incrementAndGet();
                if (NodeLoggers.MESSAGES.isLoggable(Level.FINE)) NodeLoggers.MESSAGES.fine("Node " + getAddress() + " dropping dataplane message (" + count + " dropped) while its queue is over the error level: " + msg);
                return;
            }
            mainWorker.onPriorityMedWork(task);
        }
    }

    private boolean isAcceptedByControlProcessor(Message msg) {
        for (MessageProcessor processor : processors) {
            // Only ControlMessageProcessor instances are asked. This runs on the reader thread, so
            // their acceptsMessage is also called from there, not only from the worker.
            if (processor instanceof MessageProcessor.ControlMessageProcessor && processor.acceptsMessage(msg)) {
                return true;
            }
        }
        return false;
    }

    private Runnable newDispatchTask(final Message msg) {
        return new Runnable() {
            @Override
            public void run() {
                dispatch(msg);
            }
            @Override
            public String toString() {
                // Gives the queued task a readable name wherever the worker logs or reports it.
                return "dispatch(" + msg + ")";
            }
        };
    }

    /**
     * Gives the message to every processor that accepts it, in the order they were added, then
     * sends the delivery receipt if one is (still) requested.
     */
    void dispatch(Message msg) {
        // Every accepting processor runs even if an earlier one threw. Each failure is passed to
        // error, but only the first one goes into the receipt.
        boolean accepted = false;
        Throwable failure = null;
        for (MessageProcessor processor : processors) {
            try {
                if (!processor.acceptsMessage(msg)) continue;
                accepted = true;
                processor.processMessage(msg);
            } catch (RuntimeInterruptedException e) {
                // Interruption is rethrown at once, so neither the remaining processors nor a
                // receipt follow.
                throw e;
            } catch (Throwable t) {
                if (failure == null) failure = t;
                error("Error processing message at " + getAddress() + " by " + processor + ": " + msg, t);
            }
        }
        // A message that no processor accepts counts as failed, so a requested receipt becomes an
        // error receipt naming the type.
        if (!accepted) {
            NodeLoggers.MESSAGES.info("Node " + getAddress() + " has no processor for message " + msg);
            if (failure == null) failure = new IllegalStateException("No processor at " + getAddress() + " accepted message of type " + messageFactory.getType(msg));
        }

        String receiptId = msg.getHeader(BasicControlMessageFactory.REQUEST_RECEIPT_ID_HEADER);
        if (receiptId != null) {
            // The failure is wrapped by makeSerializable before it becomes the payload of the
            // error receipt. A failed send is only logged, so the message still counts as
            // processed.
            Message receipt = (failure == null) ? messageFactory.newDeliveryReceipt(receiptId)
                    : messageFactory.newDeliveryReceiptError(receiptId, SerializableThrowableSurrogate.makeSerializable(failure));
            try {
                getCommunications().sendControlMessage(receipt, NodeCommunications.ControlDestination.MANAGER);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Node " + getAddress() + " failed to send delivery receipt " + receiptId, e);
            }
        }
    }

    // ************ built-in processors *******************

    /** answers health checks, to the requester's address if given, otherwise to the manager */
    private class HealthCheckProcessor extends ControlMessageProcessorForType {
        HealthCheckProcessor() {
            super(BasicControlMessageFactory.HEALTH_CHECK_TYPE);
        }
        @Override
        public void processMessage(Message msg) {
            // The correlation id is copied as it is; a request without one gets a response with a
            // null correlation id.
            Message response = messageFactory.newHealthCheckResponse(msg.getHeader(BasicControlMessageFactory.CORRELATION_ID_HEADER));
            String replyAddress = msg.getHeader(BasicControlMessageFactory.REPLY_ADDRESS_HEADER);
            if (replyAddress != null) {
                NodeId requester;
                try {
                    // The reply address is a construction string, turned back into an object
                    // through the properties. A failure, or an object that is not a NodeId,
                    // becomes a runtime error, which dispatch reports.
                    requester = (NodeId) getProperties().instantiate(replyAddress);
                } catch (Exception e) {
                    throw ExceptionUtils.throwRuntime("Invalid reply address in health check: " + replyAddress, e);
                }
                // With a reply address the response goes straight to the requester instead of the
                // manager.
                getCommunications().sendMessage(response, requester);
            } else {
                getCommunications().sendControlMessage(response, NodeCommunications.ControlDestination.MANAGER);
            }
        }
        @Override
        public String toString() {
            return "HealthCheckProcessor";
        }
    }

    private class RevertProcessor extends ControlMessageProcessorForType {
        RevertProcessor() {
            super(BasicControlMessageFactory.REVERT_TYPE);
        }
        @Override
        public void processMessage(Message msg) {
            // Runs on the main worker during dispatch. Dispatch iterates a snapshot, so processors
            // removed here are still offered the rest of this REVERT message.
            revert();
        }
        @Override
        public String toString() {
            return "RevertProcessor";
        }
    }

    /** instantiates the processor class named in the message and adds it */
    private class AddProcessorProcessor extends ControlMessageProcessorForType {
        AddProcessorProcessor() {
            super(BasicControlMessageFactory.ADD_PROCESSOR_TYPE);
        }
        @Override
        public void processMessage(Message msg) {
            String className = null;
            MessageProcessor processor;
            try {
                // The payload is the properties list written by newAddProcessorMessage.
                PropertiesContext props = getProperties().instantiateProperties(msg.getPayload());
                className = props.getProperty(BasicControlMessageFactory.PROCESSOR_CLASS_PROPERTY);
                // The class needs a no-argument constructor. A class that cannot be loaded or
                // created, or that is not a MessageProcessor, ends up in the runtime error below.
                processor = (MessageProcessor) getProperties().loadClass(className).newInstance();
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime("Failed to create processor " + className + " at " + getAddress(), e);
            }
            LOG.info("Node " + getAddress() + " adding processor " + className);
            // Added while dispatch is iterating a snapshot, so the new processor is only offered
            // later messages.
            addProcessor(processor);
        }
        @Override
        public String toString() {
            return "AddProcessorProcessor";
        }
    }

    private class NodeQueueMonitorConfigProcessor extends ControlMessageProcessorForType {
        NodeQueueMonitorConfigProcessor() {
            super(BasicControlMessageFactory.NodeQueue.MONITORING_CONFIG_TYPE);
        }
        @Override
        public void processMessage(Message msg) {
            PropertiesContext props;
            try {
                // Reads the properties payload written by NodeQueue.newMonitoringControlMessage.
                props = getProperties().instantiateProperties(msg.getPayload());
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime("Failed to read node-queue monitoring configuration at " + getAddress(), e);
            }
            // A missing numeric property gives a NumberFormatException from the parse, while a
            // missing drop flag parses as false.
            startQueueMonitor(
                    Long.parseLong(props.getProperty(BasicControlMessageFactory.NodeQueue.PERIOD_PROPERTY)),
                    Integer.parseInt(props.getProperty(BasicControlMessageFactory.NodeQueue.WARNING_LEVEL_PROPERTY)),
                    Integer.parseInt(props.getProperty(BasicControlMessageFactory.NodeQueue.ERROR_LEVEL_PROPERTY)),
                    Integer.parseInt(props.getProperty(BasicControlMessageFactory.NodeQueue.CLEARED_LEVEL_PROPERTY)),
                    Boolean.parseBoolean(props.getProperty(BasicControlMessageFactory.NodeQueue.DROP_ON_ERROR_PROPERTY)));
        }
        @Override
        public String toString() {
            return "NodeQueueMonitorConfigProcessor";
        }
    }

    // ************ node-queue monitoring *******************

    /** the messages waiting: in the comms, and in the worker queues */
    public int getIncomingQueueLength() {
        // This sum is what the monitor compares against its levels. For example, 10 in the comms,
        // 5 on the main worker and 2 on the replication worker give 17.
        return getCommunications().getIncomingQueueLength() + mainWorker.getCombinedQueueLength() + replicationWorker.getCombinedQueueLength();
    }

    /** replaces any earlier monitoring */
    void startQueueMonitor(long periodMillis, int warningLevel, int errorLevel, int clearedLevel, boolean dropOnError) {
        synchronized (queueMonitorLock) {
            // Stops any running monitor first, then checks stopping inside the same lock that
            // shutdown's stopQueueMonitor takes, so a config arriving during shutdown cannot start
            // a monitor after it.
            stopQueueMonitor();
            if (stopping.get()) return;
            LOG.info("Node " + getAddress() + " monitoring its queue: period=" + periodMillis + "; warn=" + warningLevel
                    + "; error=" + errorLevel + "; clear=" + clearedLevel + "; drop=" + dropOnError);
            // The period is clamped to int, so any value above Integer.MAX_VALUE milliseconds runs
            // at Integer.MAX_VALUE.
            queueMonitorThread = CloudsoftThreadFactory.createThreadRunningPeriodically(getAddress() + "-Queue-Monitor",
                    new NodeQueueMonitor(warningLevel, errorLevel, clearedLevel, dropOnError),
                    (int) Math.min(periodMillis, Integer.MAX_VALUE), false, false);
            // Daemon, so the monitor never keeps the JVM alive on its own.
            queueMonitorThread.setDaemon(true);
            queueMonitorThread.start();
        }
    }

    private void stopQueueMonitor() {
        synchronized (queueMonitorLock) {
            if (queueMonitorThread != null) {
                // The interrupt is the only stop signal the monitor thread gets.
                queueMonitorThread.interrupt();
                queueMonitorThread = null;
            }
            // Dataplane messages flow again whenever no monitor is running, even if the old one
            // was dropping them.
            droppingDataplane = false;
        }
    }

    private class NodeQueueMonitor implements Runnable {
        private final int warningLevel;
        private final int errorLevel;
        private final int clearedLevel;
        private final boolean dropOnError;
        /**
         * Only the monitor thread touches these flags. A new config creates a fresh monitor, so it
         * starts with no alert raised.
         */
        private boolean warned = false;
        private boolean errored = false;

        NodeQueueMonitor(int warningLevel, int errorLevel, int clearedLevel, boolean dropOnError) {
            this.warningLevel = warningLevel;
            this.errorLevel = errorLevel;
            this.clearedLevel = clearedLevel;
            this.dropOnError = dropOnError;
        }

        @Override
        public void run() {
            int length = getIncomingQueueLength();
            // The error check comes first and also sets warned, so a jump straight past the error
            // level reports only the error. With warning 100, error 200 and cleared 50, a length
            // of 120 warns once, 250 then errors once, and nothing more is reported until the
            // length falls to 50 or below, which reports cleared and resets both flags. Lengths
            // between 51 and 99 after a warning report nothing.
            if (length >= errorLevel && !errored) {
                errored = true;
                warned = true;
                if (dropOnError) droppingDataplane = true;
                report("error", "Node queue length " + length + " reached error level " + errorLevel
                        + (dropOnError ? "; dropping dataplane messages" : ""));
            } else if (length >= warningLevel && !warned) {
                warned = true;
                report("warning", "Node queue length " + length + " reached warning level " + warningLevel);
            } else if (length <= clearedLevel && warned) {
                // getAndSet reads and zeroes in one step, so drops that the reader counts at the
                // same moment are kept for the next cleared report.
                long dropped = droppedDataplaneCount.getAndSet(0);
                warned = false;
                errored = false;
                droppingDataplane = false;
                report("cleared", "Node queue length " + length + " back to cleared level " + clearedLevel
                        + (dropped > 0 ? "; " + dropped + " dataplane messages dropped" : ""));
            }
        }

        /**
         * Always logged, but sent only when the manager is known. Send failures after the node is
         * disposed are not logged.
         */
        private void report(String severity, String text) {
            LOG.warning("Node " + getAddress() + " queue " + severity + ": " + text);
            if (!isManagerKnown()) return;
            try {
                getCommunications().sendControlMessage(messageFactory.newNodeQueueEvent(getAddress(), severity, text),
                        NodeCommunications.ControlDestination.MANAGER);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                if (!isDisposed()) LOG.log(Level.WARNING, "Node " + getAddress() + " failed to report queue event", e);
            }
        }
    }

    // ************ workrate *******************

    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        // Communications items come first, then the node's capacity item, then those of processors
        // that contribute workrate.
        getCommunications().contributeWorkrateItems(report);
        report.addItem(newCapacityItem(true));
        for (MessageProcessor processor : processors) {
            if (processor instanceof WorkrateContributor) {
                ((WorkrateContributor) processor).contributeWorkrateItems(report);
            }
        }
    }

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        // Like contributeWorkrateItems but with reset false, so peeking does not reset the
        // workers' idle times.
        List<WorkrateItem> result = new ArrayList<WorkrateItem>(getCommunications().peekWorkrateItems());
        result.add(newCapacityItem(false));
        for (MessageProcessor processor : processors) {
            if (processor instanceof WorkrateContributor) {
                result.addAll(((WorkrateContributor) processor).peekWorkrateItems());
            }
        }
        return result;
    }

    private BasicNodeCapacityItem newCapacityItem(boolean reset) {
        // The main worker's high queue is counted on its own, its medium and low queues are
        // summed, and the replication worker counts as one combined length. The reset flag goes to
        // both idle-time reads.
        return new BasicNodeCapacityItem(
                mainWorker.getPriorityHighQueueLength(),
                mainWorker.getPriorityMedQueueLength() + mainWorker.getPriorityLowQueueLength(),
                replicationWorker.getCombinedQueueLength(),
                mainWorker.getIdleTime(reset),
                replicationWorker.getIdleTime(reset));
    }

    // ************ diagnostics *******************

    /**
     * Logs the thread stacks, the queue lengths, the idle times and the memory use, unless done in
     * the last minute.
     */
    public void dumpDiagnosticsIfNotDoneRecently(Logger logger, Level level) {
        long now = System.currentTimeMillis();
        long last = lastDiagnosticsDumpTime.get();
        // Skips when a dump was made less than 60 s ago: with the last dump at 0 ms, a call at 30
        // 000 ms returns and a call at 61 000 ms dumps. The compareAndSet then lets only one of
        // several concurrent callers through.
        if (last >= 0 && now - last < DIAGNOSTICS_MIN_PERIOD) return;
        if (!lastDiagnosticsDumpTime.compareAndSet(last, now)) return;

        Runtime runtime = Runtime.getRuntime();
        StringBuilder dump = new StringBuilder();
        dump.append("Diagnostics for node ").append(getAddress()).append(":\n");
        dump.append("  memory: used=").append(runtime.totalMemory() - runtime.freeMemory())
                .append("; total=").append(runtime.totalMemory()).append("; max=").append(runtime.maxMemory()).append("\n");
        dump.append("  queues: comms=").append(getCommunications().getIncomingQueueLength())
                .append("; main(high/med/low)=").append(mainWorker.getPriorityHighQueueLength()).append("/")
                .append(mainWorker.getPriorityMedQueueLength()).append("/").append(mainWorker.getPriorityLowQueueLength())
                .append("; replication=").append(replicationWorker.getCombinedQueueLength()).append("\n");
        dump.append("  idle: main=").append(mainWorker.getIdleTime(false)).append("ms; replication=")
                .append(replicationWorker.getIdleTime(false)).append("ms\n");
        // Dumps every thread in the JVM, not only this node's.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            dump.append("  thread ").append(entry.getKey().getName()).append(" (").append(entry.getKey().getState()).append(")\n");
            for (StackTraceElement element : entry.getValue()) {
                dump.append("    at ").append(element).append("\n");
            }
        }
        logger.log(level, dump.toString());
    }

    // ************ helpers *******************

    private boolean isManagerKnown() {
        try {
            // The manager is known when the property resolves to at least one address. Any runtime
            // failure while resolving, including from the cast, counts as unknown.
            Address[] addresses = ((VirtualNodeId) BasicControlMessageFactory.MANAGER_RAW_NODEID).resolveFrom(getProperties());
            return addresses.length > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String describeProperty(String key) {
        String value = getProperties().getProperty(key);
        // Shows "(none)" in the start-up log line when the property is absent.
        return (value != null) ? value : "(none)";
    }
}
