/*
 * Holds the BasicNode that the localhost provisioner started, besides the creation id and location
 * passed to AbstractResourceHandle.
 */
package com.soltator.monterey.provisioning.simulator;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;

/**
 * Handle of a node that a LocalhostResourceProvisioner started in this JVM.
 */
public class LocalhostResourceHandle extends AbstractResourceHandle {

    /**
     * Volatile because it is set by the thread creating the node and may be read by others.
     */
    private volatile BasicNode node;

    public LocalhostResourceHandle(String creationId, MontereyLocation location) {
        super(creationId, location);
    }

    /**
     * The node, once started; null before.
     */
    public BasicNode getNode() {
        return node;
    }

    /**
     * Package-private, so only code in this package sets it, once the node has started.
     */
    void setNode(BasicNode node) {
        this.node = node;
    }
}
