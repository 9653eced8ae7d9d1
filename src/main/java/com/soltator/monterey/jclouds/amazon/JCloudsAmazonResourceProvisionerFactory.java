/*
 * Registers the "jclouds-aws-ec2" provider and builds its two collaborators: a
 * JCloudsAmazonResourceProvisioner for an account and a set of locations, and a
 * JCloudsAmazonDeploymentService. Each call returns a new instance, and the factory itself holds
 * no state.
 */
package com.soltator.monterey.jclouds.amazon;

import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

public class JCloudsAmazonResourceProvisionerFactory implements ResourceProvisionerFactory, DeploymentServiceFactory {

    @Override
    public String getProvider() {
        return "jclouds-aws-ec2";
    }

    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config, BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator) {
        // Only the properties of the provisioning config are passed on. Note that networkId comes
        // before bundleManager in the provisioner's argument order.
        return new JCloudsAmazonResourceProvisioner(account, locations, config.getProperties(), networkId, bundleManager, coordinator);
    }

    @Override
    public DeploymentService newDeploymentService() {
        // The service is created without an account; account data reaches it through the
        // JCloudsAccountConfig argument of its methods.
        return new JCloudsAmazonDeploymentService();
    }
}
