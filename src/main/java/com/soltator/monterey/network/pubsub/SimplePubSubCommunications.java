package com.soltator.monterey.network.pubsub;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodePubSubCommunications;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.JarUrlUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

/**
 * Wraps the "real" comms, tracking subscriptions so they can be cleaned up if the associated
 * node (LPP/router/server) goes away.
 */
public class SimplePubSubCommunications {

    private static final Logger LOG = Loggers.getLogger(SimplePubSubCommunications.class);

    private final NodePubSubCommunications comms;

    private final Set<NodeId> upstreamRouters = new LinkedHashSet<NodeId>();

    private NodeId defaultDownstreamRouter; // Assume set once and read-only after that
    
    private final Map<String, Set<NodeId>> subscriptions = new ConcurrentHashMap<String, Set<NodeId>>();

    public SimplePubSubCommunications(NodePubSubCommunications comms) {
        this.comms = comms;
    }

    /**
     * @param router The downstream router that {@link #publish(String, Message)} publishes to
     */
    void setDefaultDownstreamRouter(NodeId router) {
        defaultDownstreamRouter = router;
    }

    public Collection<NodeId> getUpstreamRouters() {
        // Returns a snapshot copy, so later add/remove calls do not change what the caller holds.
        return Collections.unmodifiableSet(new LinkedHashSet<NodeId>(upstreamRouters));
    }
    
    void removeUpstreamRouters(NodeId... routers) {
        removeUpstreamRouters(Arrays.asList(routers));
    }

    void removeUpstreamRouters(Collection<NodeId> routers) {
        // Changing the upstream set leaves existing subscriptions untouched. Only later
        // addSubscriptions calls use the new set.
        upstreamRouters.removeAll(routers);
    }

    void addUpstreamRouters(NodeId... routers) {
        addUpstreamRouters(Arrays.asList(routers));
    }

    void addUpstreamRouters(Collection<NodeId> routers) {
        upstreamRouters.addAll(routers);
    }

    /**
     * Subscribe.
     * <p>
     * Registers us as interested in hearing messages published for the given topics via all upstream routers.
     * 
     * @param topics The topic patterns to subscribe to.
     */
    void addSubscriptions(String... topics) {
        addSubscriptions(Arrays.asList(topics));
    }

    /**
     * Subscribe.
     * <p>
     * Registers us as interested in hearing messages published for the given topics via all upstream routers.
     * 
     * @param topics The topic patterns to subscribe to.
     */
    void addSubscriptions(Collection<String> topics) {
        for (String topic : topics) {
            // Each topic is recorded locally before registering with comms, so close() can
            // deregister it later. Repeat subscriptions collapse into the per-topic set.
            getSubscriptionsForTopic(topic).addAll(upstreamRouters);
        }
        comms.addSubscriptions(topics, upstreamRouters);
    }

    /**
     * Unsubscribe.
     * <p>
     * De-registers interest in hearing messages published for that topic/pattern via the given router(s).
     * 
     */
    void removeSubscriptions(String topic, NodeId router) {
        removeSubscriptions(Collections.singleton(topic), Collections.singleton(router));
    }
    
    void removeSubscriptions(Collection<String> topics, Collection<NodeId> routers) {
        for (String topic : topics) {
            // The topic key stays in the map even when its router set becomes empty.
            getSubscriptionsForTopic(topic).removeAll(routers);
        }
        comms.removeSubscriptions(topics, routers);
    }

    /**
     * Publishes via each of the given routers.
     */
    public void publish(String topic, Collection<NodeId> routers, Message msg) {
        for (NodeId router : routers) {
            publish(topic, router, msg);
        }
    }

    /**
     * Publishes via the default downstream router.
     */
    public void publish(String topic, Message msg) {
        // Until setDefaultDownstreamRouter is called, this passes a null router.
        publish(topic, defaultDownstreamRouter, msg);
    }

    /**
     * Publishes via each upstream router.
     */
    public void publishUpstream(String topic, Message msg) {
        for (NodeId router: upstreamRouters) {
    		publish(topic, router, msg);
        }
    }

    /**
     * Publishes the given message on the given topic via the given router, recording that router in the
     * message's "mediation.routed.by" envelope property.
     */
    void publish(String topic, NodeId router, Message msg) {
        // Each call appends another value rather than replacing it. When the same Message goes via
        // several routers (publishUpstream, or the collection overload), every router after the
        // first logs this warning, and the envelope lists all routers.
        if (msg.getEnvelope().contains("mediation.routed.by")) {
            LOG.warning("Message already has "
                    + "mediation.routed.by"
                    + " property when publishing (adding anyway): topic=" + topic + "; router=" + router
                    + "; property=" + msg.getEnvelope().getAll("mediation.routed.by"));
        }
        msg.getEnvelope().add("mediation.routed.by",
                JarUrlUtils.toStringUsingDefaultClassloadingContext(router));
        comms.publish(topic, router, msg);
    }

    /**
     * Removes all subscriptions made through this object from the underlying comms.
     */
    public void close() {
        // This uses the routers recorded per topic, not the current upstream set, so routers
        // removed since subscribing are still deregistered.
        for (Map.Entry<String, Set<NodeId>> entry : subscriptions.entrySet()) {
            comms.removeSubscriptions(Collections.singleton(entry.getKey()), entry.getValue());
        }
    }

    private Set<NodeId> getSubscriptionsForTopic(String topic) {
        // The lock makes get-then-put atomic, so two callers cannot each create a set for the same
        // topic and lose one set's routers. Copy-on-write sets let close() iterate while others
        // modify.
        synchronized (subscriptions) {
            Set<NodeId> result = subscriptions.get(topic);
            if (result == null) {
                result = new CopyOnWriteArraySet<NodeId>();
                subscriptions.put(topic, result);
            }
            return result;
        }
    }

}
