/*
 * Tracks the satellites that announce themselves to a hub and relays mediation traffic between the
 * hub's comms and those satellites. Satellite control messages (hello, abort, goodbye, error) and
 * mediation requests arrive through the from-satellite processor. That processor keeps the
 * id-to-address map and, when a hello carries throttle and dropStale settings, creates a batcher
 * for that address. Responses, broadcasts and management messages go through the to-satellite
 * handler, which either forwards each message at once or hands it to the satellite's batcher. The
 * batcher's scheduler later sends what it has gathered as one composite message. A failed send
 * removes the satellite and its batcher, and dispose stops the scheduler of every batcher.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HubLppBackend {
    private static final Logger LOG = Loggers.getLogger(HubLppBackend.class);
    
    // map from satellite id to satellite address
    private final Map<String,NodeId> satelliteAddresses = new ConcurrentHashMap<String, NodeId>();
    /**
     * Only an address whose hello supplied both throttle and dropStale has an entry here; an
     * address with no entry gets each message forwarded immediately.
     */
    private final Map<NodeId, MessageBatcher> batchers = new ConcurrentHashMap<NodeId, MessageBatcher>();

    private final Node node;
    private final AbstractLppNodeProcessor.LppComms lppComms;
    private final AbstractLppNodeProcessor.LppRttReporter rttReporter;
    private final LppMessageStatisticRecorder messageStats;

    final LppHubToSatMessageHandler toSatMessageHandler;
    final LppHubFromSatMessageProcessor fromSatMessageProcessor;
    
    public HubLppBackend(Node node, AbstractLppNodeProcessor.LppComms lppComms, AbstractLppNodeProcessor.LppRttReporter rttReporter, LppMessageStatisticRecorder messageStats) {
        this.node = node;
        this.lppComms = lppComms;
        this.rttReporter = rttReporter;
        this.messageStats = messageStats;
        fromSatMessageProcessor = new LppHubFromSatMessageProcessor();
        toSatMessageHandler = new LppHubToSatMessageHandler();
    }
    
    public AbstractLppNodeProcessor.LppRawMessageHandler getToSatelliteMessageHandler() {
        return toSatMessageHandler;
    }
    
    public MessageProcessor getFromSatelliteMessageProcessor() {
        return fromSatMessageProcessor;
    }
    
    /**
     * Stops the scheduler of each batcher; messages still stored in a batcher are not sent by this
     * method.
     */
    public void dispose() {
        for(MessageBatcher b : batchers.values()) {
            b.dispose();
        }
    }

    /**
     * Returns a new set so callers iterate a snapshot; because it holds addresses, two ids
     * registered at the same address appear once.
     */
    public Collection<NodeId> getKnownSatellites() {
        return new LinkedHashSet<NodeId>(satelliteAddresses.values());
    }

    private class LppHubToSatMessageHandler implements AbstractLppNodeProcessor.LppRawMessageHandler {
        @Override
        public void init(PropertiesContext props, Serializable stateToResume) {
        }

        @Override
        public void detach() {
        }

        @Override
        public void processResponseMessage(Message msg) {
            // The reply is reported for RTT before routing, so it is counted even when the message
            // is then dropped.
            String userRef = msg.getHeader("UserReference");
            rttReporter.gotReply(msg, userRef);
            // The satellite id is the text after the last '-' of UserReference, so "req-42-satA"
            // routes to "satA"; a reference with no '-' or an unknown id drops the response.
            String satelliteId = getSatelliteId(userRef);
            NodeId satelliteAddress = (satelliteId == null) ? null : satelliteAddresses.get(satelliteId);
            if (satelliteAddress != null) {
                sendOrStoreMessage(msg, satelliteId, satelliteAddress, false);
            } else
                LOG.fine("Dropped message at hub: " + msg);
        }

        /**
         * A satellite with a batcher gets the message queued; isBroadcast only changes the outcome
         * in a batcher built with dropOldBroadcasts.
         */
        private void sendOrStoreMessage(Message msg, String satelliteId, NodeId satelliteAddress, boolean isBroadcast) {
            MessageBatcher batcher = batchers.get(satelliteAddress);
            if (batcher == null)
                forwardToSatellite(msg, satelliteId,satelliteAddress);
            else {
                batcher.storeMessage(msg, isBroadcast);
            }
        }

        @Override
        public void processBroadcastMessage(Message msg) {
            // Each known satellite gets the broadcast flagged as a broadcast, but the broadcast is
            // counted once for its segment whatever the number of satellites.
            for (Map.Entry<String, NodeId> satellite : satelliteAddresses.entrySet())
                sendOrStoreMessage(msg, satellite.getKey(), satellite.getValue(), true);
            messageStats.incrementReceivedBroadcastCount(msg.getHeader("MediationSegment"));

        }

        @Override
        public void processManagementMessage(Message msg) {
            // Every requestReceiptId entry is stripped before fan-out, and management messages are
            // passed as non-broadcasts, so a batcher queues each one rather than keeping only the
            // latest.
            msg.getEnvelope().removeAll("requestReceiptId");
            for (Map.Entry<String, NodeId> satellite : satelliteAddresses.entrySet())
                sendOrStoreMessage(msg, satellite.getKey(), satellite.getValue(), false);
        }
    }
    
    private class LppHubFromSatMessageHandler {

        /**
         * Strips receipt ids, registers an expected reply only when the rttRequired header is
         * present, then forwards the request under its UserReference.
         */
        public void processRequestMessage(Message msg) {
            msg.getEnvelope().removeAll("requestReceiptId");
            String userRef = msg.getHeader("UserReference");
            if (msg.getHeader("rttRequired") != null) {
                rttReporter.expectReply(userRef);
            }
            lppComms.forwardMediationRequest(msg, userRef);
        }

        public void processHelloMessage(Message msg) {
            PropertiesContext properties;
            NodeId address;
            try {
                // Any failure while reading the payload or the address is logged, reported to the
                // node and ends the hello before any map is changed.
                properties = node.getProperties().instantiateProperties(msg.getPayload());
                address = (NodeId)properties.instantiateFromKey("address");
            } catch (Exception e) {
                String logMessage = "cannot read satellite's hello properties for " + msg + ": " + e;
                NodeLoggers.MESSAGES.severe(logMessage);
                node.error(logMessage, e);
                return;
            }

            String id = properties.getProperty("id");
            // Registration is keyed by id, so a later hello with the same id replaces the address
            // stored for it.
            satelliteAddresses.put(id, address);
                        
            
            String throttleS = properties.getProperty("throttle");
            String dropStaleS = properties.getProperty("dropStale");
            // Batching starts only when both settings are present; throttle is a period in
            // milliseconds, so "500" with dropStale "true" flushes every 500 ms and keeps the
            // latest broadcast per segment. A non-numeric throttle throws after the id is already
            // registered, and processMessage catches it.
            if (throttleS != null && dropStaleS != null) {
                int throttlePeriod = Integer.parseInt(throttleS);
                boolean dropStale = Boolean.parseBoolean(dropStaleS);
                
                // The old batcher is disposed first so its scheduler starts no further runs, then
                // it is flushed on this thread.
                MessageBatcher oldBatcher = batchers.put(address, new MessageBatcher(id, address, throttlePeriod, dropStale));
                if (oldBatcher != null) {
                    oldBatcher.dispose();
                    // what the replaced batcher still holds is sent now, not dropped
                    oldBatcher.sendStoredMessages();
                }
            }
            
            LOG.info("Hub LPP " + this + " now knows of satellite '" + id + "' at " + satelliteAddresses);
        }

        public void processAbortMessage(Message msg) {
            NodeId address;
            try {
                PropertiesContext properties = node.getProperties().instantiateProperties(msg.getPayload());
                address = (NodeId)properties.instantiateFromKey("address");
            } catch (Exception e) {
                String logMessage = "cannot read satellite's abort properties for " + msg + ": " + e;
                NodeLoggers.MESSAGES.severe(logMessage);
                node.error(logMessage, e);
                return;
            }
            
            // the abort message carries no id, so look it up by address
            String id = null;
            // The scan stops at the first id whose address matches; when none matches, id stays
            // null and only the batcher held under the claimed address is removed.
            for (Map.Entry<String,NodeId> entry : satelliteAddresses.entrySet()) {
                if (entry.getValue().equals(address)) {
                    id = entry.getKey();
                    break;
                }
            }

            NodeId oldNodeId = (id == null) ? null : satelliteAddresses.remove(id);
            MessageBatcher abortedBatcher = batchers.remove(address);
            if (abortedBatcher != null)
                abortedBatcher.dispose();
            // The info log applies only when the removed entry held the claimed address; an
            // unknown address logs a warning with a null known address.
            if (address.equals(oldNodeId)) {
                LOG.info("Hub LPP " + this + " saying aborting hello from satellite '" + id + "' at " + address);
            } else {
                LOG.warning("Hub LPP " + this + " saying goodbye to satellite '" + id + "' at known " + oldNodeId + ", claims it was at " + address);
            }
        }

        public void processErrorMessage(Message msg) throws Exception {
            // The payload must instantiate to an ErrorReport; a failure throws to processMessage.
            // The report does not name its sender, so the whole satellite map goes into the
            // message.
            BasicControlMessageFactory.ErrorReport report = (BasicControlMessageFactory.ErrorReport) node.getProperties().instantiate(msg.getPayload());
            String errorMessage = "Hub LPP " + node + " received error from satellite " + satelliteAddresses + ": " + report.summary;
            node.error(errorMessage, report.error);
        }

        public void processGoodbyeMessage(Message msg) {
            PropertiesContext properties;
            NodeId address;
            try {
                properties = node.getProperties().instantiateProperties(msg.getPayload());
                address = (NodeId)properties.instantiateFromKey("address");
            } catch (Exception e) {
                String logMessage = "cannot read satellite's goodbye properties for " + msg + ": " + e;
                NodeLoggers.MESSAGES.severe(logMessage);
                node.error(logMessage, e);
                return;
            }

            String id = properties.getProperty("id");
            // The batcher is removed under the address that was registered for the id, not the
            // address the goodbye claims; a mismatch between the two logs a warning.
            NodeId oldNodeId = satelliteAddresses.remove(id);
            if (oldNodeId != null) {
                MessageBatcher oldBatcher = batchers.remove(oldNodeId);
                if (oldBatcher != null)
                    oldBatcher.dispose();
            }
            if (address.equals(oldNodeId)) {
                LOG.info("Hub LPP " + this + " saying goodbye to satellite '" + id + "' at " + address);
            } else {
                LOG.warning("Hub LPP " + this + " saying goodbye to satellite '" + id + "' at known " + oldNodeId + ", claims it was at " + address);
            }
        }
    }
    

    private class LppHubFromSatMessageProcessor implements MessageProcessor {
        private final LppHubFromSatMessageHandler handler = new LppHubFromSatMessageHandler();

        @Override
        public boolean acceptsMessage(Message msg) {
            // These five type checks must match the dispatch in processMessage; a type accepted
            // here but not dispatched there would be consumed silently.
            BasicControlMessageFactory factory = BasicControlMessageFactory.INSTANCE;
            return factory.isType("cloudsoft.dmn1.lpp.control.SatelliteHello", msg) || 
                    factory.isType("cloudsoft.dmn1.lpp.control.SatelliteAbort", msg) || 
                    factory.isType("cloudsoft.dmn1.lpp.control.SatelliteGoodbye", msg)|| 
                    factory.isType("cloudsoft.dmn1.mediation.Request", msg)|| 
                    factory.isType("ERROR", msg);
        }

        @Override
        public void processMessage(Message msg) {
            BasicControlMessageFactory mf = BasicControlMessageFactory.INSTANCE;
            // Receipt ids are stripped for every accepted type before dispatch. Any exception from
            // a handler is caught and reported to the node, so it does not leave processMessage.
            msg.getEnvelope().removeAll("requestReceiptId");
            try {
                if (mf.isType("cloudsoft.dmn1.lpp.control.SatelliteHello", msg)) {
                    handler.processHelloMessage(msg);
                } else if (mf.isType("cloudsoft.dmn1.lpp.control.SatelliteAbort", msg)) {
                    handler.processAbortMessage(msg);
                } else if (mf.isType("cloudsoft.dmn1.lpp.control.SatelliteGoodbye", msg)) {
                    handler.processGoodbyeMessage(msg);
                } else if (mf.isType("cloudsoft.dmn1.mediation.Request", msg)) {
                    handler.processRequestMessage(msg);
                } else if (mf.isType("ERROR", msg)) {
                    handler.processErrorMessage(msg);
                }
            } catch (Exception e) {
                node.error("Failed to process mesage "+msg+" at hub LPP "+this+": "+e);
            }
        }
    }


    private String getSatelliteId(String userRef) {
        // Returns the text after the last '-', for example "u-7-sat3" gives "sat3"; a reference
        // with no '-' gives null.
        int i = userRef.lastIndexOf('-');
        return (i == -1) ? null : userRef.substring(i + 1);
    }
    
    /**
     * Only a CommsException is handled: it removes the satellite by name together with its
     * batcher. Other exceptions propagate to the caller.
     */
    private void forwardToSatellite(Message msg, String satelliteName, NodeId satelliteAddress) {
        try {
            lppComms.forwardToSatellite(msg, satelliteAddress);
        } catch (CommsException e) {
            LOG.log(Level.SEVERE, "Can't send message (" + msg + ") to address '" + satelliteAddress + "', removing from satellite list", e);
            removeSatellite(satelliteName);
        }
    }
    
    private void removeSatellite(String satelliteName) {
        // Removes the id first, then disposes the batcher held under the address that id had.
        NodeId id = satelliteAddresses.remove(satelliteName);
        MessageBatcher batcher = batchers.remove(id);
        if (batcher != null)
            batcher.dispose();
    }
    
    /**
     * Gathers the messages for one satellite between scheduled flushes. Each flush sends a
     * composite message with the queued messages in arrival order first, then the retained
     * broadcasts.
     */
    private class MessageBatcher {
        private final NodeId satelliteAddress;
        /**
         * This list's monitor also guards nonDroppedBroadcasts, so both collections change
         * together.
         */
        private List<Message> messages = new LinkedList<Message>();
        private final ScheduledExecutorService scheduler;
        /**
         * Keyed by MediationSegment, so three broadcasts for segment "s1" within one period leave
         * only the third to be sent.
         */
        private final Map<String, Message> nonDroppedBroadcasts = new ConcurrentHashMap<String, Message>();
        private final boolean dropOldBroadcasts;
        private String satelliteId;
        
        public MessageBatcher(String satelliteId, NodeId satelliteAddress, int updatePeriod, boolean dropOldBroadcasts) {
            this.satelliteId = satelliteId;
            this.satelliteAddress = satelliteAddress;
            this.dropOldBroadcasts = dropOldBroadcasts;
            scheduler= Executors.newSingleThreadScheduledExecutor();
            // With a fixed delay, each run starts updatePeriod ms after the previous one finishes,
            // and the first run starts after one period. An exception escaping a run suppresses
            // all later runs.
            scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    sendStoredMessages();
                }
            }, updatePeriod, updatePeriod, TimeUnit.MILLISECONDS);
        }
        
        public void storeMessage(Message message, boolean isBroadcast) {
            String segment = message.getHeader("MediationSegment");
            synchronized (messages) {
                if (isBroadcast && dropOldBroadcasts) {
                    nonDroppedBroadcasts.put(segment,message);
                } else {
                    messages.add(message);
                }
            }
        }
        
        /**
         * Both collections are copied and cleared under the lock, so storeMessage can keep adding
         * while the composite is sent outside it. When both collections are empty, nothing is
         * sent.
         */
        private void sendStoredMessages() {
            List<Message> messagesOut = new LinkedList<Message>();
            int storedCount;
            int broadcastCount;
            synchronized (messages) {
                if (messages.isEmpty() && nonDroppedBroadcasts.isEmpty()) return;
                storedCount = messages.size();
                broadcastCount = nonDroppedBroadcasts.size();
                messagesOut.addAll(messages);
                messagesOut.addAll(nonDroppedBroadcasts.values());
                nonDroppedBroadcasts.clear();
                messages.clear();
            }
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("sending batch of "+storedCount+" stored messages and "+broadcastCount+" broadcasts from "+node.getAddress()+" to "+satelliteAddress);
            Message message = Dmn1MessageFactory.INSTANCE.newCompositeMessage(messagesOut);
            forwardToSatellite(message, satelliteId, satelliteAddress);
            messagesOut.clear();
        }
        
        public void dispose() {
            // shutdownNow cancels future runs and interrupts one in progress; stored messages stay
            // unsent unless sendStoredMessages is called.
            scheduler.shutdownNow();
        }
    }
}
