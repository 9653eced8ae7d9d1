/*
 * Tracks segment handovers at the control node of a uni-directional network. Each started
 * transition sends handover-begin to the old mediator and then waits for completion reports, which
 * processMessage matches to an ActiveHandover by the transition id they carry. The map of active
 * handovers is guarded by its own lock, and each ActiveHandover keeps its flags and awaited LPPs
 * under its own monitor. A handover finishes once: it records the move in the expected topology,
 * sends the segment's route to the MRs, unregisters itself and reports success. preAttach must run
 * before any message is processed, because decoding uses the node's properties.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.executors.Callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drives segment handover in a uni-directional network, where LPPs send requests through MRs
 * (each MR routes a segment to its mediator) and mediators send responses through TPs (each TP
 * delivers to every LPP). The mediators and routers do the handover between themselves (see
 * {@link com.soltator.monterey.network.m.MediationNodeProcessor}); control starts it and follows it:
 * <ol>
 * <li>Control sends {@code handover.Begin(U, S, OLD, NEW)} to the old mediator, with a receipt
 *     (U is the transition id). OLD hands the state of S to NEW, sends last-from-old through its
 *     TP, and forwards later requests for S to NEW.
 * <li>NEW takes S over, sends first-from-new through its TP, and has each of its upstream MRs
 *     switch S over (the MRs pass the switch on to OLD, which tells NEW when a router is done).
 *     When every router is done, NEW reports {@code handover.CrossStreamCompleteAtNew(U, S, NEW)}
 *     to the manager and tells the routers and OLD, which reports
 *     {@code handover.CrossStreamCompleteAtOld(U, S, OLD)}.
 * <li>Each LPP, having buffered U-stamped responses between first-from-new and last-from-old,
 *     reports {@code handover.DownstreamComplete(U, S, LPP)} to the monitor.
 * <li>Once OLD, NEW and every LPP (of those expected when the handover started) have reported,
 *     every expected MR is given the route of S to NEW (covering MRs rolled out after NEW, which
 *     NEW does not know), and the transition succeeds.
 * </ol>
 * If the handover fails or a mediator goes down mid-way, it is superseded by the resilience
 * manager's recovery of the segment.
 */
class HandoverControlProcessorForUniDir implements HandoverControlProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(HandoverControlProcessorForUniDir.class);

    /**
     * Keyed by transition id. Every access synchronizes on the map, since it is shared between
     * message handling and transition creation.
     */
    private final Map<String, ActiveHandover> activeHandovers = new LinkedHashMap<String, ActiveHandover>();
    private final SimpleNodeComms comms;
    private final ManagementNodeExpectedTopology expectedTopology;
    private final ResilienceManager resilienceManager;
    private Node node;
    
    HandoverControlProcessorForUniDir(SimpleNodeComms comms, ManagementNodeExpectedTopology expectedTopology, ResilienceManager resilienceManager) {
        this.comms = comms;
        this.expectedTopology = expectedTopology;
        this.resilienceManager = resilienceManager;
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        // Only the three completion reports are accepted. The outcome of handover-begin arrives
        // through its receipt callback instead.
        String type = Dmn1MessageFactory.INSTANCE.getType(msg);
        return Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE.equals(type)
                || Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE.equals(type)
                || Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_COMPLETE_MESSAGE_TYPE.equals(type);
    }

    @Override
    public void processMessage(Message msg) {
        try {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            // Needs the node set by preAttach.
            PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
            String uid = p.getProperty(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID);
            String segment = p.getProperty(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT);
            // A message without a uid finds no handover.
            ActiveHandover handover = getHandover(uid);
            if (handover == null) {
                LOG.info("Handover-controller ignoring "+type+" for unknown or finished handover "+uid+" (segment "+segment+")");
                return;
            }
            
            if (Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE.equals(type)) {
                handover.onCompleteAtOld();
            } else if (Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE.equals(type)) {
                handover.onCompleteAtNew();
            } else if (Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_COMPLETE_MESSAGE_TYPE.equals(type)) {
                NodeId lpp = (NodeId) p.instantiateFromKey(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_LPP);
                handover.onDownstreamComplete(lpp);
            }
        } catch (Exception e) {
            node.error(e);
        }
    }
    
    private ActiveHandover getHandover(String uid) {
        synchronized (activeHandovers) {
            return (uid != null) ? activeHandovers.get(uid) : null;
        }
    }
    
    private void forget(ActiveHandover handover) {
        synchronized (activeHandovers) {
            // The identity check keeps an older handover from removing a newer one registered
            // under the same id.
            if (activeHandovers.get(handover.uid) == handover) activeHandovers.remove(handover.uid);
        }
    }

    /**
     * Registers the handover under its transition id, so the reports of the nodes find it.
     */
    @Override
    public Transition createHandover(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor) {
        ActiveHandover result = new ActiveHandover(transitionDescriptor);
        synchronized (activeHandovers) {
            // A handover with the same id replaces any earlier entry.
            activeHandovers.put(result.uid, result);
        }
        return result;
    }

    @Override
    public void preAttach(Node node) {
        this.node = node;
    }

    @Override
    public void postDetach(Node node) {
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+(node != null ? node.getAddress() : null)+"]";
    }
    
    private void sendToRouters(Collection<NodeId> routers, Message msg) {
        for (NodeId router : routers) {
            // Each send is guarded separately, so one unreachable router does not stop the rest;
            // failures are only logged.
            try {
                comms.sendMessage(msg, router);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Unable to send "+Dmn1MessageFactory.INSTANCE.getType(msg)+" to "+router, e);
            }
        }
    }

    class ActiveHandover extends Transition {
        private final String uid;
        private final String segment;
        private final NodeId mOld;
        private final NodeId mNew;
        /**
         * Starts with both mediators; the MRs are added when the handover starts.
         */
        private final Set<NodeId> affectedNodes = new LinkedHashSet<NodeId>();
        /**
         * Stays empty until doStart fills it.
         */
        private final Set<NodeId> lppsPending = new LinkedHashSet<NodeId>();
        /**
         * Nodes reported down; they are left out of the final route update.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private boolean completeAtOld = false;
        private boolean completeAtNew = false;
        /**
         * Makes completion and abort one-shot.
         */
        private boolean finished = false;
        
        ActiveHandover(TransitionDescriptors.SegmentHandoverDescriptor descriptor) {
            super(descriptor);
            this.uid = descriptor.getId().getTransitionIdAsString();
            this.segment = descriptor.getSegment();
            this.mOld = descriptor.getOldMediator();
            this.mNew = descriptor.getNewMediator();
            affectedNodes.add(mOld);
            affectedNodes.add(mNew);
        }
        
        @Override
        public synchronized Set<NodeId> getAffectedNodes() {
            // Copied under the monitor, so callers iterate a snapshot.
            return Collections.unmodifiableSet(new LinkedHashSet<NodeId>(affectedNodes));
        }
        
        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            synchronized (this) {
                // Snapshots the LPPs and MRs at start, so LPPs added later are not waited for.
                lppsPending.addAll(canonicalTopology.getAllLpps());
                affectedNodes.addAll(canonicalTopology.getAllMRs());
            }
            DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting, "+this);
            // The expected topology marks the move before the begin message is sent.
            canonicalTopology.expectSegmentMoving(segment, mOld, mNew);
            // Only a failed receipt fails the transition; success waits for the reports.
            comms.sendMessageWithReceipt(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverBegin(getId(), segment, mOld, mNew), 
                    mOld, 
                    "handover-begin("+segment+")", 
                    new Callback() {
                        @Override public void onSuccess() {
                            // the completion reports follow
                        }
                        @Override public void onFailure(Throwable error) {
                            LOG.log(Level.WARNING, "Error in handover-begin at "+mOld+" for "+ActiveHandover.this, error);
                            ActiveHandover.this.onFailure(error);
                        }
                    });
        }
        
        synchronized void onCompleteAtOld() {
            completeAtOld = true;
            checkCompletion();
        }
        
        synchronized void onCompleteAtNew() {
            completeAtNew = true;
            checkCompletion();
        }
        
        /**
         * A report from an LPP the handover did not wait for (e.g. one added meanwhile) is ignored.
         */
        synchronized void onDownstreamComplete(NodeId lpp) {
            // Removing an LPP that is not awaited changes nothing, but completion is still
            // checked.
            lppsPending.remove(lpp);
            checkCompletion();
        }
        
        private void checkCompletion() {
            synchronized (this) {
                // The finished flag, checked and set under the monitor, lets the steps below run
                // only once.
                if (finished || !(completeAtOld && completeAtNew && lppsPending.isEmpty())) return;
                finished = true;
            }
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE))
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION END "+uid+" complete: segment="+segment+"; old="+mOld+"; new="+mNew);
            // Records the segment at the new mediator before the routers are told.
            expectedTopology.finishedSegmentMoved(segment, mNew);
            // Reads the MRs at completion rather than at start, so MRs rolled out during the
            // handover also get the route. Routers that went down are dropped.
            Collection<NodeId> routers = new ArrayList<NodeId>(expectedTopology.getAllMRs());
            synchronized (this) {
                routers.removeAll(failedNodes);
            }
            // A delta carrying only this segment, routed to the new mediator.
            sendToRouters(routers, Dmn1MessageFactory.INSTANCE.newRouterUpdateMessageDelta(getId(), mNew, Collections.singleton(segment)));
            // Unregistered before success, so late reports for this id are ignored.
            forget(this);
            onSuccess();
        }

        /**
         * Only losing a mediator breaks the handover. A lost LPP is no longer waited for.
         */
        @Override
        protected synchronized EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            // Every lost node is remembered, even when only an LPP or MR goes down.
            failedNodes.addAll(nodes);
            boolean affected = nodes.contains(mOld) || nodes.contains(mNew);
            if (affected) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" mediator down during handover: "+nodes+"; "+this);
            }
            // Lost LPPs are no longer awaited, which can let the handover complete.
            lppsPending.removeAll(nodes);
            if (!affected) {
                // Completion is not checked when a mediator went down; the handover is left to the
                // fixing transition.
                checkCompletion();
            }
            return affected ? EventHandleResult.POSSIBLY_AFFECTED : EventHandleResult.OK;
        }
        
        @Override
        protected void doAbort() {
            synchronized (this) {
                // Marking the handover finished stops any late report from completing it.
                finished = true;
            }
            forget(this);
        }
        
        /**
         * The resilience manager's recovery: the segment ends up at one live mediator (keeping its
         * state where a mediator still masters it or holds a backup), the routers route it there,
         * and the routers and LPPs abandon this handover.
         */
        @Override
        protected Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            // Builds the recovery from the original handover descriptor; the canonical topology is
            // not used.
            return resilienceManager.newSegmentHandoverRecoveryTransition((TransitionDescriptors.SegmentHandoverDescriptor) getDescriptor());
        }
        
        @Override
        public synchronized String toString() {
            return "SegmentHandover/UniDir["+uid+":"+segment+";"+mOld+"->"+mNew+
                    (finished ? ":finished" : 
                        ((completeAtOld ? ":old-completed" : "") +
                         (completeAtNew ? ":new-completed" : "") +
                         ":lpps-remaining="+lppsPending.size()))+
                    "]";
        }
    }
}
