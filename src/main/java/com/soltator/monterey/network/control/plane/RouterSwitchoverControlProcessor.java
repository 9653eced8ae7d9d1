/*
 * Tracks router switchovers on the control plane, where a subject node's output connection is
 * moved from an old router to a new router. createSwitchover registers an ActiveSwitchover under
 * its transition id, and processMessage parses router "downstream unstable/stable" reports and
 * routes each one to the switchover named by its routeId. An ActiveSwitchover completes only after
 * three things: the subject acknowledges the initiate message, a downstream set has been reported,
 * and every reported downstream node has become stable again. If it fails,
 * generateFixingTransition builds an ActiveSwitchoverRecovery. That recovery sends a recovery
 * message to the subject (unless the subject is down) and then sends abort messages to all
 * downstream nodes in parallel. preAttach must run before processMessage or toString, because both
 * use the attached node.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Tasklets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles only the two router-downstream message types; a switchover must be registered through
 * createSwitchover before any report for its routeId arrives, otherwise the lookup fails.
 */
class RouterSwitchoverControlProcessor implements NodeAttachable, MessageProcessor.ControlMessageProcessor {

    private static final Logger LOG = Loggers.getLogger(RouterSwitchoverControlProcessor.class);

    /**
     * processMessage compares against these same literal strings, so a type added here without a
     * matching branch there reaches the unknown-type error path.
     */
    private static final List<String> acceptedMessageTypes = Arrays.asList(new String[] { 
            "cloudsoft.dmn1.RouterDownstreamUnstable",
            "cloudsoft.dmn1.RouterDownstreamStable" });
    
    
    private final ManagementNodeObservedTopology networkInfo;
    private final ResilienceManager resilienceStrategy;
    private final SimpleNodeComms comms;
    /**
     * Keyed by the descriptor's transition id; every read and write synchronizes on the map
     * itself, while the per-switchover state is guarded separately by each ActiveSwitchover's own
     * monitor.
     */
    private final Map<BasicControlMessageFactory.TransitionId, ActiveSwitchover> activeSwitchoverMap = new LinkedHashMap<BasicControlMessageFactory.TransitionId, ActiveSwitchover>();
    /**
     * Assigned in preAttach; dereferenced by processMessage, checkCompletion and toString.
     */
    private Node node;
    
    public RouterSwitchoverControlProcessor(ManagementNodeObservedTopology networkInfo, ResilienceManager resilienceStrategy, SimpleNodeComms comms) {
        this.networkInfo = networkInfo;
        this.resilienceStrategy = resilienceStrategy;
        this.comms = comms;
    }
    
    /**
     * The constructor computes the affected nodes from the current observed topology, so the
     * switchover snapshots targets at creation time; registering a second descriptor with the same
     * id replaces the earlier entry.
     */
    public ActiveSwitchover createSwitchover(TransitionDescriptors.SwitchoverDescriptor transitionDescriptor) {
        ActiveSwitchover activeSwitchover = new ActiveSwitchover(transitionDescriptor);
        synchronized (activeSwitchoverMap) {
            activeSwitchoverMap.put(activeSwitchover.uid, activeSwitchover);
        }
        return activeSwitchover;
    }
    
    @Override
    public boolean acceptsMessage(Message msg) {
        return acceptedMessageTypes.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
    }
    
    @Override
    public void processMessage(Message msg) {
        // Every failure, including the IllegalArgumentException for an unknown routeId, is
        // reported through node.error instead of propagating. Interruption is rethrown so the
        // calling thread still sees it.
        try {
            String type = new Dmn1MessageFactory().getType(msg);
            if ("cloudsoft.dmn1.RouterDownstreamUnstable".equals(type)) {
                PropertiesContext propertiesContext = node.getProperties().instantiateProperties(msg.getPayload());
                String routeId = propertiesContext.getProperty("routeId");
                List<NodeId> downstreamAddresses = new LinkedList<NodeId>();
                // A single unstable message may list several downstreamAddress values; each is
                // instantiated separately, and an empty list still marks the downstream set as
                // received.
                for (String addressString : propertiesContext.getProperties().getAll("downstreamAddress")) {
                    NodeId address = (NodeId) propertiesContext.instantiate(addressString);
                    downstreamAddresses.add(address);
                }
                // The routeId string is wrapped into the same TransitionId type used as the map
                // key in createSwitchover.
                getSwitchover(new BasicControlMessageFactory.TransitionId(routeId)).onRouterDownstreamUnstableReceived(downstreamAddresses.toArray(new NodeId[0]));
                
            } else if ("cloudsoft.dmn1.RouterDownstreamStable".equals(type)) {
                PropertiesContext propertiesContext = node.getProperties().instantiateProperties(msg.getPayload());
                String routeId = propertiesContext.getProperty("routeId");
                // A stable message names exactly one downstream node, unlike the unstable message.
                NodeId downstreamAddress = (NodeId) propertiesContext.instantiateFromKey("downstreamAddress");
                getSwitchover(new BasicControlMessageFactory.TransitionId(routeId)).onRouterDownstreamStableReceived(downstreamAddress);
                
            } else {
                node.error("Control plane's switchover-controller received unknown message type "+type+" ("+msg+")");
            }
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (Exception e) {
            node.error(e);
        }
    }

    @Override
    public void preAttach(Node node) {
        this.node = node;
    }
    
    @Override
    public void postDetach(Node node) {
    }
    
    /**
     * The lookup happens under the map lock, but the missing-id exception is thrown outside it;
     * processMessage catches that exception and logs it.
     */
    private ActiveSwitchover getSwitchover(BasicControlMessageFactory.TransitionId id) {
        ActiveSwitchover activeSwitchover;
        synchronized (activeSwitchoverMap) {
            activeSwitchover = activeSwitchoverMap.get(id);
        }
        if (activeSwitchover == null) {
            throw new IllegalArgumentException("Unknown switchover ID: "+id);
        }
        return activeSwitchover;
    }
    
    /**
     * Drives one switchover: doStart sends the initiate message, the router reports feed the
     * downstream sets, and checkCompletion calls onSuccess once everything has settled.
     */
    class ActiveSwitchover extends Transition {
        private final BasicControlMessageFactory.TransitionId uid;
        private final NodeId subject;
        private final Dmn1NodeType subjectType;
        private final NodeId oldRouter;  // may be null if unknown
        private final NodeId newRouter;
        /**
         * Computed once in the constructor and exposed read-only; later topology changes do not
         * alter it.
         */
        private volatile Set<NodeId> affectedNodes;

        /**
         * Nodes reported unstable that have not yet reported stable; completion waits for this set
         * to drain.
         */
        private final Set<NodeId> bufferingDownstreamNodes = new HashSet<NodeId>();
        /**
         * Nodes whose stable report arrived before the unstable report listing them; a later
         * unstable report cancels the entry.
         */
        private final Set<NodeId> alreadyCompleteNodes = new HashSet<NodeId>();
        /**
         * Nodes reported down; any later reports about them are ignored, and the set is handed to
         * the recovery transition.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private volatile boolean hasReceivedDownstreamSet = false;
        private volatile boolean receivedInitiateMessageReceipt = false;
        
        public ActiveSwitchover(TransitionDescriptors.SwitchoverDescriptor transitionDescriptor) {
            super(transitionDescriptor);
            this.uid = transitionDescriptor.getId();
            this.subject = transitionDescriptor.getNode();
            this.subjectType = transitionDescriptor.getNodeType();
            this.oldRouter = transitionDescriptor.getOldTarget();
            this.newRouter = transitionDescriptor.getNewTarget();
            this.affectedNodes = Collections.unmodifiableSet(deduceAffectedNodes());
        }

        /**
         * Insertion order is subject, new router, its targets, old router, its targets. Example:
         * subject S, new router R2 feeding {A,B}, old router R1 feeding {B,C} gives
         * {S,R2,A,B,R1,C}, with the duplicate B collapsed.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            result.add(subject);
            result.add(newRouter);
            result.addAll(getTargetsOf(newRouter));
            
            if (oldRouter != null) {
                result.add(oldRouter);
                result.addAll(getTargetsOf(oldRouter));
            }
            
            return result;
        }

        /**
         * When the topology knows no targets, an MR falls back to every M and a TP falls back to
         * every LPP; any other type with no known targets yields an empty set.
         */
        private Collection<NodeId> getTargetsOf(NodeId node) {
            // TODO If no route to router, what to do?
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            Collection<NodeId> targetsOfDoer = RouterSwitchoverControlProcessor.this.networkInfo.getTopology().getTargetsOf(node);
            if (targetsOfDoer.isEmpty()) {
                // no known targets: fall back to all nodes of the type this router feeds
                if (RouterSwitchoverControlProcessor.this.networkInfo.getType(node) == Dmn1NodeType.MR) {
                    result.addAll(RouterSwitchoverControlProcessor.this.networkInfo.getAllMs());
                } else if (RouterSwitchoverControlProcessor.this.networkInfo.getType(node) == Dmn1NodeType.TP) {
                    result.addAll(RouterSwitchoverControlProcessor.this.networkInfo.getAllLpps());
                }
            } else {
                result.addAll(targetsOfDoer);
            }
            return result;
        }
        
        /**
         * The expected topology is told about the output change before the initiate message is
         * sent. A successful receipt sets the receipt flag and rechecks completion; a failed
         * receipt fails the whole transition.
         */
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE))
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting, "+this);
            // TODO what to do when old router is null
            canonicalTopology.expectOutputConnectionChanging(subject, oldRouter, newRouter);
            RouterSwitchoverControlProcessor.this.comms.sendMessageWithReceipt(
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverInitiateMessage(getId(), uid.getTransitionIdAsString(), oldRouter, newRouter), 
                    subject,
                    "router-switchover("+newRouter+")", new Callback() {
                        @Override
                        public void onSuccess() {
                            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE))
                                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION "+ActiveSwitchover.this.uid+" received receipt from subject " + ActiveSwitchover.this.subject);
                            ActiveSwitchover.this.receivedInitiateMessageReceipt = true;
                            ActiveSwitchover.this.checkCompletion();
                        }
    
                        @Override
                        public void onFailure(Throwable error) {
                            LOG.log(Level.WARNING, "Error in switchover-initiate: uid="+ActiveSwitchover.this.getId()+"; subject="+ActiveSwitchover.this.subject+"; oldRouter="+ActiveSwitchover.this.oldRouter+"; newRouter="+ActiveSwitchover.this.newRouter, error);
                            ActiveSwitchover.this.onFailure(error);
                        }
                    });
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        /**
         * Failed nodes are recorded first, so later stable or unstable reports from them are
         * skipped. Loss of the subject or either router returns POSSIBLY_AFFECTED and leaves the
         * sets untouched. Otherwise the dead nodes stop blocking completion; for example, with
         * buffering {A,B} and B down, buffering becomes {A}.
         */
        @Override
        protected synchronized Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            // TODO recover properly like rewiring even if old-router dies

            if (nodes.contains(subject)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" node "+subject+" being re-wired is down: "+nodes);
                return Transition.EventHandleResult.POSSIBLY_AFFECTED;
            }
            if (nodes.contains(oldRouter)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" old router "+oldRouter+" is down: "+nodes);
                return Transition.EventHandleResult.POSSIBLY_AFFECTED;
            }
            if (nodes.contains(newRouter)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" new router "+newRouter+" is down: "+nodes);
                return Transition.EventHandleResult.POSSIBLY_AFFECTED;
            }
            // The guard checks FINE but the message is logged at FINER.
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE) && CollectionsUtils.hasOverlap(alreadyCompleteNodes, nodes)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" on node-down removing 'already complete' downstream-node(s) "+CollectionsUtils.intersection(alreadyCompleteNodes, nodes));
            }
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE) && CollectionsUtils.hasOverlap(bufferingDownstreamNodes, nodes)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" on node-down removing 'buffering' downstream-node(s) "+CollectionsUtils.intersection(bufferingDownstreamNodes, nodes));
                // TODO How does recovery get restarted?!
                // TODO But need to know who the servers were - but that's part of recState
                //     - so need to remember?
            }
            
            alreadyCompleteNodes.removeAll(nodes);
            bufferingDownstreamNodes.removeAll(nodes);
            checkCompletion();
            
            // TODO will complete eventually? need to put on timeout or something
            return Transition.EventHandleResult.OK;
        }

        /**
         * If the subject is believed down, the new target is null and the recovery only aborts
         * downstream work. Otherwise the resilience manager picks an alternative target for the
         * subject's type.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            boolean isNodeDown = !canonicalTopology.isBelievedUp(subject);
            NodeId newTarget = (isNodeDown) ?
                    null : 
                    RouterSwitchoverControlProcessor.this.resilienceStrategy.pickAlternativeTarget(subject, subjectType);
            TransitionDescriptors.SwitchoverRecoveryDescriptor recoveryDescriptor = new TransitionDescriptors.SwitchoverRecoveryDescriptor(subject, subjectType, oldRouter, newTarget, isNodeDown);
            // The live failedNodes set is passed here; the recovery copies it in its constructor.
            return new ActiveSwitchoverRecovery(recoveryDescriptor, this, failedNodes);
        }

        /**
         * Example: a stable report from A arrives first, so alreadyComplete is {A}. A later
         * unstable report for {A,B} removes A from alreadyComplete and buffers only B. Nodes
         * already failed are never buffered.
         */
        synchronized void onRouterDownstreamUnstableReceived(NodeId... downstreamNodesArray) {
            List<NodeId> downstreamNodes = Arrays.asList(downstreamNodesArray);
            hasReceivedDownstreamSet = true;
            
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" downstream unstable for "+downstreamNodes +(failedNodes.size()>0 ? "; failed="+failedNodes : ""));
            }
            
            for (NodeId downstreamNode : downstreamNodes) {
                if (alreadyCompleteNodes.remove(downstreamNode) || failedNodes.contains(downstreamNode)) {
                    // don't mind if they had already told us that they are stable again
                } else {
                    bufferingDownstreamNodes.add(downstreamNode);
                }
            }
            
            checkCompletion();
        }

        /**
         * A stable report for a node that is not buffering is remembered, so it can cancel a later
         * unstable report. Completion is rechecked only when a buffering node actually drains.
         */
        synchronized void onRouterDownstreamStableReceived(NodeId downstreamNode) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" downstream stable for "+downstreamNode);
            }
            if (!failedNodes.contains(downstreamNode)) {
                if (!bufferingDownstreamNodes.remove(downstreamNode)) {
                    alreadyCompleteNodes.add(downstreamNode);
                } else {
                    checkCompletion();
                }
            }
        }
        
        /**
         * alreadyComplete must also be empty, so every early stable report has to be matched by an
         * unstable report listing that node before the switchover can succeed.
         */
        private void checkCompletion() {
            if (hasReceivedDownstreamSet && bufferingDownstreamNodes.isEmpty() && alreadyCompleteNodes.isEmpty() && receivedInitiateMessageReceipt) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE))
                    DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION END "+uid+" completed"
                            + " (node "+RouterSwitchoverControlProcessor.this.node.getAddress()+")");
                onSuccess();
            }
        }
    }
    
    /**
     * TODO Handle problem where consider rewire X-A to new target
     * - requests X to stop
     * - starts rewire without knowing X has A buffered
     * - if X then dies, A also buffering/dies => so are lost!
     */
    private class ActiveSwitchoverRecovery extends Transition {

        /**
         * The failed switchover's descriptor; its old and new targets are added to the affected
         * nodes.
         */
        private final TransitionDescriptors.SwitchoverDescriptor failedTransition;
        private final BasicControlMessageFactory.TransitionId uid;
        private final NodeId subject;
        private final Dmn1NodeType subjectType;
        private final NodeId oldRouter;
        private final NodeId newRouter;
        private final boolean isNodeDown;
        /**
         * A private copy of the failed switchover's failed nodes, used only to exclude them from
         * the affected set.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>(); // TODO thread safety
        private volatile Set<NodeId> affectedNodes;

        /**
         * One tasklet per downstream node, kept so doOnNodeDown can mark a dead node's abort as
         * obsolete.
         */
        private final Map<NodeId, Tasklets.Tasklet> downstreamAbortParts = new LinkedHashMap<NodeId, Tasklets.Tasklet>();
        private final Collection<NodeId> downstreamNodes; // Ms or LPPs
        private Tasklets.Tasklet nodeRecovery; //if subject known to be down, nothing to do
        private Tasklets.Tasklet transitionWork;
        
        public ActiveSwitchoverRecovery(TransitionDescriptors.SwitchoverRecoveryDescriptor transitionDescriptor, ActiveSwitchover failedTransition, Set<NodeId> failedNodes) {
            super(transitionDescriptor, failedTransition.getId());
            this.failedTransition = (TransitionDescriptors.SwitchoverDescriptor) failedTransition.getDescriptor();
            this.uid = transitionDescriptor.getId();
            this.subject = transitionDescriptor.getNode();
            this.subjectType = transitionDescriptor.getNodeType();
            // The recovery moves the subject away from the router the failed switchover was moving
            // it to, so that router becomes this transition's old router.
            this.oldRouter = failedTransition.newRouter;
            this.newRouter = transitionDescriptor.getNewTarget();
            this.isNodeDown = transitionDescriptor.isNodeDown();
            this.failedNodes.addAll(failedNodes);
            this.downstreamNodes = getAllDownstream();
            this.affectedNodes = Collections.unmodifiableSet(deduceAffectedNodes());

            assert subject.equals(failedTransition.subject) : "recovery="+transitionDescriptor+"; failed="+failedTransition.getDescriptor();
        }
        
        /**
         * LPP and LPP_BACKUP subjects map to every M, and M subjects map to every LPP. Any other
         * type throws from the constructor, so generateFixingTransition throws for such subjects.
         */
        private Collection<NodeId> getAllDownstream() {
            if (subjectType.equals(Dmn1NodeType.LPP)) {
                return RouterSwitchoverControlProcessor.this.networkInfo.getAllMs();
            } else if (subjectType.equals(Dmn1NodeType.LPP_BACKUP)) {
                // FIXME Why ActiveSwitchoverRecovery getAllDownstream for LPP backups?
                return RouterSwitchoverControlProcessor.this.networkInfo.getAllMs();
            } else if (subjectType.equals(Dmn1NodeType.M)) {
                return RouterSwitchoverControlProcessor.this.networkInfo.getAllLpps();
            } else {
                throw new UnsupportedOperationException("Cannot rewire node "+subject+" of type "+subjectType);
            }
        }
        
        /**
         * Failed nodes are removed last, so a dead router is excluded even when it is one of the
         * failed switchover's targets. For example, with failed nodes {R2}, R2 is dropped.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            result.add(subject);
            result.addAll(downstreamNodes);

            if (newRouter != null) {
                result.add(newRouter); // could be null if subject is down
            }
            if (failedTransition.getOldTarget() != null) {
                result.add(failedTransition.getOldTarget());
            }
            if (failedTransition.getNewTarget() != null) {
                result.add(failedTransition.getNewTarget());
            }

            result.removeAll(failedNodes);
            
            return result;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting recovery of "+failedTransition.getId()+", "+this);
            }
            // When the subject is down, no connection change is expected and the node-recovery
            // step becomes a no-op.
            if (!isNodeDown) {
                canonicalTopology.expectOutputConnectionChanging(subject, oldRouter, newRouter);
            }

            if (isNodeDown) {
                nodeRecovery = new Tasklets.NoopTasklet();
            } else {
                nodeRecovery = TaskletHelpers.sendMessageWithReceipt(
                        RouterSwitchoverControlProcessor.this.comms, 
                        Dmn1MessageFactory.INSTANCE.newRouterSwitchoverRecoveryMessage(getId(), uid.getTransitionIdAsString(), newRouter),
                        subject,
                        "switchover-recovery");
            }
            // The abort message carries both this recovery's id and the failed switchover's id.
            for (NodeId downstreamNode : downstreamNodes) {
                downstreamAbortParts.put(
                        downstreamNode,
                        TaskletHelpers.sendMessageWithReceipt(
                                RouterSwitchoverControlProcessor.this.comms,
                                Dmn1MessageFactory.INSTANCE.newRouterSwitchoverAbortedMessage(getId(), uid.getTransitionIdAsString(), failedTransition.getId().getTransitionIdAsString()),
                                downstreamNode,
                                "downstream-switchover-abort("+uid+")"));
            }
            // Abort messages go out only after the subject's recovery receipt (or the no-op)
            // succeeds; then all aborts run in parallel, and the callback from createCallback ends
            // the transition.
            transitionWork = Tasklets.makeSequential(nodeRecovery, Tasklets.makeParallel(downstreamAbortParts.values()));
            transitionWork.run(createCallback());
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        /**
         * Loss of the subject or the new router may invalidate the recovery. Loss of the old
         * router or any other node is ignored, apart from downstream nodes.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            if (nodes.contains(subject)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId() + " node "+subject+" is down");
                // TODO check case where both the node and their new router die
                return Transition.EventHandleResult.POSSIBLY_AFFECTED;
            }
            if (nodes.contains(newRouter)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId() + " router "+newRouter+" is down");
                return Transition.EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            // Do not care about dead downstream nodes; stop waiting for their receipts
            if (CollectionsUtils.hasOverlap(nodes, downstreamNodes)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId() + " downstream(s) "+CollectionsUtils.intersection(nodes, downstreamNodes) + " are down; no longer expecting their receipts");
            }
            // Marking a dead downstream node's tasklet obsolete stops the parallel abort step from
            // waiting on its receipt.
            for (NodeId node : nodes) {
                if (downstreamAbortParts.containsKey(node)) {
                    downstreamAbortParts.get(node).obsolete();
                }
            }

            return Transition.EventHandleResult.OK;
        }
    }
    
    /**
     * Uses the attached node's address, so it requires preAttach to have run.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+node.getAddress()+"]";
    }
}
