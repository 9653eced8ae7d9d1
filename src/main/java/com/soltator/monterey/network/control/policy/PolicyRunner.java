/*
 * Declares the lifecycle that the policy manager drives for a running policy. It also declares a
 * variant fed by node, load, handover and switchover events, which turns each event into a queued
 * update.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.node.api.NodeId;

/**
 * Runs one policy (or a group of them) for the policy manager: starts it, suspends and resumes
 * it, passes on configuration changes, and disposes of it.
 */
public interface PolicyRunner {

    /**
     * Begins the policy's work; suspension is controlled separately through setSuspended.
     */
    void start();

    /**
     * Stops the policy for good and frees what it holds; further calls do nothing.
     */
    void dispose();

    /**
     * True once dispose has been called.
     */
    boolean isDisposed();

    /**
     * The name under which the manager knows the policy.
     */
    String getName();

    /**
     * Asks the policy to re-read its current configuration.
     */
    void updateConfiguration();

    /**
     * Gives the policy a new configuration, of the same kind as the one it was created with.
     */
    void updateConfiguration(DmnPolicyManager.PolicyConfiguration config);

    /**
     * A suspended policy takes no action until resumed.
     */
    void setSuspended(boolean suspended);

    /**
     * True between setSuspended(true) and setSuspended(false).
     */
    boolean isSuspended();

    /**
     * A short text for display, such as "active" or "suspended".
     */
    String getStatus();

    /**
     * A runner driven by control-plane events: each event queues an update, which the runner
     * applies on its own thread.
     */
    public interface PolicyRunnerQueueable extends PolicyRunner, CdmControlClientAspects.NodeLifecycleListener,
            CdmControlClientAspects.NodeLoadListener, CdmControlClientAspects.HandoverListener, CdmControlClientAspects.SwitchoverListener {

        /**
         * Queues an update of the pool as a whole, with no specific node.
         */
        void queueUpdatePoolOnly();

        /**
         * Queues an update for the given node.
         */
        void queueUpdate(NodeId source);

        /**
         * Queues an update of all the nodes in the pool.
         */
        void queueUpdateAllNodes();
    }
}
