/*
 * Implements the recommendation actor with every action a no-op, so a policy can run without any
 * change being made to the network. Each request method returns the requested count unchanged, so
 * a caller is told it already has every node it asked for. The callback overloads never invoke
 * their callbacks.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;

/**
 * All actions are no-ops. Doesn't even check for in progress sync work
 * so means you can use it even at times when sync work is paused.
 */
public class NullRecommendationActor implements RecommendationActor.WithCallback {
    
    /**
     * Shared instance; the constructor is private, so this class makes the only instance created
     * here.
     */
    public static NullRecommendationActor INSTANCE = new NullRecommendationActor();

    private NullRecommendationActor() {
    }

    @Override
    public void waitForAllTransitionsComplete() {
    }

    /**
     * Returning idealCount reports the request as fully met, so callers see no shortfall to act
     * on.
     */
    @Override public int requestMediatorNodes(int idealCount) { return idealCount; }
    @Override public int requestMediatorNodes(int idealCount, RecommendationActor.AddingNodeCallback callback) { return idealCount; }

    @Override public int requestMRouterNodes(int idealCount) { return idealCount; }
    @Override public int requestMRouterNodes(int idealCount, RecommendationActor.AddingNodeCallback addingNodeCallbackForAdjustment) { return idealCount; }

    @Override public int requestTProxyNodes(int idealCount) { return idealCount; }
    @Override public int requestTProxyNodes(int idealCount, RecommendationActor.AddingNodeCallback addingNodeCallbackForAdjustment) { return idealCount; }

    /**
     * Release, move and retarget calls leave every node untouched.
     */
    @Override public void releaseNodes(NodeRecord... nodesToRelease) { }

    @Override public void moveSegment(String segmentName, NodeRecord oldM, NodeRecord newM) { }
    @Override public void changeTarget(NodeRecord source, NodeRecord oldTarget, NodeRecord newTarget) { }

    @Override
    public void moveSegment(String segmentName, NodeRecord oldM, NodeRecord newM, RecommendationActor.TransitionIdCallback callback) {
    }

    @Override
    public void changeTarget(NodeRecord source, NodeRecord oldTarget, NodeRecord newTarget, RecommendationActor.TransitionIdCallback callback) {
    }
}
