/*
 * Identifies itself by provider name and builds a ResourceProvisioner for one cloud account and
 * that provider's locations. It hands over the provisioning config, bundle manager, management
 * context name and node-creation coordinator.
 */
package com.soltator.monterey.provisioning;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

public interface ResourceProvisionerFactory {

    String getProvider();

    ResourceProvisioner newProvisioner(
            CloudAccountDto account,
            Collection<MontereyLocation> providerLocations,
            ProvisioningConfigDto provisioningConfig, 
            BundleManager bundleManager, 
            String managementContextName,
            NodeCreationCoordinator nodeCreationCoordinator);

}
