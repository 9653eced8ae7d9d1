package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;

/*
 * A set of methods that a policy Actor needs.
 *
 * Please don't add any additional methods here - better talk about it with the team if you think you
 * really need them.
 */
public interface PolicyGenericActor <NodeInPool, ItemOnNode> {
    
    void waitForAllTransitionsComplete();

    /**
     * Takes a change in node count rather than a target total.
     */
    int requestMoreNodes(int delta);
    
    void releaseNode(NodeInPool node);
    void releaseNodes(NodeInPool... nodesToRelease);

    boolean isItemMoveable(ItemOnNode item);
    boolean isItemAllowedIn(ItemOnNode item, MontereyLocation loc);
    
    void moveOver(ItemOnNode item, NodeInPool oldNode, NodeInPool newNode);

    /**
     * Runs the transaction while holding the lock of the given scope on target. transactionName
     * identifies the run.
     */
    void runTransactionWithLockOnScope(String transactionName, Object target, LegacyDmn1NetworkInfo.MutexScope lockScope, Runnable transaction);

}
