/*
 * Provides a no-resilience processor for the LPP side that backs nothing up. Its context handler
 * forwards mediation requests to the router most recently set through onRouterChanged, discards
 * checkpoints and deltas, and reports every message as a potential duplicate. The constructor
 * registers a control-message processor on the node that answers backup-address-list updates with
 * a success response to the manager. onRouterChanged therefore has to run before the first
 * sendMediationRequest, or the router field is still null when the message is sent. The remaining
 * lifecycle and message hooks do nothing.
 */
package com.soltator.monterey.network.resilience.noop;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.StateBackup.StateDelta;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory.BackupAddressesRecord;
import com.soltator.monterey.network.resilience.ResilienceProcessor.LppResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.LppResilienceProcessor.LppContextHandler;
import com.soltator.monterey.network.resilience.ResilienceProcessor.LppResilienceProcessorInitializationRecord;
import com.soltator.monterey.network.resilience.ResilienceProcessor.ResilienceDescription;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor.ControlMessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications.ControlDestination;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Logger;

public class NoopResilienceLppProcessor implements LppResilienceProcessor {

    private static final Logger LOG = Loggers.getLogger(NoopResilienceLppProcessor.class);
    
    private final Node node;
    
    /**
     * Written by onRouterChanged and read in sendMediationRequest, which may run on another
     * thread; volatile makes the latest router visible to the sender.
     */
    private volatile NodeId router;
    
    private final LppContextHandler noopContextHandler = new LppContextHandler() {
        @Override
        public void sendMediationRequest(Message msg, String segment) {
            // The segment argument is ignored, so every request goes to the single current router
            // whatever segment it names.
            node.getCommunications().sendMessage(msg, router);
        }
        @Override
        public void checkpoint(Serializable state) {
            // no-op
        }
        @Override
        public void replicateDelta(StateDelta delta) {
            // no-op
        }
        @Override
        public boolean isCurrentPotentialDuplicate() {
            // Nothing is backed up, so a duplicate can never be ruled out
            return true;
        }
    };
    
    /**
     * Needs only the node from the record; delegates to the Node constructor, which does the
     * registration.
     */
    public NoopResilienceLppProcessor(LppResilienceProcessorInitializationRecord record) {
        this(record.getNode());
    }
    
    public NoopResilienceLppProcessor(Node node) {
        this.node = node;
        ((BasicNode)node).addProcessor(new PromotionProcessor());
    }

    @Override
    public void release() {
    }

    @Override
    public ResilienceDescription getDescription() {
        return ResilienceDescription.NONE;
    }

    @Override
    public LppContextHandler getLppContextHandler() {
        return noopContextHandler;
    }
    
    @Override
    public void onRouterChanged(NodeId router, String routeId) {
        this.router = router;
    }
    
    @Override
    public void initAsMaster(SourceId lppId) {
    }
    
    @Override
    public void onOldRouterFailed() {
    }
    
    @Override
    public void onProcessMessageError(Message msg, Throwable cause) {
    }

    @Override
    public void postProcessMessage(Message msg) {
    }

    @Override
    public boolean preProcessMessage(Message msg) {
        // Always false, with no inspection of the message, because there is no replicated state to
        // check against.
        return false;
    }
    
    private class PromotionProcessor implements ControlMessageProcessor {
        /**
         * The only type accepted here, so acceptsMessage filters out every other control message
         * before processMessage runs.
         */
        private final Collection<String> ACCEPTED_TYPES = Arrays.asList(
                "resilience.master.addressList");

        @Override
        public boolean acceptsMessage(Message msg) {
            return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }
        
        @Override
        public void processMessage(@NonNull Message msg) {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            
            try {
                if ("resilience.master.addressList".equals(type)) {
                    // The payload is turned into an object by the node's properties and cast; a
                    // payload of another type causes a ClassCastException, which the catch below
                    // rethrows as a runtime exception.
                    BackupAddressesRecord record = (BackupAddressesRecord) node.getProperties().instantiate(msg.getPayload());
                    doUpdateReplicaSet(record, msg.getHeader("correlationId"), false);
                } else {
                    // Reached only if processMessage is called with a type that acceptsMessage
                    // would have rejected.
                    throw new IllegalStateException("Unexpected message type at noop-resilience-mediator: node="+node.getAddress()+"; type="+type+"; msg="+msg);
                }
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        private void doUpdateReplicaSet(BackupAddressesRecord record, String correlationId, boolean forceResend) {
            // A non-empty backup set cannot be honoured because no replicas exist, so it is only
            // logged at severe level and otherwise ignored.
            if (!record.isEmpty()) {
                LOG.severe("Resilience-lpp (no resilience) given a non-empty backup-set, ignoring: mediator="+node.getAddress()+"; record="+record);
            }
            
            // The response always reports success and echoes the request's correlationId so the
            // manager can match it to its request, even when the record was non-empty.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true),
                    ControlDestination.MANAGER);
        }
    }
}
