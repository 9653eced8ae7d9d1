/*
 * Provides provisioning and management-node callbacks where no cloud machines exist. All four
 * createNodesAt overloads throw IllegalStateException with the message "No cloud-environment
 * deployed", while release and the node lifecycle callbacks are ignored. Because one object
 * implements both interfaces, it can be handed to code that expects either a provisioner or a
 * management-node provisioner. No state is kept, so calls in any order behave the same.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.Collection;

/**
 * Provisioner for environments where there are no cloud machines to be allocated.
 */
class NoCloudProvisionerAsync implements Dmn1ProvisionerInternalAsync, ManagementNodeProvisioner {

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location) {
        throw new IllegalStateException("No cloud-environment deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext props) {
        throw new IllegalStateException("No cloud-environment deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId, PropertiesContext props) {
        throw new IllegalStateException("No cloud-environment deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No cloud-environment deployed");
    }

    @Override
    public DmnFuture<?> findFuture(TaskId id) {
        // Nothing is ever provisioned, so no task id maps to a future and null is returned.
        return null;
    }
    
    @Override
    public void release() {
        // nothing to release
    }

    /**
     * The node down, added and removed notifications are accepted and dropped, since nothing is
     * tracked that they could change.
     */
    @Override
    public void onNodeDown(NodeId node) {
        // do nothing
    }

    @Override
    public void onNodeAdded(NodeSummary nodeSummary) {
        // do nothing
    }

    @Override
    public void onNodeRemoved(NodeId nodeId) {
        // do nothing
    }
}
