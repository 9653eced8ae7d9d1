/*
 * Runs the message-handling side of a backup LPP node, tracking which downstream router and route
 * id it currently uses and moving to a new router when switchover messages arrive. preAttach must
 * run first because every other method reaches the node through the stored field, and init then
 * sets the first router from properties before storing the resilience processor. processMessage
 * picks a branch by message type: it either answers a describe request to the monitor or parses
 * the payload and calls one of the two reset paths. Both reset paths end in resetDownstreamRouter,
 * which updates the shared router and route id fields, tells resilience, and reports the change to
 * the monitor.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.proc.ThreadStack;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

public class BackupLppNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {

    /**
     * Message types this processor claims in acceptsMessage; the mediation types are accepted here
     * but match no branch in processMessage, so they pass through it with no action.
     */
    private static final Collection<String> ACCEPTED_TYPES;
    static {
        ACCEPTED_TYPES = Arrays.asList("cloudsoft.dmn1.mediation.Broadcast", "cloudsoft.dmn1.mediation.Response", "cloudsoft.dmn1.mediation.Management", "cloudsoft.dmn1.describe", "cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure", 
                "cloudsoft.dmn1.RouterSwitchover", "cloudsoft.dmn1.RouterSwitchoverRecovery");
    }
    
    protected Node node;
    /**
     * Router and route id currently in use; both are null until init runs and are only replaced
     * together through resetDownstreamRouter.
     */
    protected NodeId targetRouterAddress;
    protected String routeId;
    /**
     * Set by init after the first router is chosen, so it is still null during that first router
     * change.
     */
    protected ResilienceProcessor.LppResilienceProcessor resilience;

    public ResilienceProcessor.LppResilienceProcessor getResilience() {
        return resilience;
    }

    public NodeId getTargetRouter() {
        return targetRouterAddress;
    }
    
    public String getRouteId() {
        return routeId;
    }

    /**
     * Reads the "downstreamRouterAddress" property as a NodeId and uses the "routeId" property,
     * falling back to a random 8-character id when that property is absent.
     */
    private void initDownstreamRouter(PropertiesContext props) {
        assert targetRouterAddress == null : "Attempt to re-init LPP downstream-router at "+node.getAddress()+"; existingRouter="+targetRouterAddress+"; new="+props;
        NodeId newRouter = (NodeId) instantiateProperty(props, "downstreamRouterAddress");
        String routeId = props.getProperty("routeId");
        resetDownstreamRouter(newRouter, (routeId != null) ? routeId : StringUtils.makeRandomId(8));
    }
    
    /**
     * Captures the old router and route id before overwriting them so the log line and the
     * monitor's router-changed message can report both old and new values.
     */
    private void resetDownstreamRouter(@NonNull NodeId newRouter, String newRoute) {
        NodeId oldRouter = targetRouterAddress;
        String oldRouteId = routeId;

        DmnLoggers.DMN_TOPOLOGY.fine("topology LPP node changing router: node="+node.getAddress()+"; router="+newRouter+"; routeId="+newRoute+"; oldRouter="+oldRouter+"; oldRouteId="+oldRouteId);
        
        targetRouterAddress = newRouter;
        routeId = newRoute;

        // Null on the first call from init, because init stores resilience only after this runs,
        // so the initial router is not reported to it.
        if (resilience!=null) {
            resilience.onRouterChanged(targetRouterAddress, routeId);
        }

        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newRouterChangedStatusMessage(node.getAddress(), oldRouter, targetRouterAddress),
                NodeCommunications.ControlDestination.MONITOR);
    }

    /**
     * Needs preAttach to have stored the node; the order means the first router is set without
     * resilience being notified, and only afterwards is the node announced to the monitor as an
     * LPP backup.
     */
    public void init(PropertiesContext props, ResilienceProcessor.LppResilienceProcessor resilience) {
        initDownstreamRouter(props);
        this.resilience = resilience;
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.LPP_BACKUP, node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
    }

    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"[@"+node+"]";
    }

    public void preAttach(Node node) {
        this.node = node;
    }

    /**
     * Uses the node passed in rather than the stored field to tell the monitor this node is no
     * longer an LPP backup.
     */
    public void postDetach(Node node) {
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.LPP_BACKUP, node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
    }

    /**
     * The type is read with BasicControlMessageFactory here but with Dmn1MessageFactory in
     * processMessage.
     */
    public boolean acceptsMessage(Message msg) {
        // extract control field from message; tests whether the message is targetted at the node 
        return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }

    /**
     * Any exception from a branch, including a failed property instantiation, is rethrown as an
     * unchecked exception through ExceptionUtils.
     */
    public void processMessage(Message msg) {
        String type = Dmn1MessageFactory.INSTANCE.getType(msg);
        try {
            if ("cloudsoft.dmn1.describe".equals(type)) {
                Message resp = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(getNodeDescription(node.getAddress()));
                node.getCommunications().sendControlMessage(resp, NodeCommunications.ControlDestination.MONITOR);
            } else if ("cloudsoft.dmn1.RouterSwitchover".equals(type)) {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId suggestedOldRouter = (NodeId) props.instantiateFromKey("oldRouterAddress");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                resetRouterOnSwitchover(suggestedOldRouter, newRouter, newRouteId);
            } else if ("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure".equals(type)) {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                resetRouterOnRecovery(newRouter, newRouteId);
            } else if ("cloudsoft.dmn1.RouterSwitchoverRecovery".equals(type)) {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                resetRouterOnRecovery(newRouter, newRouteId);
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Rejects a switchover whose new router is the one already in use, and, when a router is set,
     * one whose suggested old router differs from it. Order matters: the goodbye goes to the old
     * router captured before the reset, then the fields change, then the hello goes to the new
     * router. Both messages carry a TransitionId built from the new route id.
     */
    private void resetRouterOnSwitchover(NodeId suggestedOldRouter, NodeId newRouter, String newRouteId) {
        try {
            NodeId oldRouter = targetRouterAddress;
            String oldRouteId = routeId;
            
            if (newRouter.equals(oldRouter)) {
                throw new IllegalStateException("Received router switchover with same new router address as currently in use: id="+newRouteId+"; node="+node.getAddress()+"; old="+oldRouter+"; new="+newRouter);
            }
            if ((oldRouter != null) ? !oldRouter.equals(suggestedOldRouter) : suggestedOldRouter == null) {
                throw new IllegalStateException("Received router switchover with unexpected old-router address: id="+newRouteId+"; node="+node.getAddress()+"; old="+oldRouter+"; suggested-old="+suggestedOldRouter+"; new="+newRouter);
            }

            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) 
                DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp-backup beginning switchover: newRouteId="+newRouteId+"; newMr="+newRouter+"; oldRouteId="+oldRouteId+"; oldMr="+oldRouter);
            
            // First, tell the old router that we have been switched; then change router and greet the new one.
            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverGoodbyeRouterMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId), oldRouter);
            
            resetDownstreamRouter(newRouter, newRouteId);
            
            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverHelloRouterMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId), newRouter);
            
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp completed switchover "+newRouteId+" (but must wait for downstream to complete)");
            
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Handles the switch-over after the old router has failed.
     * No "router-switchover-goodbye-router" is sent to the old router.
     */
    private void resetRouterOnRecovery(NodeId newRouter, String newRouteId) {
        try {
            NodeId oldRouter = targetRouterAddress;
            String oldRouteId = routeId;
            
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp recovering by resetting router: "
                    + "node="+node.getAddress()+"; newRouteId="+newRouteId+"; newRouter="+newRouter+"; oldRouteId="+oldRouteId+"; oldRouter="+oldRouter);

            resetDownstreamRouter(newRouter, newRouteId);
            
            // Let the resilience support know that the old router failed.
            resilience.onOldRouterFailed();
            
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * This processor records no workrate, so nothing is added to the report and peek returns an
     * empty list.
     */
    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        // no contribution
    }

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        return Collections.emptyList();
    }
    
    /**
     * Reports the current router with two empty string sets and the resilience description, so it
     * depends on init having set resilience.
     */
    private Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId nodeId) {
        return new Dmn1MessageFactory.BackupLppDescription(
                nodeId, 
                targetRouterAddress, 
                Collections.<String>emptySet(),
                Collections.<String>emptySet(), 
                resilience.getDescription());
    }

    /**
     * On a parse failure the problem is logged and reported through node.error, and null is
     * returned instead of throwing.
     */
    private PropertiesContext getPropertiesFromPayload(Message msg) {
        PropertiesContext props;
        try {
            props = node.getProperties().instantiateProperties(msg.getPayload());
        } catch (Exception e) {
            String logMessage = "cannot read properties for "+msg+": "+e;
            NodeLoggers.MESSAGES.warning(logMessage);
            node.error(logMessage, e);
            return null;
        }
        return props;
    }

    /**
     * Only ReflectionNotFoundException is caught; it is logged with the key and raw value,
     * reported to the node, and then rethrown unchecked so init stops.
     */
    private Object instantiateProperty(PropertiesContext p, String key) {
        try {
            return p.instantiateFromKey(key);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            String logMessage = "error instantiating property: node="+node.getAddress()+"; key="+key+"; value="+p.getProperty(key)+"; "+e;
            NodeLoggers.MESSAGES.log(Level.WARNING, logMessage, e);
            node.error(logMessage, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
