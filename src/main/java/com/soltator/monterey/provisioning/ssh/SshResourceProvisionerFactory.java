/*
 * Factory registered under the "ssh" provider key. It builds the ssh provisioner and its
 * deployment service from account, location and configuration data.
 */
package com.soltator.monterey.provisioning.ssh;

import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.ssh.SshDeploymentService;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

/**
 * Creates a provisioner for a cloud-provider that requires ssh-ing into a node; typically
 * for prestarted machines.
 * 
 * @see com.soltator.monterey.clouds.ssh.SshAccountConfig
 */
public class SshResourceProvisionerFactory implements DeploymentServiceFactory, ResourceProvisionerFactory {

    @Override
    public String getProvider() {
        // Key that selects this factory for accounts whose provider is ssh.
        return "ssh";
    }

    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto conf, BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator) {
        // Only the properties of the provisioning config are passed on; the SshResourceProvisioner
        // constructor parses them, creates temporary key files and registers itself with the
        // coordinator.
        return new SshResourceProvisioner(account, locations, conf.getProperties(), networkId, bundleManager, coordinator);
    }

    @Override
    public DeploymentService newDeploymentService() {
        // Returns a new deployment service on every call.
        return new SshDeploymentService();
    }
}
