/*
 * Forwards each call to a set of child policy runners, so the group can be driven as one runner.
 * Children sit in a ConcurrentLinkedQueue, whose weakly consistent iterators let add run during a
 * forwarding loop without a ConcurrentModificationException. Disposal sets the queue reference to
 * null, and isDisposed reads that null as the disposed flag.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.node.api.NodeId;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** 
 * Groups several policy runners into a single group
 */
public class AggregatePolicyRunner extends AbstractPolicyRunner {

    private final String name;

    public AggregatePolicyRunner(String name) {
        this.name = name;
    }

    /**
     * Not final because dispose sets it to null. getChildren hands out this live queue rather than
     * a copy, so changes made through it reach the group.
     */
    private Queue<PolicyRunner.PolicyRunnerQueueable> children = new ConcurrentLinkedQueue<PolicyRunner.PolicyRunnerQueueable>();

    public void add(PolicyRunner.PolicyRunnerQueueable child) {
        children.add(child);
    }

    public Queue<PolicyRunner.PolicyRunnerQueueable> getChildren() {
        return children;
    }

    @Override
    public void queueUpdate(NodeId consumer) {
        for (PolicyRunner.PolicyRunnerQueueable child : children) {
            child.queueUpdate(consumer);
        }
    }

    @Override
    public void queueUpdateAllNodes() {
        for (PolicyRunner.PolicyRunnerQueueable child : children) {
            child.queueUpdateAllNodes();
        }
    }

    @Override
    public void queueUpdatePoolOnly() {
        for (PolicyRunner.PolicyRunnerQueueable child : children) {
            child.queueUpdatePoolOnly();
        }
    }

    @Override
    public boolean isDisposed() {
        return children == null;
    }

    @Override
    public void dispose() {
        if (isDisposed())
            return;
        // The field is cleared before the children are disposed, so isDisposed already reports
        // true while they shut down and a repeated or re-entrant dispose returns at the check
        // above. Children that are already disposed are skipped.
        Queue<PolicyRunner.PolicyRunnerQueueable> oldChildren = children;
        children = null;
        for (PolicyRunner child : oldChildren) {
            if (child.isDisposed() == false) {
                child.dispose();
            }
        }
        oldChildren.clear();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void start() {
        for (PolicyRunner child : children) {
            // Each child takes whatever suspended state the group holds at this moment before it
            // starts.
            child.setSuspended(isSuspended());
            child.start();
        }
    }

    @Override
    public void updateConfiguration() {
        for (PolicyRunner child : children) {
            child.updateConfiguration();
        }
    }

    @Override
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
        for (PolicyRunner child : children) {
            child.updateConfiguration(config);
        }
    }

    @Override
    public void setSuspended(boolean suspended) {
        for (PolicyRunner child : children) {
            child.setSuspended(suspended);
        }
        // Children are updated first, and the group then records the state through the superclass,
        // which is where start later reads it back through isSuspended.
        super.setSuspended(suspended);
    }
}
