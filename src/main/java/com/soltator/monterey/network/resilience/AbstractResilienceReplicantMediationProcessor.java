/*
 * Receives resilience control messages on a backup node and keeps segment backups, identified by
 * segment type-name, that master nodes replicate to it. processMessage switches on the
 * control-message type and reads a properties payload for discard, promote and handover-failure
 * requests. It then calls the abstract do-methods, looping over segments through the private
 * helpers. Replicated events, single or batched, go through doHandleReplicationEvent and are
 * acknowledged to their master afterwards. Promotion and handover recovery pass the transitionId
 * header through to the subclass, and failures are logged on the node and rethrown unchecked.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Message types to which this processor listens:
 * <ul>
 *   <li>resilience.backup.discardSegments (nodeMaster; segmentName)
 *   <li>resilience.backup.discardAllFromMaster
 *   <li>resilience.promote.segment
 *   <li>resilience.promote.segmentOnHandoverFailure
 *   <li>resilience.promote.pre.segmentOnHandoverFailure
 *   <li>resilience.backup.event: (segment-promiscous) register event to be applied to a new or existing backup segment
 *   <li>resilience.backup.eventbatch: (segment-promiscous) register an array of events
 * </ul>
 */
public abstract class AbstractResilienceReplicantMediationProcessor implements MessageProcessor.ControlMessageProcessor {

    /**
     * These strings must match the branches of processMessage; a type listed here with no branch
     * there is only logged as unknown. Three of them are also accepted by
     * AbstractResilienceReplicantLppProcessor, which reads event payloads as LPP records.
     */
    private static final List<String> ACCEPTED_MESSAGE_TYPES = Arrays.asList(
            "resilience.backup.discardSegments",
            "resilience.backup.discardAllFromMaster",
            "resilience.promote.segment",
            "resilience.backup.event",
            "resilience.backup.eventbatch",
            "resilience.promote.pre.segmentOnHandoverFailure",
            "resilience.promote.segmentOnHandoverFailure"
            );
    private final Node node;
    
    protected AbstractResilienceReplicantMediationProcessor(Node node) {
        if (node == null) throw new NullPointerException("Node must not be null");
        this.node = node;
    }
    
    /**
     * Delete the specified segment backup from this node, where this is last known to have been asked to
     * replicate changes from the specified master node.
     * 
     * @param segment type-name of segment
     */
    protected abstract void doDiscardBackup(String segment, NodeId master);

    /**
     * @throws ReflectionUtils.ReflectionNotFoundException if the segment does not have a backup to be promoted. 
     */
    protected abstract void doPromoteBackup(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException;
    
    /**
     * Creates a new backup for the specified segment on this node
     * 
     * @param record containing enough information to create a new backup segment.
     */
    protected abstract void doCreateBackup(ResilienceEventRecords.SegmentBackupInitialisationRecord record);
    
    /**
     * Applies a state (checkpoint) to the specified segment backup.
     */
    protected abstract void doStoreCheckpoint(NodeId master, String segment, Serializable state);

    /**
     * Applies a state delta to the specified segment backup.
     */
    protected abstract void doStoreDelta(NodeId master, String segment, StateBackup.StateDelta delta);
    
    /**
     * Prepares recovery of the given segment after a failed handover.
     */
    protected abstract void doPreRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException;

    /**
     * Recovers the given segment after a failed handover.
     */
    protected abstract void doRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException;
    
    /**
     * Finds the segment backups for which this node believes that the given node is the 
     * master.
     */
    protected abstract Collection<String> findSementBackupsFromMaster(NodeId master);
    
    @Override
    public boolean acceptsMessage(Message msg) {
        // Only the type is compared here, so a malformed payload is detected later, in
        // processMessage.
        return ACCEPTED_MESSAGE_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }
    
    @Override
    public void processMessage(Message msg) {
        try {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            
            if ("resilience.backup.discardSegments".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId expectedMaster = props.<NodeId>instantiateFromKey("nodeMaster");
                // segmentName may occur several times, and every value is discarded against the
                // single nodeMaster the sender expects to be their master.
                Collection<String> segments = props.getProperties().getAll("segmentName");
                discardSegmentBackups(segments, expectedMaster);
                
            } else if ("resilience.backup.discardAllFromMaster".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId discardNode = props.<NodeId>instantiateFromKey("nodeMaster");
                // Unlike discardSegments, the message lists no segments: they are found locally
                // through findSementBackupsFromMaster.
                discardAllSegmentBackupsFromMaster(discardNode);
                
            } else if ("resilience.promote.segment".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                
                // The presence of nodeMaster chooses the mode. A payload with nodeMaster=n1
                // promotes every segment this node holds from n1 and ignores any segmentName
                // entries; without nodeMaster, only the listed segmentName values are promoted.
                if (props.hasProperty("nodeMaster")) {
                    // Promote every backup held for the given master node
                    NodeId promoteNode = props.<NodeId>instantiateFromKey("nodeMaster");
                    // transitionId comes from a message header rather than the payload, so it is
                    // null when the header is absent. It is passed unchanged to every
                    // doPromoteBackup call.
                    String transitionId = msg.getHeader("transitionId");
                    promoteAllSegmentBackupsFromMaster(promoteNode, transitionId);
                } else {
                    Collection<String> segments = props.getProperties().getAll("segmentName");
                    String transitionId = msg.getHeader("transitionId");
                    promoteSegmentBackups(segments, transitionId);
                }
            } else if ("resilience.promote.pre.segmentOnHandoverFailure".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                // Each handover-failure message names a single segment, so one message recovers
                // only one segment.
                String segment = props.getProperty("segmentName");
                String transitionId = msg.getHeader("transitionId");
                // The pre step and the recover step arrive as two separate message types carrying
                // the same segment and transitionId. This processor keeps no state between them,
                // so their order is left to the sender and the subclass.
                doPreRecoverSegmentOnHandoverFailure(segment, transitionId);                
            } else if ("resilience.promote.segmentOnHandoverFailure".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                String segment = props.getProperty("segmentName");
                String transitionId = msg.getHeader("transitionId");
                doRecoverSegmentOnHandoverFailure(segment, transitionId);
            } else if ("resilience.backup.event".equals(type)) {
                // An LPP record in the payload fails this cast and is logged and rethrown by the
                // catch.
                ResilienceEventRecords.SegmentEventRecord record = (ResilienceEventRecords.SegmentEventRecord) node.getProperties().instantiate(msg.getPayload());
                
                doHandleReplicationEvent(record);
                
                // The acknowledgement is sent only after the event is applied and only if the
                // sender set a correlationId header, which is echoed to record.master. A failure
                // while applying skips it.
                if (msg.getHeader("correlationId")!=null) {
                    node.getCommunications().sendMessage(
                            Dmn1MessageFactory.INSTANCE.newReplicateEventAckMessage(
                                    msg.getHeader("correlationId"), 
                                    node.getAddress()), 
                            record.master);
                }
                
            } else if ("resilience.backup.eventbatch".equals(type)) {
                // The cast is unchecked; each element's type is tested only inside
                // doHandleReplicationEvent.
                ResilienceEventRecords.EventBatchRecord<ResilienceEventRecord> batch = (ResilienceEventRecords.EventBatchRecord<ResilienceEventRecord>) node.getProperties().instantiate(msg.getPayload());
                
                // Records are applied in list order; if one throws, the earlier ones stay applied
                // and no acknowledgement is sent. Otherwise a single acknowledgement for the whole
                // batch goes to batch.master.
                for (ResilienceEventRecord record : batch.getRecords())
                    doHandleReplicationEvent(record);
                
                if (msg.getHeader("correlationId")!=null) {
                    node.getCommunications().sendMessage(
                            Dmn1MessageFactory.INSTANCE.newReplicateEventAckMessage(
                                    msg.getHeader("correlationId"), 
                                    node.getAddress()), 
                            batch.master);
                }
                
            } else {
                node.error("Resilience-mediator replicant received unknown message type "+type+" ("+msg+")");
            }
            
        } catch (Exception e) {
            node.error(e);
            // The exception is logged on the node first, then rethrown as the unchecked exception
            // from ExceptionUtils.throwRuntime, since processMessage declares no checked
            // exceptions.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Routes a record by its concrete class to create, checkpoint or delta handling, using its
     * master and segment name. The three classes are siblings under SegmentEventRecord, so the
     * order of the tests does not matter. An LPP or any other record raises
     * IllegalArgumentException.
     */
    protected void doHandleReplicationEvent(ResilienceEventRecord rawRecord) throws IOException, ClassNotFoundException {
        if (rawRecord instanceof ResilienceEventRecords.SegmentBackupInitialisationRecord) {
            doCreateBackup((ResilienceEventRecords.SegmentBackupInitialisationRecord)rawRecord);
            
        } else if (rawRecord instanceof ResilienceEventRecords.StateCheckpointRecord) {
            ResilienceEventRecords.StateCheckpointRecord record = ((ResilienceEventRecords.StateCheckpointRecord)rawRecord);
            doStoreCheckpoint(record.master, record.segment, record.state);
            
        } else if (rawRecord instanceof ResilienceEventRecords.StateDeltaRecord) {
            ResilienceEventRecords.StateDeltaRecord record = ((ResilienceEventRecords.StateDeltaRecord)rawRecord);
            doStoreDelta(record.master, record.segment, record.delta);
            
        } else {
            throw new IllegalArgumentException("Unknown replication event type: record="+rawRecord);
        }
    }

    private void promoteSegmentBackups(Collection<String> segments, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
        // Segments are promoted one at a time; if doPromoteBackup throws for one, the remaining
        // segments in the list are not promoted.
        for (String segment : segments) {
            doPromoteBackup(segment, transitionId);
        }
    }
    private void discardSegmentBackups(Collection<String> segments, NodeId expectedMaster) throws ReflectionUtils.ReflectionNotFoundException {
        for (String segment : segments) {
            doDiscardBackup(segment, expectedMaster);
        }
    }
    private void promoteAllSegmentBackupsFromMaster(NodeId oldMaster, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
        // An empty result from findSementBackupsFromMaster promotes nothing; every found segment
        // gets the same transitionId.
        for (String segment : findSementBackupsFromMaster(oldMaster)) {
            doPromoteBackup(segment, transitionId);
        }
    }
    
    private void discardAllSegmentBackupsFromMaster(NodeId master) {
        // Each segment is discarded with the same master it was looked up by, which keeps
        // doDiscardBackup's master check consistent.
        for (String segment : findSementBackupsFromMaster(master)) {
            doDiscardBackup(segment, master);
        }
    }
}
