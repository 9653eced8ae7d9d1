/*
 * Declares the callbacks through which the resilience layer reports recovery results and losses:
 * segment location constraints broken or unsatisfiable, failed nodes replaced, too few backups,
 * and segment or node state lost. Every method is void, so listeners only receive notices.
 */
package com.soltator.monterey.network.control.resilience.api;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.plane.TransitionDescriptors;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;

public interface DisasterListener {
    public void onSegmentLocationConstraintViolation(SegmentSummary summary, String msg);

    public void onSegmentLocationConstraintUnsatisfiable(SegmentSummary summary, String msg);

    public void onLppRecovered(NodeId failedLpp, NodeId newLpp);

    /**
     * A single failed mediator maps to a String-keyed set of replacement NodeIds, so it can be
     * replaced by several nodes.
     */
    public void onMediatorRecovered(NodeId oldMediator, Map<String, NodeId> newMediators);

    // loss scenarios
    public void onRecoveredFromNodeFailed(NodeId nodeId, Dmn1NodeType dmn1NodeType);

    /**
     * Both the desired and the actual counts are passed, for example desired 3 and actual 1.
     */
    public void onInsufficientLppResilience(NodeId nodeId, int desiredLppCount, int actualLppCount);

    public void onInsufficientMediatorResilience(NodeId nodeId, int desiredMediatorCount, int actualMediatorCount);

    public void onSegmentsStatePartiallyLost(Collection<String> segmentNames);

    public void onSegmentsStateLost(Collection<String> segmentNames);

    public void onLppStateLost(NodeId nodeId);

    public void onUnrecoverableNodeDown(NodeId nodeId, Dmn1NodeType dmn1NodeType, Throwable t);

    public void onUnrecoverableTransition(TransitionDescriptors.TransitionDescriptor transitionId, Throwable t);
}
