package com.soltator.monterey.provisioning;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.Collection;

/**
 * Provisions nodes at cloud locations and keeps track of the active locations it serves.
 */
public interface ResourceProvisioner {

    /**
     * Starts creating a node at the given account and location and returns a handle to follow the
     * creation.
     */
    public ResourceHandle createNodeAt(
            CloudProviderAccountAndLocationId accountAndLocationId,
            final String creationId,
            PropertiesContext nodeProperties);

    MontereyActiveLocation getActiveLocation(String montereyLocationId);

    Collection<MontereyActiveLocation> getActiveLocations();

    /**
     * Release the given node back to pending status. It may or may not actually release the resources back to the provider.
     * Has no effect if acting on nodes that were not provisioned by this provisioner.
     * 
     * @param id Identifies the node to be released.
     * @return True if this node was released, false if this node did not come from this provider.
     */
    boolean releaseNode(ResourceHandle id);

    public void onNodeDown(ResourceHandle id);

}
