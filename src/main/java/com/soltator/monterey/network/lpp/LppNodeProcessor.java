/*
 * Runs the LPP side of the network: requests made here get the current route id and go out through
 * the resilience context handler, while requests relayed for satellites are readdressed to come
 * back here and are sent straight to the target router. preAttach installs the one-way comms, the
 * client message handler and three control-message processors, each of which reads the route id
 * and router addresses from the message payload. A planned switchover checks the new and claimed
 * old routers, sends goodbye to the old router, resets the downstream router and then sends hello
 * to the new one. The two recovery paths only reset the router and tell the resilience object that
 * the old router failed. Router changes and the route-tagged send all hold routingLock, so in this
 * class a switch cannot fall between tagging a request and handing it on.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.MediationRequestWithImmediateResponse;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LPP node processor that sends mediation requests to its target router and
 * forwards messages to satellites; handles router switchover and recovery.
 */
public class LppNodeProcessor extends BufferingLppNodeProcessor implements MessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(LppNodeProcessor.class);

    public LppNodeProcessor() {
        super(Dmn1NodeType.LPP);
    }

    @Override
    public void preAttach(Node node) {
        // The base attach runs first. The casts below need the node to be a BasicNode; with any
        // other Node, preAttach throws ClassCastException after the comms and handler are already
        // set.
        super.preAttach(node);
        setLppComms(new LppUniDirComms());
        setMessageHandler(new LppWithClientMessageHandler());
        ((BasicNode) node).addProcessor(new TargetRouterSwitchoverInitiationProcessor());
        ((BasicNode) node).addProcessor(new RouterSwitchoverOnOldRouterFailureProcessor());
        ((BasicNode) node).addProcessor(new RouterSwitchoverRecoveryProcessor());
    }

    @Override
    protected Dmn1NodeType getNodeType() {
        return Dmn1NodeType.LPP;
    }

    @Override
    protected Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId nodeId) {
        // Built anew on each call, so it gives the target router, the active migrations and the
        // switchover buffers as they stand at that moment.
        return new Dmn1MessageFactory.VanillaLppDescription(nodeId, targetRouterAddress, getActiveDownstreamMigrationUids(),
                switchoverBufferingSupport.getActiveBufferIds(), resilience.getDescription());
    }

    /**
     * Comms for a plain LPP: its own requests go through the resilience handler, while relayed
     * requests and satellite traffic go directly over node communications.
     */
    private class LppUniDirComms implements LppComms {

        @Override
        public void init(PropertiesContext props) {
            initDownstreamRouter(props);
        }

        /**
         * Nothing is released on detach, and unlike the satellite comms no goodbye is sent to the
         * router.
         */
        @Override
        public void detach() {
        }

        @Override
        public void sendMediationRequest(String userRef, String segment, Serializable data) {
            // The count is taken per segment before sending, so it still rises if the send below
            // throws.
            messageStats.incrementSentRequestCount(segment);
            // The ref is decorated before the message is built and before expectReply, so the
            // round-trip tracker and the message use the same key.
            userRef = decorateUserRef(userRef);
            Message m = Dmn1MessageFactory.INSTANCE.newMediationRequestMessage(lppId, userRef, segment, data);
            // Only payloads whose class carries MediationRequestWithImmediateResponse are timed; a
            // null payload is never timed.
            if (data != null && data.getClass().getAnnotation(MediationRequestWithImmediateResponse.class) != null) {
                rttReporter.expectReply(userRef);
            }
            // routeId is read and the message is handed on under the same lock that the
            // router-reset methods hold, so a switchover cannot run between tagging and sending.
            synchronized (routingLock) {
                // Before any route is set, requests go out with no routeId header.
                if (routeId != null) {
                    m.addHeader("routeId", routeId);
                }
                resilienceContextHandler.sendMediationRequest(m, segment);
            }
        }

        @Override
        public void emitMonitorMessage(Message m) {
            node.getCommunications().sendControlMessage(m, NodeCommunications.ControlDestination.MONITOR);
        }

        @Override
        public void forwardMediationRequest(Message msg, String userRef) {
            // Put this node's address as the last destination address so the router can return the response here.

            String myAddressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId);
            msg.getEnvelope().replaceAtEnd("DestinationAddress", myAddressString);

            // The sent count uses the relayed message's MediationSegment header, because this
            // method has no segment argument.
            messageStats.incrementSentRequestCount(msg.getHeader("MediationSegment"));
            // Relayed requests skip routingLock and the resilience handler, and no routeId header
            // is added here.
            node.getCommunications().sendMessage(msg, targetRouterAddress);
        }

        @Override
        public void forwardToSatellite(Message msg, NodeId satelliteAddress) {
            node.getCommunications().sendMessage(msg, satelliteAddress);
        }
    }

    /**
     * Handles a planned switchover. It reads the new route id, the sender's view of the old router
     * and the new router, then lets resetRouterOnSwitchover check them and switch.
     */
    public class TargetRouterSwitchoverInitiationProcessor extends ControlMessageProcessorForType {
        public TargetRouterSwitchoverInitiationProcessor() {
            super("cloudsoft.dmn1.RouterSwitchover");
        }

        @Override
        public void processMessage(Message msg) {
            try {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId suggestedOldRouter = (NodeId) props
                        .instantiateFromKey("oldRouterAddress");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");

                resetRouterOnSwitchover(suggestedOldRouter, newRouter, newRouteId);

            } catch (Exception e) {
                // Any failure, including a switchover rejected by the checks, is rethrown as an
                // unchecked exception.
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    /**
     * Matches a different control message type from RouterSwitchoverRecoveryProcessor, but its
     * handling is the same: no old-router address is read, and the router is reset through the
     * recovery path.
     */
    public class RouterSwitchoverOnOldRouterFailureProcessor extends ControlMessageProcessorForType {
        public RouterSwitchoverOnOldRouterFailureProcessor() {
            super("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure");
        }

        @Override
        public void processMessage(Message msg) {
            try {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");

                resetRouterOnRecovery(newRouter, newRouteId);

            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    public class RouterSwitchoverRecoveryProcessor extends ControlMessageProcessorForType {
        public RouterSwitchoverRecoveryProcessor() {
            super("cloudsoft.dmn1.RouterSwitchoverRecovery");
        }

        @Override
        public void processMessage(Message msg) {
            try {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");

                resetRouterOnRecovery(newRouter, newRouteId);

            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    /**
     * Steps run in a fixed order under routingLock: validate, goodbye to the old router, reset,
     * hello to the new router. Own requests therefore wait until the whole switch is done.
     */
    private void resetRouterOnSwitchover(NodeId suggestedOldRouter, NodeId newRouter, String newRouteId) {
        try {
            synchronized (routingLock) {
                NodeId oldRouter = targetRouterAddress;
                String oldRouteId = routeId;

                // Switching to the router already in use is refused; for example, current R1 and
                // new R1 throws before any message is sent.
                if (newRouter.equals(oldRouter)) {
                    throw new IllegalStateException(
                            "Received router switchover with same new router address as currently in use: id="
                                    + newRouteId + "; node=" + node.getAddress() + "; old=" + oldRouter + "; new="
                                    + newRouter);
                }

                // When a router is current, a claimed old router that differs from it is refused;
                // for example, current R1 with suggested R2 throws before any goodbye is sent.
                if (oldRouter != null ? !oldRouter.equals(suggestedOldRouter) : suggestedOldRouter == null) {
                    throw new IllegalStateException(
                            "Received router switchover with unexpected old-router address: id=" + newRouteId
                                    + "; node=" + node.getAddress() + "; old=" + oldRouter + "; suggested-old="
                                    + suggestedOldRouter + "; new=" + newRouter);
                }

                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp beginning switchover: newRouteId=" + newRouteId
                            + "; newMr=" + newRouter + "; oldRouteId=" + oldRouteId + "; oldMr=" + oldRouter);
                }
                
                // The goodbye goes out before the reset, while oldRouter still holds the address
                // read under the lock. The new route id serves both as the transition id and as
                // the route id.
                node.getCommunications().sendMessage(
                        Dmn1MessageFactory.INSTANCE.newRouterSwitchoverGoodbyeRouterMessage(new BasicControlMessageFactory.TransitionId(newRouteId),
                                newRouteId), oldRouter);

                // The reset falls between goodbye and hello, so the old router hears of the switch
                // before the new one.
                resetDownstreamRouter(newRouter, newRouteId);

                Message helloMsg = Dmn1MessageFactory.INSTANCE.newRouterSwitchoverHelloRouterMessage(new BasicControlMessageFactory.TransitionId(
                        newRouteId), newRouteId);
                node.getCommunications().sendMessage(helloMsg, newRouter);
                
                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp completed switchover " + newRouteId
                            + " (but must wait for downstream to complete)");
                }
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Recovery does no same-router or old-router checks and sends no goodbye or hello itself.
     * Under routingLock it resets the downstream router, then tells the resilience object that the
     * old router failed.
     */
    private void resetRouterOnRecovery(NodeId newRouter, String newRouteId) {
        try {
            synchronized (routingLock) {
                NodeId oldRouter = targetRouterAddress;
                String oldRouteId = routeId;

                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp recovering by resetting router: node=" + node.getAddress() + "; newRouteId="
                            + newRouteId + "; newRouter=" + newRouter + "; oldRouteId=" + oldRouteId + "; oldRouter="
                            + oldRouter);
                }
                
                resetDownstreamRouter(newRouter, newRouteId);
                resilience.onOldRouterFailed();
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
