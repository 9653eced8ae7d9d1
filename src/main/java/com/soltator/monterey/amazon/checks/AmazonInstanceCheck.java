/*
 * Holds the EC2 client and the latest Instance snapshot for a Check. Subclasses read getInstance()
 * in poll and replace the snapshot through setInstance in refreshState. The end state is whichever
 * snapshot was stored last. A null client, instance or instance id is rejected with
 * NullPointerException when it is stored.
 */
package com.soltator.monterey.amazon.checks;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Instance;

/**
 * Base class for checks on the state of an Amazon instance; the end state is the most recently
 * refreshed instance.
 *
 */
public abstract class AmazonInstanceCheck implements Check<Instance>{

    private AmazonEC2 client;
    private Instance instance;
    /**
     * Kept in step with the instance by setInstance; subclasses use it to re-describe the
     * instance.
     */
    private String instanceId;

    public AmazonInstanceCheck(AmazonEC2 client, Instance instance) {
        setClient(client);
        setInstance(instance);
    }

    public AmazonEC2 getClient() {
        return client;
    }

    private void setClient(AmazonEC2 client) {
        if (client == null) {
            throw new NullPointerException();
        }
        this.client = client;
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * Replacing the instance also replaces the stored id, so a refreshed instance must carry a
     * non-null id.
     */
    public void setInstance(Instance instance) {
        if (instance == null) {
            throw new NullPointerException();
        }
        this.instance = instance;
        setInstanceId(instance.getInstanceId());
    }

    public String getInstanceId() {
        return instanceId;
    }

    private void setInstanceId(String instanceId) {
        if (instanceId == null) {
            throw new NullPointerException();
        }
        this.instanceId = instanceId;
    }

    @Override
    public Instance getEndState() {
        return getInstance();
    }
}
