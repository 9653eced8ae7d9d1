/*
 * The three steps the coordinator calls in order: get a handle for a creation id, create the
 * machine for that handle, then create the node on that machine with the node properties.
 */
package com.soltator.monterey.provisioning;

import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;
import com.soltator.monterey.provisioning.basic.Machine;

public interface NodeCreator {

    AbstractResourceHandle getResourceHandle(CloudProviderAccountAndLocationId accountAndLocationId, String creationId);

    Machine createMachine(ResourceHandle result);

    void createNode(final ResourceHandle result, final Machine machine, final PropertiesContext nodeProperties);

}
