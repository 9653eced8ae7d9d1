/*
 * Tracks segment handovers from the control node. createHandover wraps a handover descriptor in an
 * ActiveHandoverAtControl and files it under its uid, and processMessage uses the uid in each
 * incoming handover payload to route the message to that transition. A transition is complete once
 * both the old and the new mediator have reported and every LPP known at its creation has either
 * reported downstream completion or gone down; it then calls onSuccess. The node set in preAttach
 * decodes payloads, sends the begin message and reports errors, so it must be attached before any
 * message arrives.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HandoverControlProcessorForPubSub implements HandoverControlProcessor, MessageProcessor.ControlMessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(HandoverControlProcessorForPubSub.class);
                                        
    /**
     * Handovers keyed by uid, kept in creation order; every access in this class first locks the
     * map itself.
     */
    private final Map<String,ActiveHandoverAtControl> activeHandoverMap = new LinkedHashMap<String, ActiveHandoverAtControl>();
    private final Dmn1NetworkInfo networkInfo;
    
    /**
     * Set by preAttach and null until then, so processMessage and toString need an attached node.
     */
    private Node node;
    
    public HandoverControlProcessorForPubSub(Dmn1NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }
    
    /**
     * Matches on the handover prefix only; processMessage handles three exact types under that
     * prefix and reports any other accepted type through node.error.
     */
    public boolean acceptsMessage(Message msg) {
        String type = new Dmn1MessageFactory().getType(msg);
        return type.startsWith("cloudsoft.dmn1.mediation.management.handover.");
    }
    
    public void processMessage(Message msg) {
        // Any failure, including an unknown uid or a payload key that does not decode to a NodeId,
        // goes to node.error instead of propagating to the caller.
        try {
            String type = new Dmn1MessageFactory().getType(msg);
            if ("cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtOld".equals(type)) {
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = p.getProperty("handover.uid");
                String segment = p.getProperty("handover.segment");
                // The reported node is compared with the transition's own old mediator only by
                // assertions inside onCompleteAtOld.
                NodeId mOld = (NodeId) p.instantiateFromKey("handover.m.old");
                
                getHandover(uid).onCompleteAtOld(segment, mOld);
            } else if ("cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtNew".equals(type)) {
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = p.getProperty("handover.uid");
                String segment = p.getProperty("handover.segment");
                NodeId mOld = (NodeId) p.instantiateFromKey("handover.m.new");

                getHandover(uid).onCompleteAtNew(segment, mOld);
            } else if ("cloudsoft.dmn1.mediation.management.handover.DownstreamComplete".equals(type)) {
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = p.getProperty("handover.uid");
                String segment = p.getProperty("handover.segment");
                NodeId lpp = (NodeId) p.instantiateFromKey("handover.lpp");

                // The named LPP is struck off that transition's set of LPPs still owed an update.
                getHandover(uid).onDownstreamComplete(segment, lpp);
            } else {
                node.error("Handover-controller received unknown message type "+type+" ("+msg+")");
            }
        } catch (Exception e) {
            node.error(e);
        }
    }
    
    public static class UnknownHandoverException extends Exception {
        private static final long serialVersionUID = 1L;
        public UnknownHandoverException(String id) {
            super("handover for "+id+" is not known");
        }
    }
    
    /**
     * Throws instead of returning null, so an unregistered uid ends up in processMessage's catch
     * block and is reported as an error.
     */
    private ActiveHandoverAtControl getHandover(String id) throws UnknownHandoverException {
        synchronized (activeHandoverMap) {
            if (!activeHandoverMap.containsKey(id)) throw new UnknownHandoverException(id);
            return activeHandoverMap.get(id);
        }
    }
    
    /**
     * Registers the transition before returning it, so that replies carrying its uid can be
     * matched; a descriptor with an already registered uid replaces the earlier entry.
     */
    public ActiveHandoverAtControl createHandover(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor) {
        ActiveHandoverAtControl result = new ActiveHandoverAtControl(transitionDescriptor, networkInfo);
        synchronized (activeHandoverMap) {
            activeHandoverMap.put(result.uid, result);
        }
        return result;
    }

    public void postDetach(Node node) {
    }

    public void preAttach(Node node) {
        this.node = node;
    }

    @Override
    public String toString() {
        // Dereferences node, so this fails before preAttach has run.
        return getClass().getSimpleName()+"["+node.getAddress()+"]";
    }

    /**
     * Per-handover state at control: the two flags and the LPP set change as messages and
     * node-down events arrive, and isComplete reads all three together.
     */
    private class ActiveHandoverAtControl extends Transition {
        private final Dmn1NetworkInfo netInfo;
        private final String uid;
        private final String segment;
        private final NodeId mOld;
        private final NodeId mNew;
        private boolean completeAtOld = false;
        private boolean completeAtNew = false;
        /**
         * Snapshot of LPP nodes taken at construction; LPPs that join the network later are not
         * waited for.
         */
        private final Set<NodeId> lppsNeedingUpdate = new LinkedHashSet<NodeId>();
        private final Set<NodeId> affectedNodes;
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        
        public ActiveHandoverAtControl(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor, Dmn1NetworkInfo networkInfo) {
            super(transitionDescriptor);
            this.netInfo = networkInfo;
            this.uid = transitionDescriptor.getId().toString();
            this.segment = transitionDescriptor.getSegment();
            this.mOld = transitionDescriptor.getOldMediator();
            this.mNew = transitionDescriptor.getNewMediator();
            lppsNeedingUpdate.addAll(netInfo.getAllOfType(Dmn1NodeType.LPP));
            affectedNodes = Collections.unmodifiableSet(deduceAffectedNodes());
        }

        /**
         * Puts the old and new mediator first, then every JMS broker, in insertion order; if the
         * old and new mediator are the same node it appears once.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            result.add(mOld);
            result.add(mNew);
            result.addAll(networkInfo.getAllOfType(Dmn1NodeType.JMS_BROKER));
            result.removeAll(failedNodes);
            return result;
        }

        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            // Records every reported node, whether or not it takes part in this handover.
            failedNodes.addAll(nodes);
            boolean affected = false;
            boolean lppDown = false;
            for (NodeId node : nodes) {
                if (node.equals(mOld)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" old mediator "+mOld+" is down");
                    affected = true;
                }
                if (node.equals(mNew)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" new mediator "+mNew+" is down");
                    affected = true;
                }
                if (lppsNeedingUpdate.contains(node)) {
                    // Could reset the whole handover, or reduce the number of updates needed.
                    // Currently choosing to simply keep going.
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" LPP "+node+" is down");
                    lppsNeedingUpdate.remove(node);
                    lppDown = true;
                }
            }
            if (lppDown && !affected) updateListenersIfComplete();
            return (affected ? EventHandleResult.POSSIBLY_AFFECTED : EventHandleResult.OK);
        }
        
        /**
         * Marks the segment in the canonical topology as moving from mOld to mNew and then at once
         * as moved to mNew. It then sends the begin message to the old mediator only; later
         * progress arrives through the completion messages.
         */
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting, "+this);
            canonicalTopology.expectSegmentMoving(segment, mOld, mNew);
            canonicalTopology.finishedSegmentMoved(segment, mNew);
            node.getCommunications().sendMessage(
                    new Dmn1MessageFactory().newMediationSegmentHandoverBegin(new BasicControlMessageFactory.TransitionId(uid), segment, mOld, mNew), 
                    mOld);
        }

        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        public void onCompleteAtOld(String segment, NodeId mOld) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) 
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" received complete-at-old: " +
                "old="+mOld+"; segment="+segment);
            
            // Assertions run only when enabled in the JVM; without them, a mismatched segment or
            // node still sets the flag.
            assert this.segment.equals(segment) : "expected="+this.segment+"; actual="+segment;
            assert this.mOld.equals(mOld) : "expected="+this.mOld+"; actual="+mOld;
            completeAtOld = true;
            updateListenersIfComplete();
        }

        public void onCompleteAtNew(String segment, NodeId mNew) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) 
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" received complete-at-new: " +
                "new="+mNew+"; segment="+segment);
            
            assert this.segment.equals(segment) : "expected="+this.segment+"; actual="+segment;
            assert this.mNew.equals(mNew) : "expected="+this.mNew+"; actual="+mNew;
            completeAtNew = true;
            updateListenersIfComplete();
        }
        
        public void onDownstreamComplete(String segment, NodeId lpp) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) 
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" received downstream-complete: " +
                "lpp="+lpp+"; segment="+segment);
            
            // Removing an LPP that is absent, already reported or never listed leaves the set
            // unchanged but still re-checks completion.
            lppsNeedingUpdate.remove(lpp);
            updateListenersIfComplete();
        }
        
        /**
         * Reports success through Transition's onSuccess whenever isComplete holds after one of
         * the events that can finish the handover.
         */
        private void updateListenersIfComplete() {
            if (isComplete()) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) 
                    DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION "+uid+" complete: segment="+segment+"; old="+mOld+"; new="+mNew);
                
                onSuccess();
            }
        }
        
        private boolean isComplete() {
            // Example: with three LPPs, completion needs complete-at-old, complete-at-new and
            // three downstream-complete messages, or fewer of those if some LPPs went down first.
            return completeAtOld && completeAtNew && lppsNeedingUpdate.isEmpty();
        }
        
        public String toString() {
            // Example output while pending:
            // MediationSegmentHandover/Control[s1;A->B:old-completed:lpps-remaining=2].
            return "MediationSegmentHandover/Control["+segment+";"+mOld+"->"+mNew+
                ((isComplete()) ? ":completed" : 
                     ((completeAtOld ? ":old-completed" : "") +
                      (completeAtNew ? ":new-completed" : "") +
                       ":lpps-remaining=" + lppsNeedingUpdate.size()))+
                 "]";
        }
    }
}
