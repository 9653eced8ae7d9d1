/*
 * Provisions nodes asynchronously through a ResourceProvisioner, then links each resource handle
 * to the node id reported later through onNodeAdded, onNodeDown and onNodeRemoved. createNodesAt
 * returns a future at once and registers it with the task tracker so findFuture can find it by
 * task id, while a pooled thread requests each node and then waits on every handle. NodeTracker
 * matches creation ids with handles under one mutex and buffers notifications that arrive before
 * their handle. Down and removed events are passed on to the provisioner. A future finishes once
 * added nodes plus failures reach the number requested.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagementNodeProvisionerAsyncImpl implements Dmn1ProvisionerInternalAsync, ManagementNodeProvisioner {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeProvisionerAsyncImpl.class);

    private final ResourceProvisioner resourceProvisioner;
    private final StringKeyValuePairList defaultNodeProperties;
    private final NodeTracker nodeTracker;
    private final Dmn1FutureTracker taskTracker;
    private final ManagementNode.ErrorStorer errorStorer;
    /**
     * Cached pool: each createNodesAt call runs on its own pooled thread, and that thread stays
     * busy until every handle of the request has finished.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool(CloudsoftThreadFactory.newThreadFactory("provisioner"));
    
    public ManagementNodeProvisionerAsyncImpl(
            ResourceProvisioner resourceProvisioner, 
            StringKeyValuePairList defaultNodeProperties,
            ManagementNode.ErrorStorer errorStorer) {
        this.resourceProvisioner = resourceProvisioner;
        this.defaultNodeProperties = defaultNodeProperties;
        this.errorStorer = errorStorer;
        // The tracker shares the same provisioner so it can call onNodeDown and releaseNode on
        // handles once notifications are matched to them.
        this.nodeTracker = new NodeTracker(resourceProvisioner);
        this.taskTracker = new Dmn1FutureTracker();
    }

    @Override
    public void release() {
        // shutdownNow interrupts running creation tasks and discards queued ones; futures still
        // pending are not marked as failed by this call.
        threadPool.shutdownNow();
    }

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location) {
        return createNodesAt(numNodes, location, new PropertiesContext());
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext props) {
        // A null props becomes an empty PropertiesContext, and the location is converted to an
        // account-and-location id before delegating to the main overload.
        return createNodesAt(numNodes, LocationUtils.toAccountAndLocationId(location), props != null ? props : new PropertiesContext());
    }

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId) {
        return createNodesAt(numNodes, accountAndLocationId, new PropertiesContext());
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(final int numNodes, 
            final CloudProviderAccountAndLocationId accountAndLocationId, 
            final PropertiesContext props) {
        // Each node's creation id is this prefix plus "_" plus its index, e.g. prefix P with 3
        // nodes gives P_0, P_1, P_2; futures use startsWith on the prefix to claim notifications.
        final String creationIdPrefix = StringUtils.makeRandomId(8);
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner creating nodes: num="+numNodes+"; location="+accountAndLocationId.getLocationId()+"; account="+accountAndLocationId.getAccountId()+"; creationIdPrefix="+creationIdPrefix);

        // The future is created and registered before the task is submitted, so a node-added or
        // failure notification arriving during creation is already counted.
        final DmnFuture<Collection<NodeId>> future = nodeTracker.newFuture(numNodes, creationIdPrefix);
        taskTracker.addTask(future);
        
        threadPool.execute(new Runnable() {
            @Override public void run() {
                // The pooled thread works on a PropertiesContext built from props and applies
                // defaultNodeProperties to that, not to the caller's context.
                PropertiesContext propsCopy = new PropertiesContext(props);
                propsCopy.getProperties().replaceAll(defaultNodeProperties);
                
                Collection<ResourceHandle> handles = new ArrayList<ResourceHandle>(numNodes);
                // Phase one requests the nodes one by one; an exception for one index is logged,
                // stored as an error and counted as a failure, and the loop continues with the
                // next index.
                for (int i = 0; i < numNodes; i++) {
                    String creationId = creationIdPrefix + "_" + i;
                    try {
                        ResourceHandle handle = resourceProvisioner.createNodeAt(accountAndLocationId, creationId, propsCopy);
                        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner creating node: location="+accountAndLocationId.getLocationId()+"; account="+accountAndLocationId.getAccountId()+"; creationId="+creationId+"; resourceHandle="+handle);
                        // The handle is registered before any waiting, so an onNodeAdded that
                        // arrived earlier for this creation id is matched right here.
                        nodeTracker.onNodeRequested(creationId, handle);
                        handles.add(handle);
                    } catch (Exception e) {
                        String message = "Failed to provision node: location="+accountAndLocationId.getLocationId()+"; account="+accountAndLocationId.getAccountId()+"; creationId="+creationId;
                        LOG.log(Level.SEVERE, message, e);
                        errorStorer.addError(new BasicControlMessageFactory.ErrorReport(message, e));
                        nodeTracker.onNodeRequestFailed(creationId);
                    }
                }
                // Phase two waits on each handle in order, with no practical time limit.
                for (ResourceHandle handle : handles) {
                    try {
                        handle.waitForDone(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    } catch (RuntimeInterruptedException e) {
                        throw e;
                    } catch (InterruptedException e) {
                        throw ExceptionUtils.throwRuntime(e);
                    } catch (ExecutionException e) {
                        String message = "Failed to provision node: location="+accountAndLocationId.getLocationId()+"; account="+accountAndLocationId.getAccountId()+"; creationId="+handle.getCreationId();
                        LOG.log(Level.SEVERE, message, e);
                        errorStorer.addError(new BasicControlMessageFactory.ErrorReport(message, e));
                        nodeTracker.onNodeRequestFailed(handle.getCreationId());
                    }
                }
            }});
        
        // Returned before any node exists; callers use get or waitForDone to block until the
        // request finishes.
        return future;
    }

    @Override
    public void onNodeDown(NodeId nodeId) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner notified of onNodeDown: "+nodeId);
        nodeTracker.onNodeDown(nodeId);
    }

    @Override
    public void onNodeRemoved(NodeId nodeId) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner notified of onNodeRemoved: "+nodeId);
        nodeTracker.onNodeRemoved(nodeId);
    }
    
    @Override
    public void onNodeAdded(NodeSummary nodeSummary) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner notified of onNodeAdded: "+nodeSummary);
        // The creation uid carried in the summary is the key that ties this node back to the
        // handle from createNodesAt.
        nodeTracker.onNodeAdded(nodeSummary.getCreationUid(), nodeSummary.getNodeId());
    }
    
    @Override
    public DmnFuture<?> findFuture(TaskId id) {
        // Finds only futures registered in createNodesAt, because that is the only place tasks are
        // added.
        return taskTracker.findTask(id);
    }
    
    public boolean isWaitingForNewNodes() {
        // True while any request made since construction is still unfinished.
        return nodeTracker.isWaitingForNewNodes();
    }
    
    /**
     * Correlates provisioning requests with node added/down/removed notifications,
     * which may arrive in either order.
     */
    private static class NodeTracker {
        /**
         * A concurrent queue lets futures be iterated without holding the mutex; nothing in this
         * class removes entries from it.
         */
        private final Collection<DmnFutureNodeTracker> futures = new LinkedBlockingQueue<DmnFutureNodeTracker>();

        /**
         * Nodes for which both the handle and the node-added notification have been seen.
         */
        private final Map<NodeId, ResourceHandle> nodeToHandle = new HashMap<NodeId, ResourceHandle>();

        /**
         * Handles whose node-added notification has not arrived yet, keyed by creation id.
         */
        private final Map<String, ResourceHandle> pendingCreationRequests = new HashMap<String, ResourceHandle>();
        
        /**
         * Events for nodes whose handle is not yet known; a node only enters these two sets if it
         * is already parked in uncorrelatedNodeAddeds.
         */
        private final Collection<NodeId> uncorrelatedNodeDowns = new HashSet<NodeId>();
        private final Collection<NodeId> uncorrelatedNodeRemoveds = new HashSet<NodeId>();
        private final Map<String, NodeId> uncorrelatedNodeAddeds = new HashMap<String, NodeId>();

        /**
         * Guards the maps and sets above; futures are notified outside it.
         */
        private final Object mutex = new Object();
        
        private final ResourceProvisioner resourceProvisioner;
        
        NodeTracker(ResourceProvisioner resourceProvisioner) {
            this.resourceProvisioner = resourceProvisioner;
        }

        DmnFuture<Collection<NodeId>> newFuture(int numNodes, String creationIdPrefix) {
            DmnFutureNodeTracker future = new DmnFutureNodeTracker(numNodes, creationIdPrefix);
            futures.add(future);
            return future;
        }

        /**
         * Broadcast to every future, and each one ignores creation ids that do not start with its
         * own prefix.
         */
        public void onNodeRequestFailed(String creationId) {
            for (DmnFutureNodeTracker future : futures) {
                future.onNodeAddFailed(creationId);
            }
        }
        
        /**
         * If the node-added came first, the handle is bound now and any buffered down or removed
         * event is replayed on it, down before removed; otherwise the handle is parked until
         * onNodeAdded.
         */
        void onNodeRequested(String creationId, ResourceHandle handle) {
            synchronized (mutex) {
                if (uncorrelatedNodeAddeds.containsKey(creationId)) {
                    NodeId node = uncorrelatedNodeAddeds.remove(creationId);
                    nodeToHandle.put(node, handle);
                    if (uncorrelatedNodeDowns.contains(node)) {
                        uncorrelatedNodeDowns.remove(node);
                        nodeToHandle.remove(node);
                        resourceProvisioner.onNodeDown(handle);
                    }
                    if (uncorrelatedNodeRemoveds.contains(node)) {
                        uncorrelatedNodeRemoveds.remove(node);
                        nodeToHandle.remove(node);
                        resourceProvisioner.releaseNode(handle);
                    }
                } else {
                    pendingCreationRequests.put(creationId, handle);
                }
            }
        }
        
        /**
         * Without a creation id nothing can be matched, so the node is dropped and no future
         * counts it.
         */
        void onNodeAdded(String creationId, NodeId node) {
            if (creationId == null) {
                LOG.info("Provisioner notified of node added with no creation-id; cannot match resource-manager-handle so ignoring: node="+node);
                return;
            }

            synchronized (mutex) {
                // A known handle is bound at once; otherwise the node is parked so that
                // onNodeRequested can bind it later.
                ResourceHandle handle = pendingCreationRequests.remove(creationId);
                if (handle != null) {
                    nodeToHandle.put(node, handle);
                } else {
                    LOG.warning("Notified of node-added before received corresponding resource-handle: creationId="+creationId+"; node="+node);
                    uncorrelatedNodeAddeds.put(creationId, node);
                }
            }
            // Futures count the node whether or not its handle is known yet.
            for (DmnFutureNodeTracker future : futures) {
                future.onNodeAdded(creationId, node);
            }
        }

        /**
         * The handle is taken out of nodeToHandle, so a later onNodeRemoved for the same node
         * finds no handle and is only logged.
         */
        void onNodeDown(NodeId node) {
            synchronized (mutex) {
                ResourceHandle handle = nodeToHandle.remove(node);
                if (handle != null) {
                    pendingCreationRequests.remove(handle.getCreationId());
                    resourceProvisioner.onNodeDown(handle);
                } else {
                    // A node still waiting for its handle has the event recorded so that
                    // onNodeRequested can replay it.
                    if (uncorrelatedNodeAddeds.containsValue(node)) {
                        uncorrelatedNodeDowns.add(node);
                    } else {
                        LOG.info("Provisioner notified of node-down with no matching resource-manager-handle so ignoring: node="+node);
                    }
                }
            }
        }

        void onNodeRemoved(NodeId node) {
            synchronized (mutex) {
                ResourceHandle handle = nodeToHandle.remove(node);
                if (handle != null) {
                    pendingCreationRequests.remove(handle.getCreationId());
                    resourceProvisioner.releaseNode(handle);
                } else {
                    if (uncorrelatedNodeAddeds.containsValue(node)) {
                        uncorrelatedNodeRemoveds.add(node);
                    } else {
                        LOG.info("Provisioner notified of node-removed with no matching resource-manager-handle so ignoring: node="+node);
                    }
                }
            }
        }

        public boolean isWaitingForNewNodes() {
            for (DmnFutureNodeTracker future : futures) {
                // Futures here never report cancelled, so this reduces to finding one that is not
                // done.
                if (!future.isDone() && !future.isCancelled()) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Future for one createNodesAt call; it counts nodes added and failures whose creation ids
         * carry its prefix, and releases its latch once their sum reaches the expected count.
         */
        private static class DmnFutureNodeTracker implements DmnFuture<Collection<NodeId>> {
            private final TaskId taskId;
            private final int numNodesExpected;
            private final String creationIdPrefix;
            private final Collection<NodeId> nodes = Collections.synchronizedList(new ArrayList<NodeId>());
            private final CountDownLatch latch = new CountDownLatch(1);
            private final AtomicInteger failures = new AtomicInteger();
            
            public DmnFutureNodeTracker(int numNodes, String creationIdPrefix) {
                this.numNodesExpected = numNodes;
                this.creationIdPrefix = creationIdPrefix;
                taskId = TaskId.Factory.newId();
                if (LOG.isLoggable(Level.FINER)) LOG.finer("DmnFutureNodeTacker("+taskId+") created; expecting "+numNodes+" node(s)");
                // Zero or a negative count means nothing will arrive, so the future is done from
                // the start.
                if (numNodesExpected <= 0) {
                    latch.countDown();
                }
            }
            
            void onNodeAdded(String creationId, NodeId node) {
                if (creationId.startsWith(creationIdPrefix)) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("DmnFutureNodeTacker("+taskId+") notified of nodeAdded("+creationId+"); nodes="+nodes.size()+"; failures="+failures);
                    nodes.add(node);
                    // countDown may run again on a later node; on a latch already at zero it does
                    // nothing.
                    if (isDone()) {
                        latch.countDown();
                    }
                }
            }
            
            void onNodeAddFailed(String creationId) {
                if (creationId.startsWith(creationIdPrefix)) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("DmnFutureNodeTacker("+taskId+") notified of nodeAddFailed("+creationId+"); nodes="+nodes.size()+"; failures="+failures);
                    failures.incrementAndGet();
                    if (isDone()) {
                        latch.countDown();
                    }
                }
            }
            
            @Override
            public TaskId getTaskId() {
                return taskId;
            }

            @Override
            public boolean isCancelled() {
                // There is no cancellation: isCancelled is always false and cancel refuses.
                return false;
            }

            @Override
            public boolean isDone() {
                // E.g. 3 expected: 2 nodes plus 1 failure gives 3, so done even though a node
                // failed.
                return nodes.size() + failures.get() >= numNodesExpected;
            }
            
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }
            
            @Override
            public Collection<NodeId> get() throws InterruptedException, ExecutionException {
                try {
                    return get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    throw new IllegalStateException(e);
                }
            }
            
            @Override
            public Collection<NodeId> get(long timeout, TimeUnit unit) throws InterruptedException,
                    ExecutionException, TimeoutException {
                // Start time is kept only for the timeout message.
                long startTime = System.currentTimeMillis();
                waitForDone(timeout, unit);
                if (!isDone()) {
                    throw new TimeoutException("Timeout waiting for "+numNodesExpected+" nodes " +
                            "(got "+nodes.size()+(failures.get() > 0 ? " and "+failures+" failure"+(failures.get() != 1 ? "s" : "") : "")+") " +
                            "with creation-id prefix "+creationIdPrefix+" " +
                            "after "+TimeUtils.makeTimeString(System.currentTimeMillis()-startTime));
                }
                
                // Any failure turns the whole request into an ExecutionException, even if some
                // nodes succeeded; e.g. 2 added and 1 failed reports the 2 successful ids in the
                // message.
                if (failures.get() == 0) {
                    // Hands back the live synchronized list itself.
                    return nodes;
                } else {
                    throw new ExecutionException(new IllegalStateException("Provisioning failed for "+failures+" node"+(failures.get() != 1 ? "s" : "")+"; " +
                            (nodes.size() > 0 ? "successfully provisioned "+nodes.size()+" "+nodes : "; none successful")));
                }
            }

            @Override
            public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
                final long LOG_PERIOD = 10*1000;
                long startTime = System.currentTimeMillis();
                long nextLogTime = startTime + LOG_PERIOD;
                long timeRemaining = unit.toMillis(timeout);
                long waitTime = (timeRemaining > LOG_PERIOD || timeRemaining == 0) ? LOG_PERIOD : timeRemaining;
                while (!isDone() && timeRemaining > 0) {
                    // The latch ends a slice early when the future completes; a slice that times
                    // out simply falls through to the checks below.
                    latch.await(waitTime, TimeUnit.MILLISECONDS);
                    long now = System.currentTimeMillis();
                    if (!isDone() && now > nextLogTime) {
                        LOG.info("Still waiting for "+numNodesExpected+" nodes " +
                                "(got "+nodes.size()+(failures.get() > 0 ? " and "+failures+" failure"+(failures.get() != 1 ? "s" : "") : "")+") " +
                                "with creation-id prefix "+creationIdPrefix+"; task="+taskId);
                        nextLogTime = now + LOG_PERIOD;
                    }
                    // Remaining time is recomputed from the start time, not by subtracting slices,
                    // so time spent logging and checking counts toward the timeout.
                    timeRemaining = TimeUtils.timeRemaining(startTime, unit.toMillis(timeout));
                    waitTime = (timeRemaining > LOG_PERIOD || timeRemaining == 0) ? LOG_PERIOD : timeRemaining;
                }
                return isDone();
            }
        }
    }

}
