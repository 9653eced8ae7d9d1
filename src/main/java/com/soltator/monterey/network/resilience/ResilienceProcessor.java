package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.MontereyAppFactoryLoader;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

/**
 * Hooks a node runs around each message it processes, so that resilience can checkpoint, replicate
 * deltas and hand segments between nodes.
 */
public interface ResilienceProcessor {
 
    public void onRouterChanged(NodeId routerId, String name);
    public void onOldRouterFailed();

    // right now assume at least-once so can do whatever of the following:
    // - process event and then record asynchronously in LppClient; 
    // - process event and then record in backup synchronously in Lpp client
    // - record asynchronously in LppClient and then process in event
    /**
     * Called in Thread A, following this method is a call to s.processMessage in Thread B.
     * If a checkpoint is taken due to processMessage then care will be taken (by the caller) 
     * to ensure the processMesage completes before the checkpoint is received (for migration).
     * However it may be that the migrated segment does *not* receive the checkpoint - so the
     * processMessage may happen twice if the segment is rebuilt later using the old checkpoint
     * plus message received (which was already processed).
     * 
     * If s.forwardMediationRequest(contents,destMediator)==failed, then the message may still be replayed.
     * @return 
     * - returning false is fully-lossless
     * - returning true indicates that replaying the message in the event of a migration can lead to duplicates
     *   (i.e. the delta or checkpoint won't update the record of the mediator in the state).
     */
    public boolean preProcessMessage(Message msg);
    /**
     * Called following the Thread B call to s.processMessage
     */
    public void postProcessMessage(Message msg);
    /**
     * Called following the Thread B call to s.processMessage throws an Exception.
     */
    public void onProcessMessageError(Message msg, Throwable t);
    
    /**
     * Implementations with nothing to describe can return ResilienceDescription.NONE.
     */
    public ResilienceDescription getDescription();
    
    public void release();
    
    public interface ResilienceDescription extends Serializable {
        /**
         * Shared marker for "no resilience description"; callers may compare against it by
         * identity.
         */
        ResilienceDescription NONE = new ResilienceDescription() {
            private static final long serialVersionUID = -8358739561135589041L;
            // Deserialization would otherwise create a second instance and break identity checks
            // against NONE; this maps every copy back to the single constant.
            private Object readResolve() {
                return NONE;
            }
        };
    }
    
    // TODO Instead of constructor, could have the record being an InitializingProcessor:
    // - nodeProcessor.set(long life, xInitializingProcessor) would cause call to setNode;
    // - node.release() would cause call to release(). 
    public static class LppResilienceProcessorInitializationRecord {
        private final Node node;
        private final DelegatingLppNodeProcessor lppNodeProcessor;
        private final LppClientGatewayFactory appFactory;
        private final ResilienceReplicationMode replicationMode;
        
        /**
         * This form leaves lppNodeProcessor null, so getLppNodeProcessor returns null for records
         * built here.
         */
        public LppResilienceProcessorInitializationRecord(Node node, LppClientGatewayFactory appFactory, ResilienceReplicationMode replicationMode) {
            // All values go into the message so the caller can see which argument was null.
            if (node==null || appFactory==null || replicationMode==null) throw new NullPointerException("Must not be null: node="+node+"; appFactory="+appFactory+"; replicationMode="+replicationMode);
            this.node = node;
            this.lppNodeProcessor = null;
            this.appFactory = appFactory;
            this.replicationMode = replicationMode;
        }
        
        /**
         * Unlike the three-argument form, this one requires a non-null lppNodeProcessor as well.
         */
        public LppResilienceProcessorInitializationRecord(Node node, DelegatingLppNodeProcessor lppNodeProcessor, LppClientGatewayFactory appFactory, ResilienceReplicationMode replicationMode) {
            if (node==null || lppNodeProcessor==null || appFactory==null || replicationMode==null) throw new NullPointerException("Must not be null: node="+node+"; lppNodeProcessor="+lppNodeProcessor+"; appFactory="+appFactory+"; replicationMode="+replicationMode);
            this.node = node;
            this.lppNodeProcessor = lppNodeProcessor;
            this.appFactory = appFactory;
            this.replicationMode = replicationMode;
        }
        
        public Node getNode() {
            return node;
        }
        /**
         * Null when the record was built with the three-argument constructor.
         */
        public DelegatingLppNodeProcessor getLppNodeProcessor() {
            return lppNodeProcessor;
        }
        public LppClientGatewayFactory getAppFactory() {
            return appFactory;
        }
        public ResilienceReplicationMode getReplicationMode() {
            return replicationMode;
        }
    }
    
    // TODO Instead of constructor, could have the record being an InitializingProcessor:
    // - nodeProcessor.set(long life, xInitializingProcessor) would cause call to setNode;
    // - node.release() would cause call to release(). 
    public static class MediationResilienceProcessorInitializationRecord {
        private final Node node;
        private final AbstractMediationNodeProcessor mediationNodeProcessor;
        private final MontereyApplicationDescriptor appDescriptor;
        private final ResilienceReplicationMode replicationMode;
        
        /**
         * Every argument is required; any null throws NullPointerException before a field is set.
         */
        public MediationResilienceProcessorInitializationRecord(Node node, AbstractMediationNodeProcessor mediationNodeProcessor, MontereyApplicationDescriptor appDescriptor, ResilienceReplicationMode replicationMode) {
            if (node==null || mediationNodeProcessor==null || appDescriptor==null || replicationMode==null) throw new NullPointerException("Must not be null: node="+node+"; mediationNodeProcessor="+mediationNodeProcessor+"; appDescriptor="+appDescriptor+"; replicationMode="+replicationMode);
            this.node = node;
            this.mediationNodeProcessor = mediationNodeProcessor;
            this.appDescriptor = appDescriptor;
            this.replicationMode = replicationMode;
        }
        
        public Node getNode() {
            return node;
        }
        public AbstractMediationNodeProcessor getMediationNodeProcessor() {
            return mediationNodeProcessor;
        }
        /**
         * Not cached: each call looks up the factory name for this segment service in the
         * descriptor and loads it again with the node's properties.
         */
        public MediationSegmentServiceFactory getAppFactory(String segmentService) {
            return MontereyAppFactoryLoader.loadSegmentServiceFactory(appDescriptor.getSegmentServiceFactoryName(segmentService), node.getProperties());
        }
        public ResilienceReplicationMode getReplicationMode() {
            return replicationMode;
        }
    }
    
    public interface ResilienceContextHandler {
        void checkpoint(Serializable state);
        
        void replicateDelta(StateBackup.StateDelta delta);

        boolean isCurrentPotentialDuplicate();
    }
    
    public interface LppResilienceProcessor extends ResilienceProcessor {
        void initAsMaster(SourceId nextSourceIdWillOriginate);
        
        LppContextHandler getLppContextHandler();

        public interface LppContextHandler extends ResilienceContextHandler {
            void sendMediationRequest(Message msg, String segmentService);
        }
    }
    
    public interface MediationResilienceProcessor extends ResilienceProcessor {
        /**
         * Carries whatever the old master hands to the new one; it must be Serializable because
         * onStoppedMasteringSegment returns it and onMasteringSegment may receive it on a
         * different machine.
         */
        public interface ResilienceHandoverState extends Serializable {};
        
        // data from checkpoint, or null if there is no checkpoint
        void onMasteringSegment(String segmentId, ResilienceHandoverState replayFromHandler, Serializable data);
        
        // call to release segment closer, if moving between machines then call with null
        ResilienceHandoverState onStoppedMasteringSegment(String segmentId);
        
        SegmentContextHandler getSegmentContextHandler(String segment);

        public interface SegmentContextHandler extends ResilienceContextHandler {
            void send(Message msg);
        }
    }
}
