/*
 * Wraps a RecommendationActor.WithCallback so that each node request, release, segment move and
 * route change is forwarded to it while the predicted activity model is told in advance what to
 * expect. Requests pass a callback that records an expected node addition, releases record
 * expected removals first, and moves and target changes record an expected transition under the id
 * the wrapped actor reports. The handover and switchover listener methods then mark those
 * transitions as begun, completed or abandoned. The constructor registers with the event
 * dispatcher, and only release() unregisters, so events keep arriving until it is called.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.stats.CdmPredictiveNodeGroupActivityModel;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.exception.WorkInProgressException;

import java.util.logging.Logger;

public class AdjustingRecommendationActor implements RecommendationActor, CdmControlClientAspects.SwitchoverListener,
        CdmControlClientAspects.HandoverListener {

    private static final Logger LOG = Loggers.getLogger(AdjustingRecommendationActor.class);

    /**
     * Package-private and reassigned by changeWorker, which never stores null.
     */
    RecommendationActor.WithCallback targetActor;
    private NodeGroupActivityModelSet activity;
    private final CdmControlClientAspects.CdmEventDispatcher eventDispatcher;

    /**
     * Registers itself to receive event notification about migrations and transitions.
     */
    public AdjustingRecommendationActor(RecommendationActor.WithCallback actor, NodeGroupActivityModelSet activity,
            CdmControlClientAspects.CdmEventDispatcher controlClient) {
        // Goes through changeWorker so that a null actor becomes NullRecommendationActor.INSTANCE
        // before any call can reach it.
        changeWorker(actor);

        this.activity = activity;
        this.eventDispatcher = controlClient;
        eventDispatcher.addHandoverListener(this);
        eventDispatcher.addSwitchoverListener(this);
    }

    @Override
    public void waitForAllTransitionsComplete() {
        targetActor.waitForAllTransitionsComplete();
    }

    public void release() {
        eventDispatcher.removeHandoverListener(this);
        eventDispatcher.removeSwitchoverListener(this);
    }

    public void changeWorker(RecommendationActor.WithCallback actor) {
        // Null maps to the shared NullRecommendationActor.INSTANCE, so the forwarding methods need
        // no null checks.
        if (actor == null)
            actor = NullRecommendationActor.INSTANCE;
        targetActor = actor;
    }

    @Override
    public int requestMediatorNodes(int idealCount) {
        // Returns whatever the wrapped actor returns; the fresh callback is bound to the mediator
        // type, so each node it announces is modelled as a mediator.
        return targetActor.requestMediatorNodes(idealCount, new AddingNodeCallbackForAdjustment(Dmn1NodeTypes.MEDIATOR));
    }

    @Override
    public int requestMRouterNodes(int idealCount) {
        return targetActor.requestMRouterNodes(idealCount, new AddingNodeCallbackForAdjustment(Dmn1NodeTypes.M_ROUTER));
    }

    @Override
    public int requestTProxyNodes(int idealCount) {
        return targetActor.requestTProxyNodes(idealCount, new AddingNodeCallbackForAdjustment(Dmn1NodeTypes.T_PROXY));
    }

    /**
     * An inner rather than static class so it can reach the enclosing activity model; each request
     * gets one instance, fixed to the node type that request asked for.
     */
    protected class AddingNodeCallbackForAdjustment implements AddingNodeCallback {

        private NodeType targetStatus;

        public AddingNodeCallbackForAdjustment(NodeType targetStatus) {
            this.targetStatus = targetStatus;
        }

        @Override
        public void onPreInitNode(NodeRecord record) {

            // The type is set on a new record built from the incoming one, so the record passed in
            // keeps its own type while the model sees the target type.
            NodeRecord forgedCopy = new NodeRecord((record));
            forgedCopy.setNodeType(targetStatus);

            ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                    .adjustForExpectedAddition(forgedCopy);
        }

    }

    @Override
    public void releaseNodes(NodeRecord... nodesToRelease) {

        // All removals are recorded before the wrapped actor is called, so the prediction already
        // excludes these nodes when the release starts; an empty array records nothing and still
        // forwards. Like every adjustment here, this casts the predicted model to
        // CdmPredictiveNodeGroupActivityModel, so any other model type fails with
        // ClassCastException.
        for (NodeRecord nodeLeaving : nodesToRelease)
            ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                    .adjustForExpectedRemoval(nodeLeaving);

        targetActor.releaseNodes(nodesToRelease);
    }

    @Override
    public void moveSegment(final String segmentName, final NodeRecord oldM, final NodeRecord newM) {

        // The transition id exists only once the wrapped actor calls onPreTransition, so the
        // expected segment move is recorded there under that id; the parameters are final because
        // the anonymous class captures them.
        targetActor.moveSegment(segmentName, oldM, newM, new TransitionIdCallback() {
            @Override
            public void onPreTransition(String id) {
                ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                        .adjustForSegmentTransitionExpected(segmentName, oldM.getAddress(), newM.getAddress(), id);
            }
        });
    }

    @Override
    public void changeTarget(final NodeRecord source, final NodeRecord oldTarget, final NodeRecord newTarget) {

        // Follows the same pattern as moveSegment, recording an expected route change for source
        // from oldTarget to newTarget under the reported id.
        targetActor.changeTarget(source, oldTarget, newTarget, new TransitionIdCallback() {
            @Override
            public void onPreTransition(String id) {
                ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                        .adjustForRouteTransitionExpected(source.getAddress(), oldTarget.getAddress(),
                                newTarget.getAddress(), id);
            }
        });
    }

    /**
     * Marks the segment transition as begun in the model, keyed by migrationId, so the later
     * completion or failure for the same id can find it.
     */
    @Override
    public void onHandoverStart(String migrationId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                .adjustForSegmentTransitionBegin(segmentName, oldMediator, newMediator, migrationId);
    }

    @Override
    public void onSwitchoverStart(String switchoverId, NodeId subject, NodeId oldRouter, NodeId newRouter) {
        ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                .adjustForRouteTransitionBegin(subject, oldRouter, newRouter, switchoverId);
    }

    @Override
    public void onHandoverComplete(String migrationId) {
        ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                .adjustForSegmentTransitionCompleted(migrationId);
    }

    @Override
    public void onHandoverFailure(String migrationId, String reason) {
        // Failure removes the transition from the model through abandonTransition, the same call
        // that switchover failures use.
        LOG.warning("Transition failed " + migrationId);
        ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                .abandonTransition(migrationId);
    }

    @Override
    public void onSwitchoverComplete(String switchoverId) {
        ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                .adjustForRouteTransitionCompleted(switchoverId);
    }

    @Override
    public void onSwitchoverFailure(String switchoverId, String reason) {
        LOG.fine("adjustment for transition " + switchoverId + " being aborted, as transition failed due to " + reason);
        ((CdmPredictiveNodeGroupActivityModel) activity.getGroupBehaviourPredicted()).getGlobalModelSet()
                .abandonTransition(switchoverId);
    }

    @Override
    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted,
            NodeId oldRouter, NodeId newRouter) {

        // FIXME Events firing if transitions are superseded
        new WorkInProgressException();
    }

    @Override
    public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName,
            NodeId oldMediator, NodeId newMediator) {

        // FIXME Events firing if transitions are superseded
        new WorkInProgressException();

    }

}
