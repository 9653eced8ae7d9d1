/*
 * Registers the EC2 provisioner under the provider key `aws-ec2`. It builds an
 * `AmazonResourceProvisioner` from the provisioning config's properties together with the given
 * account, locations, network id, bundle manager and coordinator. It also supplies a fresh
 * `AmazonDeploymentService` on each request.
 */
package com.soltator.monterey.amazon;

import com.soltator.monterey.amazon.deploymentservice.AmazonDeploymentService;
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
import java.util.Properties;

public class AmazonResourceProvisionerFactory implements ResourceProvisionerFactory, DeploymentServiceFactory {

    @Override
    public String getProvider() {
        // This key has to match the provider that accounts and locations are registered under for
        // this factory to be chosen.
        return "aws-ec2";
    }

    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto credential, Collection<MontereyLocation> locations,
            ProvisioningConfigDto config, BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator) {

        // Only the config's properties are passed on; a null result makes the provisioner
        // constructor throw `IllegalArgumentException`.
        Properties props = config.getProperties();
        ResourceProvisioner provisioner = new AmazonResourceProvisioner(credential, locations, props, networkId, bundleManager, coordinator);
        return provisioner;
    }


    @Override
    public DeploymentService newDeploymentService() {
        return new AmazonDeploymentService();
    }
}
