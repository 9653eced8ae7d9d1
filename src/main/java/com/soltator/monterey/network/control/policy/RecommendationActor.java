package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmRecommendationActor;

/**
 * Interface for a policy to request ammends to the network (e.g. new nodes required), and
 * to shutdown nodes that are no longer needed.
 */
public interface RecommendationActor extends CdmRecommendationActor {

    /**
     * Lets callers act on each new node before it is initialised.
     */
    public interface AddingNodeCallback {
        /**
         * Callback invoked for a new node before it is initialised.
         */
        void onPreInitNode(NodeRecord record);
    }
        
    public interface TransitionIdCallback {
        /**
         * Passes the transition id back to client code before the transition takes place.
         */
        void onPreTransition(String transitionId);
    }

    /**
     * Interface to track new nodes being added and state transitions.
     */
    public interface WithCallback extends RecommendationActor {
        /**
         * Same return as the plain request methods, with the callback for each added node.
         */
        public int requestMediatorNodes(int numRequired, AddingNodeCallback callback);
        public int requestMRouterNodes(int numRequired, AddingNodeCallback callback);
        public int requestTProxyNodes(int numRequired, AddingNodeCallback callback);

        /**
         * The callback gets the transition id before the transition takes place.
         */
        public void moveSegment(String segment, NodeRecord from, NodeRecord to, TransitionIdCallback callback);
        public void changeTarget(NodeRecord mediatorNode, NodeRecord oldTarget, NodeRecord newTarget, TransitionIdCallback callback);
    }
    
    /**
     * Nodes the policy no longer needs are passed in one call.
     */
    public void releaseNodes(NodeRecord... nodes);
    
    public void waitForAllTransitionsComplete();

    /**
     * @return then number more mediator nodes requested
     */
    public int requestMediatorNodes(int numRequired);
    
    /**
     * Request a segment to go from one node to another
     */
    public void moveSegment(String segment, NodeRecord from, NodeRecord to);

    /**
     * @return then number more MRouter nodes requested
     */
    public int requestMRouterNodes(int numRequired);
    
    /**
     * @return then number more TProxy nodes requested
     */
    public int requestTProxyNodes(int numRequired);
    
    public void changeTarget(NodeRecord mediatorNode, NodeRecord oldTarget, NodeRecord newTarget);

}
