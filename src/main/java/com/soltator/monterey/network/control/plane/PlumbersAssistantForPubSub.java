/*
 * Builds the pub-sub control-plane transitions that turn spare nodes into LPPs, mediators or
 * satellite bots, register or drop external LPPs, add and allocate segments, and revert nodes.
 * Each factory method only captures its arguments in a Transition; nothing is sent until the
 * transition's doStart runs. doStart first records the expected change in the canonical topology,
 * then sends control messages through the shared comms with receipts, so the transition completes
 * through the callback it creates. The newLpps and newSegments lists record what started
 * transitions have added during this instance's lifetime.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.UseHubLpps;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.pubsub.MediationNodeProcessorForPubSub;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

class PlumbersAssistantForPubSub implements PlumbersAssistant {
    private static final Logger LOG = Loggers.getLogger(PlumbersAssistantForPubSub.class);

    /**
     * Receives the uid of every segment added by a started newSegments transition, in start order.
     */
    private final Collection<String> newSegments = new ArrayList<String>();    
    /**
     * Receives each node whose LPP rollout or external-LPP registration has started; nothing here
     * removes entries.
     */
    private final Collection<NodeId> newLpps = new ArrayList<NodeId>();
    private final ManagementNodeSegmentInfo segmentInfo;
    private final ManagementNodeObservedTopology networkInfo;
    private final ResilienceManager resilienceStrategy;
    private final MontereyApplicationDescriptor appDescriptor;
    private final SimpleNodeComms comms;

    /**
     * The expected topology passed to newInstance is not kept; transitions instead receive it as
     * the argument to doStart.
     */
    public static final PlumbersAssistant.Factory FACTORY = new PlumbersAssistant.Factory() {
        @Override
        public PlumbersAssistant newInstance(ManagementNodeSegmentInfo segmentInfo, ManagementNodeExpectedTopology canonicalTopology, ManagementNodeObservedTopology networkInfo, 
                ResilienceManager resilienceStrategy, MontereyApplicationDescriptor appDescriptor, SimpleNodeComms comms) {
            return new PlumbersAssistantForPubSub(segmentInfo, networkInfo, resilienceStrategy, appDescriptor, comms);
        }
    };
    
    PlumbersAssistantForPubSub(ManagementNodeSegmentInfo segmentInfo, ManagementNodeObservedTopology networkInfo,
            ResilienceManager resilienceStrategy, MontereyApplicationDescriptor appDescriptor, SimpleNodeComms comms) {
        this.segmentInfo = segmentInfo;
        this.networkInfo = networkInfo;
        this.resilienceStrategy = resilienceStrategy;
        this.appDescriptor = appDescriptor;
        this.comms = comms;
    }
    
    @Override
    public Transition newLpp(final NodeId node, final NodeId mr, final UseHubLpps useSatellites, final Set<NodeId> affectedNodes) {
        final Dmn1NodeType type = Dmn1NodeType.LPP;
        final SourceId lppId = SourceId.fromLpp(node);
        
        Transition t = new Transition(new TransitionDescriptors.RolloutDescriptor(node, type, mr)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP);
                newLpps.add(node);

                // The count of 2 matches the two parts taken below, one for installing the
                // processor and one for the init message, and both feed the transition's own
                // callback.
                Callbacks.CompoundDelegatingLoggingCallback compoundCallback = new Callbacks.CompoundDelegatingLoggingCallback(2, createCallback(), "new-lpp", LOG);
                initNodeProcessor(node, getId(), DelegatingLppNodeProcessor.class, compoundCallback.newPart("add lpp-processor"));

                // The TP list is read when the transition starts, not when it is built, so routers
                // that appear in between are included in the init message.
                Collection<NodeId> upstreamRouters = networkInfo.getAllTPs();
                
                // Only UseHubLpps.TRUE selects the hub init message; any other value, including
                // null, falls through to the plain LPP init.
                if (useSatellites == UseHubLpps.TRUE) {
                    initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newHubLppInitMessage(getId(), 
                            appDescriptor, mr, upstreamRouters, lppId), Dmn1NodeTypes.LPP, compoundCallback.newPart("init lpp"));
                } else {
                    initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newLppInitMessage(getId(), 
                            appDescriptor, mr, upstreamRouters, lppId), Dmn1NodeTypes.LPP, compoundCallback.newPart("init lpp"));
                }
            }
        };
        return t;
    }

    @Override
    public Transition newLppBackup(final NodeId node, final NodeId mr, final UseHubLpps useSatellites, final Set<NodeId> affectedNodes) {
        throw new WorkInProgressException();
    }

    @Override
    public Transition newMediator(final NodeId node, final NodeId tp) {
        final Dmn1NodeType type = Dmn1NodeType.M;
        // Unlike the LPP methods, the affected set is built here from just the new mediator and
        // its TP.
        final Set<NodeId> affectedNodes = CollectionsUtils.makeHashSet(node, tp);
        
        Transition t = new Transition(new TransitionDescriptors.RolloutDescriptor(node, type, tp)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.M);

                Callbacks.CompoundDelegatingLoggingCallback compoundCallback = new Callbacks.CompoundDelegatingLoggingCallback(2, createCallback(), "new-lpp", LOG);
                initNodeProcessor(node, getId(), MediationNodeProcessorForPubSub.class, compoundCallback.newPart("add m-processor"));
                
                // The mediator is told the current resilience class, replication mode and every MR
                // known to the observed topology at start time.
                initNodeAndNotifyWhenComplete(
                        node,
                        Dmn1MessageFactory.INSTANCE.newMediatorInitMessage(getId(), appDescriptor, tp, 
                                resilienceStrategy.getMediationResilienceClass(), resilienceStrategy.getReplicationMode(), networkInfo.getAllMRs()), 
                        Dmn1NodeTypes.MEDIATOR,
                        compoundCallback.newPart("init m"));
            }
        };
        return t;
    }
    
    @Override
    public Transition newBot(final NodeId node, final NodeId hub, final Set<NodeId> affectedNodes) {
        final Dmn1NodeType type = Dmn1NodeType.SATELLITE_BOT;
        // The satellite uses its own node id as its LPP source id, just as a normal LPP does.
        final SourceId lppId = SourceId.fromLpp(node);
        
        Transition t = new Transition(new TransitionDescriptors.RolloutDescriptor(node, type, hub)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.SATELLITE_BOT);

                Callbacks.CompoundDelegatingLoggingCallback compoundCallback = new Callbacks.CompoundDelegatingLoggingCallback(2, createCallback(), "new-lpp", LOG);
                initNodeProcessor(node, getId(), DelegatingLppNodeProcessor.class, compoundCallback.newPart("add satellite-processor"));

                initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newSatelliteLppInitMessage(getId(), 
                        appDescriptor, hub, lppId), Dmn1NodeTypes.SATELLITE_BOT, compoundCallback.newPart("init satellite"));
            }
        };
        return t;
    }
    
    @Override
    public Transition registerExternalLpp(final NodeId node, final NodeId mr, final Set<NodeId> affectedNodes) {
        final SourceId lppId = SourceId.fromLpp(node);
        
        Transition t = new Transition(new TransitionDescriptors.RegisterExternalLppDescriptor(node, mr)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP);
                newLpps.add(node);

                // A count of 1, because an external LPP already runs its own processor and only
                // needs the init message.
                Callbacks.CompoundDelegatingLoggingCallback compoundCallback = new Callbacks.CompoundDelegatingLoggingCallback(1, createCallback(), "register-lpp", LOG);
                Collection<NodeId> upstreamRouters = networkInfo.getAllTPs();
                
                // Registration always sends the plain LPP init, never the hub variant, and the TP
                // list is read at start time.
                initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newLppInitMessage(getId(),
                        appDescriptor, mr, upstreamRouters, lppId), Dmn1NodeTypes.LPP, compoundCallback.newPart("init lpp"));
            }
        };
        return t;
    }
    
    @Override
    public Transition unregisterExternalLpp(final NodeId node) {
        // Here the TPs are read when the transition is built, so the affected set is fixed at that
        // moment; the LinkedHashSet keeps router order, then the node, and drops it if it is also
        // a TP.
        Collection<NodeId> upstreamRouters = networkInfo.getAllTPs();
        final Set<NodeId> affectedNodes = new LinkedHashSet<NodeId>(upstreamRouters);
        affectedNodes.add(node);

        Transition t = new Transition(new TransitionDescriptors.UnregisterExternalLppDescriptor(node)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // No message is sent to the node: the expectation and the observed topology are
                // updated locally, then the transition succeeds at once.
                canonicalTopology.expectNodeRemoving(node);
                networkInfo.nodeRemoved(node);
                onSuccess();
            }
        };
        return t;
    }
    @Override
    public Transition newSegments(final Collection<? extends SegmentSummary> segments) {
        Transition t = new Transition(new TransitionDescriptors.NewSegmentsDescriptor(segments)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                // Adding segments only touches management-side state, so no node is affected.
                return Collections.emptySet();
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // Each segment is registered with the segment info before its uid is recorded; an
                // empty collection succeeds straight away.
                for (SegmentSummary segment : segments) {
                    segmentInfo.segmentAdded(segment);
                    newSegments.add(segment.getUid());
                }
                onSuccess();
            }
        };
        return t;
    }

    @Override
    public Transition allocateSegments(final NodeId mediator, final Set<String> segments, final Set<NodeId> affectedNodes) {
        Transition t = new Transition(new TransitionDescriptors.AllocateSegmentsDescriptor(mediator, segments)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // Every segment is marked as expected on the mediator before the single message
                // carrying the whole set is sent, and the receipt completes the transition.
                for (String segment : segments) {
                    canonicalTopology.expectSegmentAllocation(segment, mediator);
                }
                Message msg = Dmn1MessageFactory.INSTANCE.newMediatorAddSegmentMessage(getId(), segments);
                comms.sendMessageWithReceipt(msg, mediator, "M add segment entry", createCallback());
            }
        };
        return t;
    }

    @Override
    public Transition revert(final NodeId node) {
        // The type is captured when the transition is built and is null for a node the observed
        // topology doesn't know.
        Dmn1NodeType type = (networkInfo.contains(node)) ? networkInfo.getType(node) : null;
        return new Transition.TransitionWithNodesAffected(new TransitionDescriptors.RevertDescriptor(node, type), Collections.singleton(node)) {
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // The superclass step runs first, before this override records the revert.
                super.doStart(canonicalTopology);
                canonicalTopology.expectNodeReverting(node);
                // The callback is created before the observed type flips to SPARE and the revert
                // message goes out, so the receipt has a callback to complete.
                Callback callback = createCallback();
                networkInfo.nodeTypeChanging(node, Dmn1NodeType.SPARE);

                Message msg = BasicControlMessageFactory.INSTANCE.newRevertMessage(getId());
                comms.sendMessageWithReceipt(msg, node, "revert-node-"+node, callback);
            }
            @Override
            protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                // Only a failure of the node being reverted marks this transition as possibly
                // affected; other nodes going down leave it OK.
                if (nodes.contains(node)) {
                    return EventHandleResult.POSSIBLY_AFFECTED;
                } else {
                    return EventHandleResult.OK;
                }
            }
            @Override
            public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                // Recovery from a failed revert does nothing further.
                return new NoopTransition();
            }
        };
    }
    
    @Override
    public Transition newTp(NodeId node) {
        // Pub-sub mode has no TP or MR creation, so callers get an exception rather than a
        // transition.
        throw new IllegalStateException("Cannot create TP node in pub-sub mode");
    }
    
    @Override
    public Transition newMr(NodeId node) {
        throw new IllegalStateException("Cannot create MR node in pub-sub mode");
    }

    /**
     * The type only shapes the receipt label, for example "setup-LPP-" followed by the node id.
     */
    private void initNodeAndNotifyWhenComplete(final NodeId node, final Message msg, final NodeType type, Callback callback) {
        comms.sendMessageWithReceipt(msg, node, "setup-"+type+"-"+node, callback);
    }

    /**
     * Tells the node to install a processor of the given class, tagging the message with the
     * transition's id so the receipt maps back to it.
     */
    public void initNodeProcessor(NodeId node, BasicControlMessageFactory.TransitionId transitionId, Class<? extends MessageProcessor> clazz, Callback callback) {
        Message msg = BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, clazz);
        comms.sendMessageWithReceipt(msg, node, "add node processor", callback);
    }

    @Override
    public Transition changeSegmentBackups(NodeId node, Set<NodeId> newBackups) {
        // An empty backup set gives a no-op transition; any requested backup, even one node,
        // throws instead.
        if (newBackups.size() > 0) {
            throw new UnsupportedOperationException();
        } else {
            return new Transition.NoopTransition();
        }
    }

    @Override
    public Transition changeLppBackups(NodeId master, Set<NodeId> newBackups) {
        // Same rule as for segment backups: zero backups is a no-op, more throws.
        if (newBackups.size() > 0) {
            throw new UnsupportedOperationException();
        } else {
            return new Transition.NoopTransition();
        }
    }
}
