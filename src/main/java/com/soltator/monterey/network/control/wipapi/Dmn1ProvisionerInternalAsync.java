/*
 * Asynchronous node creation: each createNodesAt call asks for numNodes nodes at either an active
 * location or a cloud account/location id. A PropertiesContext is optional, and each call returns
 * a future of NodeIds that findFuture can look up again by TaskId.
 */
package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.Collection;

public interface Dmn1ProvisionerInternalAsync {
    DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext context);
    DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location);
    DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId location, PropertiesContext context);
    DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId location);
    DmnFuture<?> findFuture(TaskId taskId);
}
