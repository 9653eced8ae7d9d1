/*
 * Runs an LPP as a satellite of a router. Every user ref it sends gets a random eight-character id
 * appended, requests go through the resilience handler, and each router reset is followed by a
 * hello to the target router carrying that id. The satellite cannot relay requests or forward to
 * other satellites, since those comms calls throw. On detach it sends goodbye to its current
 * router, and one control processor handles switchover after an old-router failure by resetting
 * the router and telling the resilience object. bufferIfNeccessary always returns false here.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.MediationRequestWithImmediateResponse;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SatelliteLppNodeProcessor extends AbstractLppNodeProcessor {

    private static final Logger LOG = Loggers.getLogger(SatelliteLppNodeProcessor.class);

    private static final int SATELLITE_ID_LENGTH = 8;

    /**
     * Made once per instance. It tags this satellite's user refs and its hello and goodbye
     * messages.
     */
    protected final String id = StringUtils.makeRandomId(SATELLITE_ID_LENGTH);

    protected final int updatePeriod;
    protected final boolean dropStaleBroadcasts;
    
    @Override
    protected Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId nodeId) {
        return new Dmn1MessageFactory.SatelliteLppDescription(nodeId, targetRouterAddress);
    }

    @Override
    protected Dmn1NodeType getNodeType() {
        return Dmn1NodeType.SATELLITE_BOT;
    }

    /**
     * A satellite does no buffering, so this always answers false.
     */
    @Override
    protected boolean bufferIfNeccessary(Message msg) {
        return false;
    }

    private class LppSatelliteComms implements LppComms {

        @Override
        public void init(PropertiesContext props) {
            initDownstreamRouter(props);
            // Once the router is set up, the monitor is told that this node gained the
            // SATELLITE_BOT type.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.SATELLITE_BOT,
                            node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
        }

        @Override
        public void detach() {
            try {
                // If no router is known yet, nothing is sent and only a warning is logged.
                if (targetRouterAddress != null) {
                    Message goodbye = Dmn1MessageFactory.INSTANCE.newSatelliteGoodbyeMessage(BasicControlMessageFactory.NULL_TRANSITION_ID,
                            node.getAddress(), id);
                    node.getCommunications().sendMessage(goodbye, targetRouterAddress);
                    LOG.info("Local node, sent goodbye to " + targetRouterAddress);
                } else {
                    LOG.warning("Satellite shutdown when no target-router set: node=" + node.getAddress());
                }
            } catch (CommsException e) {
                LOG.log(Level.WARNING, "Error sending 'goodbye' message from satellite-lpp to hub: satellite="
                        + node.getAddress() + "; hub=" + targetRouterAddress + "; continuing...", e);
            }
        }

        @Override
        public void sendMediationRequest(String userRef, String segment, Serializable data) {
            // Unlike the plain LPP, an empty rttRequired header marks the need for a round-trip
            // time instead of tracking it locally. No routeId header is added and routingLock is
            // not taken.
            userRef = decorateUserRef(userRef);
            Message m = Dmn1MessageFactory.INSTANCE.newMediationRequestMessage(lppId, userRef, segment, data);
            if (data != null && data.getClass().getAnnotation(MediationRequestWithImmediateResponse.class) != null) {
                m.addHeader("rttRequired", "");
            }
            messageStats.incrementSentRequestCount(segment);
            resilienceContextHandler.sendMediationRequest(m, segment);
        }

        @Override
        public void emitMonitorMessage(Message m) {
            node.getCommunications().sendControlMessage(m, NodeCommunications.ControlDestination.MONITOR);
        }

        @Override
        public void forwardMediationRequest(Message m, String userRef) {
            // Satellites only send their own requests, so relaying is refused with an
            // IllegalStateException.
            throw new IllegalStateException("Satellite should not \"forward\" mediation requests: message=" + m
                    + "; userRef=" + userRef);
        }

        @Override
        public void forwardToSatellite(Message msg, NodeId satelliteAddress) {
            throw new IllegalStateException("Satellite should not \"forward\" messages: message=" + msg + "; address="
                    + satelliteAddress);
        }
    }
    
    public SatelliteLppNodeProcessor() {
        // An update period of -1 selects the plain hello in resetDownstreamRouter.
        this(-1, false);
    }
    
    public SatelliteLppNodeProcessor(int updatePeriod, boolean dropStaleBroadcasts) {
        super(Dmn1NodeType.SATELLITE_BOT);
        this.updatePeriod = updatePeriod;
        this.dropStaleBroadcasts = dropStaleBroadcasts;
    }

    @Override
    protected void resetDownstreamRouter(NodeId newRouter, String newRoute) {
        // The hello is sent to targetRouterAddress as read after the base reset.
        super.resetDownstreamRouter(newRouter, newRoute);
        // An updatePeriod of -1 sends the plain hello. Any other value adds the period and the
        // dropStaleBroadcasts flag, so a period given as -1 can never be sent.
        Message hello = (updatePeriod == -1) ?
                   Dmn1MessageFactory.INSTANCE.newSatelliteHelloMessage(BasicControlMessageFactory.NULL_TRANSITION_ID, node.getAddress(), id) :
                   Dmn1MessageFactory.INSTANCE.newSatelliteHelloMessage(BasicControlMessageFactory.NULL_TRANSITION_ID, node.getAddress(), id, updatePeriod, dropStaleBroadcasts);
        node.getCommunications().sendMessage(hello, targetRouterAddress);
    }
    
    @Override
    public void preAttach(Node node) {
        // Only the old-router-failure processor is added. A satellite registers no
        // planned-switchover or recovery processor, and the cast needs a BasicNode.
        super.preAttach(node);
        setLppComms(new LppSatelliteComms());
        setMessageHandler(new LppWithClientMessageHandler());
        ((BasicNode) node).addProcessor(new RouterSwitchoverOnOldRouterFailureProcessor());
    }

    @Override
    public String decorateUserRef(String userRef) {
        String decorated = super.decorateUserRef(userRef);
        // For example, if the base decoration gives u1 and id is ab12cd34, the result is
        // u1-ab12cd34.
        return decorated+"-"+id;
    }

    @Override
    public String undecorateUserRef(String userRef) {
        // Cuts at the last dash, so u1-ab12cd34 becomes u1 before the base undecoration; this
        // reverses decorateUserRef only if the id has no dash. A ref with no dash gives -1, and
        // substring throws StringIndexOutOfBoundsException.
        int dashIndex = userRef.lastIndexOf('-');
        userRef = userRef.substring(0, dashIndex);
        return super.undecorateUserRef(userRef);
    }

    /**
     * The satellite's own handler for an old-router failure. It reads the old router only for
     * logging, takes no routingLock, and reports failures through node.error instead of rethrowing
     * them.
     */
    public class RouterSwitchoverOnOldRouterFailureProcessor extends ControlMessageProcessorForType {
        public RouterSwitchoverOnOldRouterFailureProcessor() {
            super("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure");
        }

        @Override
        public void processMessage(Message msg) {
            try {
                NodeId oldRouter = targetRouterAddress;
                PropertiesContext props = getPropertiesFromPayload(msg);
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                String newRouteId = props.getProperty("routeId");

                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION satellite-lpp beginning switchover due to old-failed: node="
                            + node.getAddress()
                            + "; new="
                            + newRouter
                            + "; old="
                            + oldRouter);
                }
                
                // The reset comes first and sends the hello to the new router; only then is the
                // resilience object told that the old router failed.
                resetDownstreamRouter(newRouter, newRouteId);
                resilience.onOldRouterFailed();
            } catch (Exception e) {
                node.error("Caught exception while handling router-switchover message: " + e, e);
            }
        }
    }
}
