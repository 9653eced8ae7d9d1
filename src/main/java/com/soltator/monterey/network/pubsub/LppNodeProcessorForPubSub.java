/*
 * Runs an LPP node over publish-subscribe messaging. On attach it installs an inner comms object
 * whose init reads the downstream and upstream routers from properties. Init then subscribes to a
 * broadcast topic and this node's private topic through the upstream routers, and reports the
 * downstream router to the monitor. Mediation requests leave by publishing to a per-segment topic
 * through the downstream router, while satellite traffic goes point to point. The router fields
 * are filled in by the inner comms during init and read by the outer processor when it builds its
 * node description.
 */
package com.soltator.monterey.network.pubsub;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.MediationRequestWithImmediateResponse;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.lpp.AbstractLppNodeProcessor;
import com.soltator.monterey.network.lpp.BufferingLppNodeProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodePubSubCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class LppNodeProcessorForPubSub extends BufferingLppNodeProcessor {

    private static final Logger LOG = Loggers.getLogger(LppNodeProcessorForPubSub.class);

    /**
     * Stays null until the comms init runs, so a node description built before then carries no
     * downstream router.
     */
    protected NodeId downstreamRouter;

    /**
     * Built in init from every upstreamRouterAddress property value.
     */
    private List<NodeId> upstreamRouters;

    public LppNodeProcessorForPubSub() {
        super(Dmn1NodeType.LPP);
    }

    @Override
    public void preAttach(Node node) {
        super.preAttach(node);

        // Runs after super.preAttach, so these comms and this handler override any the superclass
        // set up.
        setLppComms(new LppPubSubComms());
        setMessageHandler(new AbstractLppNodeProcessor.LppWithClientMessageHandler());
    }

    @Override
    protected Dmn1NodeType getNodeType() {
        return Dmn1NodeType.LPP;
    }

    @Override
    protected Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId address) {
        return new Dmn1MessageFactory.VanillaLppDescription(address, downstreamRouter, getActiveDownstreamMigrationUids(), switchoverBufferingSupport.getActiveBufferIds(), resilience.getDescription());
    }
    
    private class LppPubSubComms implements AbstractLppNodeProcessor.LppComms {

        /** Wraps the real comms, tracking the subscriptions to ensure they are deregistered at close/deregister*/
        private SimplePubSubCommunications pubSubComms;
        
        @Override
        public void init(PropertiesContext props) {
            try {
                // A class that cannot be found raises ReflectionNotFoundException, which is
                // rethrown unchecked below and aborts init.
                downstreamRouter = (NodeId)props.instantiateFromKey("downstreamRouterAddress");
                
                upstreamRouters = new ArrayList<NodeId>();
                // With no such properties the list stays empty, and the subscriptions below are
                // then recorded against no router.
                for (String addressString : props.getProperties().getAll("upstreamRouterAddress")) {
                    NodeId address = (NodeId)props.instantiate(addressString);
                    upstreamRouters.add(address);
                }

            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            
            // The node's communications must support pub-sub, or this cast fails.
            pubSubComms = new SimplePubSubCommunications((NodePubSubCommunications)node.getCommunications());

            pubSubComms.setDefaultDownstreamRouter(downstreamRouter);
            // Routers must be added before subscribing, because addSubscriptions registers each
            // topic only with the upstream routers present at that moment.
            pubSubComms.addUpstreamRouters(upstreamRouters.toArray(new NodeId[upstreamRouters.size()]));
            pubSubComms.addSubscriptions(Arrays.asList(new String[]{
                "LPP.broadcast", 
                "LPP.private."+node.getAddress()}));

            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newRouterChangedStatusMessage(node.getAddress(), null, downstreamRouter), NodeCommunications.ControlDestination.MONITOR);
        }
        
        @Override
        public void detach() {
            // Guards against detach running before init has created the wrapper. close removes
            // every subscription that the wrapper tracked.
            if (pubSubComms != null) pubSubComms.close();
        }

        @Override
        public void sendMediationRequest(String userRef, String segment, Serializable data) {
            messageStats.incrementSentRequestCount(segment);
            // The decorated reference is placed in the message and also registered with
            // rttReporter, so a reply can be matched against it.
            userRef = decorateUserRef(userRef);

            Message m = Dmn1MessageFactory.INSTANCE.newMediationRequestMessage(lppId, userRef, segment, data);
            
            // Only payload classes that carry the MediationRequestWithImmediateResponse annotation
            // expect a reply; null data skips this.
            if (data != null && data.getClass().getAnnotation(MediationRequestWithImmediateResponse.class) != null) {
                rttReporter.expectReply(userRef);
            }
            
            // Goes through the default downstream router; for example, segment "orders" is
            // published on topic "segments.orders".
            pubSubComms.publish("segments." + segment, m);
        }
        
        @Override
        public void emitMonitorMessage(Message m) {
            node.getCommunications().sendControlMessage(m, NodeCommunications.ControlDestination.MONITOR);
        }

        /** Republishes a received mediation request on its segment's topic, with this LPP as the destination address. */
        @Override
        public void forwardMediationRequest(Message msg, String userRef) {
            String segment = msg.getHeader("MediationSegment"); 
            String myAddressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId);
            msg.getEnvelope().replaceAtEnd("DestinationAddress", myAddressString);
            messageStats.incrementSentRequestCount(msg.getHeader("MediationSegment"));
            // publish appends this router to the "mediation.routed.by" envelope property. If a
            // forwarded message already has that property, a warning is logged but the message is
            // still published.
            pubSubComms.publish("segments." + segment, msg);
        }

        @Override
        public void forwardToSatellite(Message msg, NodeId satelliteAddress) {
            // Sent straight to the satellite's address instead of through a topic.
            node.getCommunications().sendMessage(msg, satelliteAddress);
        }
    }
}
