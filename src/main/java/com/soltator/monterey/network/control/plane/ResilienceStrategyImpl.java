/*
 * Chooses replacement and backup nodes for failed or existing nodes, using a fixed expected
 * network topology and a replica count taken from the resilience config at construction. Every
 * single-node picker that takes a failed node or subject delegates to getNearest, which compares
 * the location of that node with each contender's and prefers the closest. The backup pickers keep
 * whichever current backups are still contenders and then top up from the contenders until the
 * replica count is reached. The change-set variants run that per master and report only masters
 * whose backup set would differ from the topology's current one.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategy;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategyFactory;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.exception.KnownRuntimeException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ResilienceStrategyImpl implements ResilienceStrategy {

    static class Factory implements ResilienceStrategyFactory {
        @Override
        public ResilienceStrategy newInstance(ExpectedNetworkTopology canonicalTopology, ResilienceConfig config) {
            return new ResilienceStrategyImpl(canonicalTopology, config);
        }
    }

    public static class ResilienceException extends KnownRuntimeException {
        private static final long serialVersionUID = -783722214286018740L;
        
        public ResilienceException(String message) {
            super(message);
        }
    }
    
    private final ExpectedNetworkTopology canonicalTopology;
    /**
     * Target size of a backup set: pickNodeBackupsFor stops adding contenders once reached, but
     * retained existing backups are never trimmed, so a set can end up larger.
     */
    private final int numReplicas;

    public ResilienceStrategyImpl(ExpectedNetworkTopology canonicalTopology, ResilienceConfig config) {
        this.canonicalTopology = canonicalTopology;
        this.numReplicas = config.numReplicas;
    }

    @Override
    public NodeId pickPromotableLpp(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }

    @Override
    public NodeId pickAlternativeLppHub(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }
    
    @Override
    public NodeId pickPromotableMediator(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }
    
    @Override
    public NodeId pickAlternativeMr(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }
    
    @Override
    public NodeId pickAlternativeTp(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }
    
    /**
     * The subject's node type plays no part in the choice; only location distance does.
     */
    @Override
    public NodeId pickAlternativeTarget(NodeId subject, Dmn1NodeType subjectType, Collection<NodeId> contenders) {
        return getNearest(subject, contenders);
    }

    @Override
    public NodeId pickPromotableMediator(String segment, Collection<NodeId> contenders) {
        return (contenders.isEmpty()) ? null : contenders.iterator().next();
    }

    @Override
    public Set<NodeId> pickLppBackupsFor(NodeId node, Collection<NodeId> contenders) {
        return pickNodeBackupsFor(node, contenders);
    }

    @Override
    public Map<NodeId, Set<NodeId>> pickLppBackupsChanges(Map<NodeId, Set<NodeId>> mastersAndContenders) {
        return pickNodeBackupsChanges(mastersAndContenders);
    }

    @Override
    public Map<NodeId, Set<NodeId>> pickMediatorBackupsChanges(Map<NodeId, Set<NodeId>> mastersAndContenders) {
        return pickNodeBackupsChanges(mastersAndContenders);
    }

    /**
     * Masters whose chosen backups equal their current ones are left out, so an empty result means
     * no backup changes; LinkedHashMap keeps the input's master order.
     */
    private Map<NodeId, Set<NodeId>> pickNodeBackupsChanges(Map<NodeId, Set<NodeId>> mastersAndContenders) {
        Map<NodeId, Set<NodeId>> result = new LinkedHashMap<NodeId, Set<NodeId>>();

        for (Map.Entry<NodeId, Set<NodeId>> entry : mastersAndContenders.entrySet()) {
            NodeId master = entry.getKey();
            Set<NodeId> contenders = entry.getValue();
            Set<NodeId> existingBackups = canonicalTopology.getBackupNodesFor(master);
            Set<NodeId> newBackups = pickNodeBackupsFor(master, contenders);
            // Set equality compares contents only, so the same backups in a different order count
            // as unchanged.
            if (!newBackups.equals(existingBackups)) {
                result.put(master, newBackups);
            }
        }
        
        return result;
    }
    
    /**
     * Example with numReplicas 2, current backups {A,B} and contenders [B,C,D]: retaining gives
     * {B}; B is re-added with no effect, C brings the size to 2, and the loop stops before D,
     * giving {B,C}.
     */
    private Set<NodeId> pickNodeBackupsFor(NodeId node, Collection<NodeId> contenders) {
        Set<NodeId> existingBackups = canonicalTopology.getBackupNodesFor(node);

        // LinkedHashSet keeps surviving current backups ahead of newly added contenders, so the
        // result's order is predictable.
        Set<NodeId> result = new LinkedHashSet<NodeId>(existingBackups);
        result.retainAll(contenders);
        for (NodeId contender : contenders) {
            if (result.size() >= numReplicas) break;
            result.add(contender);
        }
        return result;
    }
    
    /**
     * Ties keep the earliest contender because only a strictly smaller distance replaces it, and
     * an empty contender collection returns null.
     */
    private NodeId getNearest(NodeId node, Collection<NodeId> contenders) {
        MontereyActiveLocation location = canonicalTopology.getNodeSummary(node).getMontereyActiveLocation();
        int minDistance = Integer.MAX_VALUE;
        NodeId nearest = null;
        for (NodeId contender : contenders) {
            MontereyActiveLocation contenderLocation = canonicalTopology.getNodeSummary(contender).getMontereyActiveLocation();
            int distance = LocationUtils.distanceToLocation(location, contenderLocation);
            // A zero distance cannot be beaten, so the scan stops at the first contender found at
            // the same location.
            if (distance == 0) return contender;
            if (distance < minDistance) {
                minDistance = distance;
                nearest = contender;
            }
        }
        return nearest;
    }
}
