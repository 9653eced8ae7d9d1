/*
 * Refuses all node provisioning while no application is deployed. Each createNodesAt overload
 * throws IllegalStateException with the message "No application deployed" and returns no future,
 * whether it is given an active location or a cloud account and location, with or without
 * properties. findFuture returns null, since no provisioning task is ever started.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.Collection;

public class NoAppProvisionerAsync implements Dmn1ProvisionerInternalAsync {
    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext props) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId, PropertiesContext props) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<?> findFuture(TaskId id) {
        // Null is the only answer, so callers looking up a task id must handle it.
        return null;
    }
}
