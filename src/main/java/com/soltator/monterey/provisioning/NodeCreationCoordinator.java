/*
 * Accepts a NodeCreator and creates nodes through it. createAsync returns a handle at once and
 * works in the background, while createSync does the work on the caller's thread. Listeners are
 * notified once the host exists.
 */
package com.soltator.monterey.provisioning;

import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;

import java.util.List;

public interface NodeCreationCoordinator {

    void setCreator(NodeCreator creator);

    ResourceHandle createAsync(
            CloudProviderAccountAndLocationId accountAndLocationId, 
            String creationId, 
            PropertiesContext nodeProperties,
            List<NodeProvisioningListener> listeners);

    ResourceHandle createSync(ResourceHandle result, CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties, List<NodeProvisioningListener> listeners);
}
