/*
 * Keeps an in-memory picture of the network topology: the nodes registered under each node type,
 * the router each routable node sends to, each router's set of inputs, the node hosting each
 * topic, and a roll-out instance id per node. Every table is a concurrent map, so getters read
 * without locking, and only the lazy creation of a per-type node set synchronizes. The routing
 * mutators keep actorToRouterMap and routerInputsMap mirror images of each other. For that,
 * noteNewRouter must register a router before setTargetRouter points any node at it, and a
 * router's inputs should be removed before removeRouterInfo is called on the router itself.
 * Breaches of these rules are reported through assertions and topology log messages rather than
 * exceptions.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;

public class BasicNetworkInfo implements CdmNetworkInfo {

    /**
     * Per-type node sets; getLiveNodesOfType creates them lazily as CopyOnWriteArraySets, so
     * holders of a live set can iterate it while other threads add to it.
     */
    protected Map<NodeType, Collection<NodeId>> addressesOfType = new ConcurrentHashMap<NodeType, Collection<NodeId>>();

    /** Map from routable-nodes to their target router */
    protected Map<NodeId, NodeId> actorToRouterMap = new ConcurrentHashMap<NodeId, NodeId>();

    /** Map from router-nodes, to the set of routable nodes that that router knows about */
    protected Map<NodeId, Set<NodeId>> routerInputsMap = new ConcurrentHashMap<NodeId, Set<NodeId>>();

    /** Map from topics to nodes where those topics are deployed */
    protected Map<String, NodeId> actorForTopicMap = new ConcurrentHashMap<String, NodeId>();

    @Override
    public Collection<NodeId> getAllNodes() {
        // Copies every per-type set into a fresh list, so the result is a snapshot, and a node
        // registered under two types appears twice.
        Collection<NodeId> result = new ArrayList<NodeId>();
        for (Collection<NodeId> nodes : addressesOfType.values()) {
            result.addAll(nodes);
        }
        return Collections.unmodifiableCollection(result);
    }

    @Override
    public Collection<NodeId> getNodesOfType(NodeType type) {
        // Read-only wrapper over the live set, so later registrations show through the view but
        // callers cannot modify it.
        return Collections.unmodifiableCollection(getLiveNodesOfType(type));
    }

    @Override
    public List<NodeId> getNodesOfTypeInOrder(NodeType type) {
        // Mutable snapshot copy; CopyOnWriteArraySet iterates in insertion order, so the list
        // follows registration order.
        return new ArrayList<NodeId>(getLiveNodesOfType(type));
    }
    
    /**
     * Returns the live, modifiable set for the type, creating and registering an empty one on
     * first use, so the result is never null and writes to it change this record.
     */
    public Collection<NodeId> getLiveNodesOfType(NodeType type) {
        Collection<NodeId> nodes = addressesOfType.get(type);
        if (nodes == null) {
            // Double-checked creation: the second lookup under the lock makes two threads asking
            // for a new type at once share one set, instead of one thread's set overwriting the
            // other's.
            synchronized (addressesOfType) {
                nodes = addressesOfType.get(type);
                if (nodes == null) {
                    nodes = new CopyOnWriteArraySet<NodeId>();
                    addressesOfType.put(type, nodes);
                }
            }
        }
        return nodes;
    }
    
    @Override
    public Set<NodeId> getInputsToRouter(NodeId routerNodeId) {
        Set<NodeId> result = routerInputsMap.get(routerNodeId);
        // Null means the node was never registered through noteNewRouter or has been removed,
        // which is different from a router that has an empty input set.
        if (result == null) return null;
        else return Collections.unmodifiableSet(result);
    }
    
    @Override
    public NodeId getTargetRouter(NodeId actorNodeId) {
        // Guarded because ConcurrentHashMap.get throws NullPointerException on a null key.
        if (actorNodeId == null)
            return null;
        return actorToRouterMap.get(actorNodeId);
    }

    @Override
    public NodeId getNodeForTopic(String topic) {
        return actorForTopicMap.get(topic);
    }

    @Override
    public Set<String> getTopics() {
        // Read-only view of the live key set, so topics added or cleared later show through it.
        return Collections.unmodifiableSet(actorForTopicMap.keySet());
    }

    @Override
    public Collection<String> getTopicsAtNode(NodeId node) {
        // Linear scan over every topic entry; the result is a fresh modifiable set, empty when the
        // node hosts no topic.
        Set<String> result = new LinkedHashSet<String>();
        for (Map.Entry<String,NodeId> topicAndNode : actorForTopicMap.entrySet()) {
            if (topicAndNode.getValue().equals(node)) {
                result.add(topicAndNode.getKey());
            }
        }
        return result;
    }

    /**
     * Points actorNode at routerNode and returns the previous router, or null if there was none.
     * The node joins the new router's inputs and leaves the old router's inputs. If routerNode was
     * never registered by noteNewRouter, its input set is left untouched but the forward mapping
     * is still recorded. Pointing a node at the router it already has trips the added assertion,
     * because the input set already contains it.
     */
    public @Nullable NodeId setTargetRouter(@NonNull NodeId actorNode, @NonNull NodeId routerNode) { 
        Set<NodeId> inputs = routerInputsMap.get(routerNode);
        if (inputs != null) {
            boolean added = inputs.add(actorNode);
            if (NodeLoggers.TOPOLOGY.isLoggable(Level.FINER)) {
                NodeLoggers.TOPOLOGY.finer("TOPOLOGY adding "+actorNode+" as input to "+routerNode+" (now have "+inputs.size()+" inputs)");
            }
            assert added;
        } else {
            NodeLoggers.TOPOLOGY.severe("TOPOLOGY tried adding "+actorNode+" as input to "+routerNode+", but it is not known as a router");
            assert false : "Target "+routerNode+" not know as router, when attempting to add input "+actorNode;
        }
        
        // The previous target returned by put decides which router's input set must lose the node.
        NodeId old = actorToRouterMap.put(actorNode, routerNode);
        // Setting the same router again leaves the old router's inputs alone.
        if (old != null && !old.equals(routerNode)) {
            Set<NodeId> inputsToOld = routerInputsMap.get(old);
            if (inputsToOld != null) {
                boolean removed = inputsToOld.remove(actorNode);
                if (NodeLoggers.TOPOLOGY.isLoggable(Level.FINER)) {
                    NodeLoggers.TOPOLOGY.finer("TOPOLOGY removing "+actorNode+" as input to "+old+" (now have "+inputsToOld.size()+" there)");
                }
                assert removed;
            } else {
                NodeLoggers.TOPOLOGY.warning("TOPOLOGY adding "+actorNode+" as input to "+routerNode+", but it was not known as a router at old recorded target "+old);
                assert false;
            }
        }
        return old;
    }
    
    /**
     * Unlinks a node from the router it targets, then deletes its own input set if it is a router;
     * a node can be both. Removing a router that still has inputs would leave those inputs'
     * forward entries pointing at it, which the assertion flags.
     */
    public void removeRouterInfo(NodeId node) {
        // Remove node as input to its router
        NodeId routerForRemovedNode = actorToRouterMap.remove(node);
        if (routerForRemovedNode != null) {
            Set<NodeId> inputsToRouterForRemovedNode = routerInputsMap.get(routerForRemovedNode);
            if (inputsToRouterForRemovedNode != null) {
                boolean removed = inputsToRouterForRemovedNode.remove(node);
                if (NodeLoggers.TOPOLOGY.isLoggable(Level.FINER)) {
                    NodeLoggers.TOPOLOGY.finer("TOPOLOGY removing route info for "+node+" at router "+routerForRemovedNode+" (now have "+inputsToRouterForRemovedNode.size()+" there)");
                }
                assert removed;
            } else {
                // the router's inputs should not already have been removed while it still has this input
                assert false;
            }
        }

        Set<NodeId> inputs = routerInputsMap.remove(node);
        if (inputs == null) {
            assert routerForRemovedNode != null : "node "+node+" removed but was neither a router nor a routee";
        } else {
            if (NodeLoggers.TOPOLOGY.isLoggable(Level.FINER)) {
                NodeLoggers.TOPOLOGY.finer("TOPOLOGY removing route info for router "+node+" (inputs were "+inputs+")");
            }
            assert inputs.isEmpty() : "reverting router node "+node+" which still has inputs: "+inputs;
        }
    }

    public void noteNewRouter(NodeId newRouter) {
        if (NodeLoggers.TOPOLOGY.isLoggable(Level.FINER)) {
            NodeLoggers.TOPOLOGY.finer("TOPOLOGY adding router node "+newRouter);
        }
        
        // Set backed by a concurrent map, so setTargetRouter and removeRouterInfo can change a
        // router's inputs while another thread iterates the view from getInputsToRouter.
        Set<NodeId> newSetFromMap = Collections.newSetFromMap(new ConcurrentHashMap<NodeId, Boolean>());
        // Registering a known router again replaces its input set with an empty one and loses its
        // inputs; the assertion flags that case.
        Set<NodeId> oldInfo = routerInputsMap.put(newRouter, newSetFromMap);
        assert oldInfo == null;
    }
    
    /**
     * previousNode is where the caller believes the topic was, null for a new topic; only the
     * assertion checks it, and the map is overwritten either way.
     */
    public void setTopicAtNode(String topic, NodeId node, NodeId previousNode) {
        NodeId oldNode = actorForTopicMap.put(topic, node);
        assert (oldNode != null) ? oldNode.equals(previousNode) : previousNode == null : "moving topic from "+previousNode+" to "+node+"; but it was previously at "+oldNode;
    }

    public void clearTopic(String topic) { 
        actorForTopicMap.remove(topic); 
    }

    public void clearTopics() {
        actorForTopicMap.clear();
    }
    
    /**
     * Roll-out instance id per node; assign and clear are expected to alternate for a node, which
     * their assertions check.
     */
    protected Map<NodeId, String> rollOutInstanceIdMap = new ConcurrentHashMap<NodeId, String>();

    @Override
    public String getRollOutInstanceId(NodeId node) {
        return rollOutInstanceIdMap.get(node);
    }

    public String clearRollOutInstanceId(NodeId node) {
        String old = rollOutInstanceIdMap.remove(node);
        assert old != null;
        return old;
    }

    /**
     * Returns null whenever the assertion holds, since the node must have no id before one is
     * assigned; if it already has an id, that id is replaced.
     */
    public String assignRollOutInstanceId(NodeId node, String uid) {
        String old = rollOutInstanceIdMap.put(node, uid);
        assert old == null;
        return old;
    }
}
