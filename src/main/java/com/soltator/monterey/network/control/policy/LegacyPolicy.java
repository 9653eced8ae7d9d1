package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

/**
 * A control-plane policy with a start, suspend and dispose lifecycle. It is driven through
 * checkAndApplyOn, which implementations may or may not narrow to the given nodes.
 */
public interface LegacyPolicy {

    /**
     * Checks this policy on the given set of nodes (this policy may choose to ignore this).
     * If this policy has parameters which determine which nodes are considered, it should
     * apply the <em>intersection</em> of its rules with the dirtyNodes superset here.
     * 
     * @param dirtyNodes The set of nodes that are to be checked by this policy (the policy
     * may choose to ignore this, or it may filter so as to give an intersection)
     */
    public void checkAndApplyOn(Collection<NodeId> dirtyNodes);
    
    /**
     * Supplies the item data this policy reads and the actions it can invoke.
     */
    public LegacyPolicySourceAndActor<?> getDataProvider();

    public String getName();

    public void updateConfiguration();
    
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config);

    /**
     * Start this policy, so that it becomes active.
     */
    public void start();
    
    /**
     * Suspends the running of this policy, until further notice.
     * Should not be called after dispose(), nor before start()
     */
    public void suspend();
    
    /** 
     * Ceases to use all resources associated with this policy
     * (e.g. to close threads or memory, which may subsequently need restored)
     */
    public void dispose();
}
