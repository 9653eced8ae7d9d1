/*
 * Wraps a RecommendationActor so that every recommendation except waiting for transitions is
 * logged at FINE on the policy-recommendations logger. Each call is then passed to the wrapped
 * actor unchanged, and any return value is handed back.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.network.basic.DmnLoggers;

import java.util.Arrays;
import java.util.logging.Logger;

public class LoggingRecommendationActor implements RecommendationActor {

    private static final Logger LOG = DmnLoggers.POLICY_RECOMMENDATIONS;
    
    final RecommendationActor targetActor;
    
    /**
     * A null target is replaced by NullRecommendationActor.INSTANCE, so callers can wrap an absent
     * actor and still get the logging.
     */
    public LoggingRecommendationActor(RecommendationActor target) {
        if (target == null) target = NullRecommendationActor.INSTANCE;
        this.targetActor = target;
    }

    @Override
    public void waitForAllTransitionsComplete() {
        targetActor.waitForAllTransitionsComplete();
    }

    @Override
    public int requestMediatorNodes(int idealCount) {
        // Logged before delegating, so the recommendation appears in the log even if the target
        // throws.
        LOG.fine("recommended to increase set of M nodes to "+idealCount);
        return targetActor.requestMediatorNodes(idealCount);
    }

    @Override
    public int requestMRouterNodes(int idealCount) {
        LOG.fine("recommended to increase set of MR nodes to "+idealCount);
        return targetActor.requestMRouterNodes(idealCount);
    }

    @Override
    public int requestTProxyNodes(int idealCount) {
        LOG.fine("recommended to increase set of TP nodes to "+idealCount);
        return targetActor.requestTProxyNodes(idealCount);
    }

    @Override
    public void releaseNodes(NodeRecord... nodesToRelease) {
        LOG.fine("recommended to release nodes "+Arrays.toString(nodesToRelease));
        targetActor.releaseNodes(nodesToRelease);
    }
    
    @Override
    public void moveSegment(String segmentName, NodeRecord oldM, NodeRecord newM) {
        LOG.fine("recommended to move segment "+segmentName+" from "+oldM+" to "+newM);
        targetActor.moveSegment(segmentName, oldM, newM);
    }

    @Override
    public void changeTarget(NodeRecord source, NodeRecord oldTarget, NodeRecord newTarget) {
        LOG.fine("recommended to change target of "+source+" from "+oldTarget+" to "+newTarget);
        targetActor.changeTarget(source, oldTarget, newTarget);
    }
}
