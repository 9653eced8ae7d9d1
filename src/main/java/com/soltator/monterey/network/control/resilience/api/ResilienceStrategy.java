package com.soltator.monterey.network.control.resilience.api;

import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Chooses backup and replacement nodes. Every pick method is given the candidate collection it
 * chooses from.
 */
public interface ResilienceStrategy {

    /**
     * Chooses the backup set for one lpp from the given mrs.
     */
    Set<NodeId> pickLppBackupsFor(NodeId lpp, Collection<NodeId> mrs);

    /**
     * Injects backup assignments.
     */
    Map<NodeId, Set<NodeId>> pickMediatorBackupsChanges(Map<NodeId, Set<NodeId>> mediatorAssignments);

    /**
     * Injects backup assignments.
     * 
     * @return map: MR -> LPPs
     */
    Map<NodeId, Set<NodeId>> pickLppBackupsChanges(Map<NodeId, Set<NodeId>> mediatorAssignments);

    /**
     * Picks a promotable mediator to replace the given failed mediator.
     */
    NodeId pickPromotableMediator(NodeId failedMediator, Collection<NodeId> candidates);
    
    /**
     * Picks a promotable mediator for the given segment.
     */
    NodeId pickPromotableMediator(String segmentName, Collection<NodeId> candidates);

    NodeId pickPromotableLpp(NodeId failedNode, Collection<NodeId> candidates);

    NodeId pickAlternativeMr(NodeId failedNode, Collection<NodeId> candidates);

    NodeId pickAlternativeTp(NodeId failedNode, Collection<NodeId> candidates);

    NodeId pickAlternativeLppHub(NodeId failedNode, Collection<NodeId> candidates);

    /**
     * Generic form of the pickAlternative methods; the caller supplies the node type.
     */
    NodeId pickAlternativeTarget(NodeId failedNode, Dmn1NodeType nodeType, Collection<NodeId> candidates);

}
