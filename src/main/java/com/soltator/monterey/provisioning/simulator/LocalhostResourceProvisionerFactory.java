/*
 * Registers the provisioner for the "simulator.nolatency" provider key and builds each
 * LocalhostResourceProvisioner from only the account and locations. No node properties are set, so
 * nothing here asks for added latency between locations.
 */
package com.soltator.monterey.provisioning.simulator;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

/**
 * The "simulator.nolatency" provisioner: nodes started in this JVM, talking over plain sockets.
 * No provisioning config is needed (it may be null).
 */
public class LocalhostResourceProvisionerFactory implements ResourceProvisionerFactory {

    public LocalhostResourceProvisionerFactory() {
    }

    @Override
    public String getProvider() {
        // The provider key this factory is looked up by. Each factory must return a different key.
        return "simulator.nolatency";
    }

    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config,
            BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator) {
        // The config, bundle manager, network id and coordinator are all ignored. Each provisioner
        // gets its own new, empty node-property list.
        return new LocalhostResourceProvisioner(account, locations, new StringKeyValuePairArrayList());
    }
}
