/*
 * Receives resilience control messages on a backup node and keeps LPP backups that master nodes
 * replicate to it. acceptsMessage filters on the control-message type. processMessage decodes the
 * payload through the node's properties and calls the abstract do-methods that subclasses
 * implement. Discard and promote requests call them directly; replicated events go through
 * doHandleReplicationEvent, which routes each record by its concrete class. Single events and
 * batches are acknowledged to their master only after every record has been applied, and any
 * failure is logged on the node and rethrown unchecked.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Message types to which this processor listens:
 * <ul>
 *   <li>resilience.backup.discardAllFromMaster (nodeMaster)
 *   <li>resilience.promote.lpp : lpp backup (nodeMaster; masterId). Promote the given backup lpp up to master.
 *   <li>resilience.backup.event: register event to be applied to a new or existing backup LPP
 *   <li>resilience.backup.eventbatch: register an array of events
 * </ul>
 */
public abstract class AbstractResilienceReplicantLppProcessor implements MessageProcessor.ControlMessageProcessor {

    /**
     * These strings must match the branches of processMessage; a type listed here with no branch
     * there reaches the final else and is only logged.
     * AbstractResilienceReplicantMediationProcessor accepts three of the same strings but casts
     * event payloads to segment records instead.
     */
    private final List<String> ACCEPTED_MESSAGE_TYPES = Arrays.asList(
            "resilience.backup.discardAllFromMaster",
            "resilience.promote.lpp",
            "resilience.backup.event",
            "resilience.backup.eventbatch"
            );
    private final Node node;
    
    protected AbstractResilienceReplicantLppProcessor(Node node) {
        if (node == null) throw new NullPointerException("Node must not be null");
        this.node = node;
    }
    
    /**
     * Delete the specified LPP backup from this node, where this is last known to have been asked to
     * replicate changes from the specified master node.
     * 
     * @param lppId identifies the LPP
     */
    protected abstract void doDiscardBackup(SourceId lppId, NodeId master);

    /**
     * Incorporate the specified LPP backup into the live mediation structure. The old master 
     * is expected to have failed.
     * 
     * @param lppId identifies the LPP
     * @param oldMaster Last known master that was replicating the events to this backup
     *
     * @throws ReflectionUtils.ReflectionNotFoundException if the LPP does not have a backup to be promoted. 
     */
    protected abstract void doPromoteBackup(SourceId lppId, NodeId oldMaster) throws ReflectionUtils.ReflectionNotFoundException;
    
    /**
     * Creates a new backup for the specified LPP on this node
     * 
     * @param record containing enough information to create a new backup LPP.
     */
    protected abstract void doCreateBackup(ResilienceEventRecords.LppBackupInitialisationRecord record);
    
    /**
     * Applies a state (checkpoint) to the specified LPP backup.
     */
    protected abstract void doStoreCheckpoint(NodeId master, SourceId lppId, Serializable state);

    /**
     * Applies a state delta to the specified LPP backup.
     */
    protected abstract void doStoreDelta(NodeId master, SourceId lppId, StateBackup.StateDelta delta);
    
    /**
     * Finds the LPP backups for which this node believes that the given node is the 
     * master.
     */
    protected abstract Collection<SourceId> findLppBackupsFromMaster(NodeId master);
    
    @Override
    public boolean acceptsMessage(Message msg) {
        // Matching is an exact, case-sensitive List.contains, so resilience.backup.event is
        // accepted while resilience.promote.segment, handled by the mediation processor, is
        // refused.
        return ACCEPTED_MESSAGE_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }
    
    @Override
    public void processMessage(Message msg) {
        try {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            
            if ("resilience.backup.discardAllFromMaster".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId master = props.<NodeId>instantiateFromKey("nodeMaster");
                
                // Each backup found for the master is discarded against that same master. The
                // returned collection is iterated while doDiscardBackup runs, so it must stay
                // unchanged during the loop, and an empty result makes the message a no-op.
                for (SourceId lppId : findLppBackupsFromMaster(master))
                    doDiscardBackup(lppId, master);
                
            } else if ("resilience.promote.lpp".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId oldMaster = props.<NodeId>instantiateFromKey("nodeMaster");
                // Promotion names one LPP: masterId carries its SourceId and nodeMaster the old
                // master it was replicated from.
                SourceId lppId = props.<SourceId>instantiateFromKey("masterId");
                
                doPromoteBackup(lppId, oldMaster);
                
            } else if ("resilience.backup.event".equals(type)) {
                // A segment record in the payload fails this cast, and the catch below logs and
                // rethrows it.
                ResilienceEventRecords.LppEventRecord record = (ResilienceEventRecords.LppEventRecord) node.getProperties().instantiate(msg.getPayload());
                
                doHandleReplicationEvent(record);
                
                // The acknowledgement is sent only after the record is applied, and only when the
                // sender set a correlationId header, which is echoed back to record.master. If
                // applying throws, no acknowledgement goes out.
                if (msg.getHeader("correlationId")!=null) {
                    node.getCommunications().sendMessage(
                            Dmn1MessageFactory.INSTANCE.newReplicateEventAckMessage(
                                    msg.getHeader("correlationId"), 
                                    node.getAddress()), 
                            record.master);
                }
                
            } else if ("resilience.backup.eventbatch".equals(type)) {
                // The cast is unchecked, so element types are only tested one by one in
                // doHandleReplicationEvent.
                ResilienceEventRecords.EventBatchRecord<ResilienceEventRecord> batch = (ResilienceEventRecords.EventBatchRecord<ResilienceEventRecord>) node.getProperties().instantiate(msg.getPayload());
                
                // Records are applied in list order; if one throws, the earlier ones stay applied
                // and the batch is not acknowledged.
                for (ResilienceEventRecord record : batch.getRecords())
                    doHandleReplicationEvent(record);
                
                if (msg.getHeader("correlationId")!=null) {
                    // One acknowledgement covers the whole batch and goes to batch.master, not to
                    // the masters held in the individual records.
                    node.getCommunications().sendMessage(
                            Dmn1MessageFactory.INSTANCE.newReplicateEventAckMessage(
                                    msg.getHeader("correlationId"), 
                                    node.getAddress()), 
                            batch.master);
                }
                
            } else {
                // Reached only for an accepted type that has no branch; it is logged, not thrown,
                // so the message has no other effect.
                node.error("Resilience-lpp replicant received unknown message type "+type+" ("+msg+")");
            }
            
        } catch (Exception e) {
            node.error(e);
            // The exception is logged on the node first and then rethrown as the unchecked
            // exception from ExceptionUtils.throwRuntime, because processMessage declares no
            // checked exceptions.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Initialisation records create the backup, checkpoint records store a full state and delta
     * records store a change, each using the record's master and lppId. None of the three classes
     * extends another, so the order of the tests does not change the result. Any other record,
     * such as a segment record inside a batch, raises IllegalArgumentException.
     */
    protected void doHandleReplicationEvent(ResilienceEventRecord rawRecord) {
        if (rawRecord instanceof ResilienceEventRecords.LppBackupInitialisationRecord) {
            doCreateBackup((ResilienceEventRecords.LppBackupInitialisationRecord)rawRecord);
            
        } else if (rawRecord instanceof ResilienceEventRecords.LppStateCheckpointRecord) {
            ResilienceEventRecords.LppStateCheckpointRecord record = ((ResilienceEventRecords.LppStateCheckpointRecord)rawRecord);
            doStoreCheckpoint(record.master, record.lppId, record.state);
            
        } else if (rawRecord instanceof ResilienceEventRecords.LppStateDeltaRecord) {
            ResilienceEventRecords.LppStateDeltaRecord record = ((ResilienceEventRecords.LppStateDeltaRecord)rawRecord);
            doStoreDelta(record.master, record.lppId, record.delta);
            
        } else {
            throw new IllegalArgumentException("Unknown replication event type: record="+rawRecord);
        }
    }
}
