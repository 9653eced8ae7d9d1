package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.osgi.BundleSet;

import java.io.IOException;

/**
 * A network created from a CloudEnvironment. shutdownNetwork is the graceful path, while
 * killNetwork asks the cloud to terminate.
 */
public interface CloudNetwork {

    NetworkId getId();

    String getDisplayName();

    MontereyNetworkSummary getNetworkSummary();

    /**
     * Requests graceful shutdown of the network. This may involve providing a warning period
     * to the network's management nodes; giving nodes time to shutdown (e.g. data migration from 
     * nodes being removed before allowing the network to shutdown), etc.   
     */
    void shutdownNetwork() throws IOException;

    /**
     * Instructs the cloud to terminate the network (aka node).
     */
    void killNetwork() throws IOException;

    void discardNetwork();

    void deployCloudEnvironment(CloudEnvironmentDto cloudEnvironmentDto);

    /**
     * @return true if deployed, otherwise false (if failed to deploy)
     */
    boolean deployApplication(MontereyDeploymentDescriptor deploymentDescriptor, BundleSet localBundleRepo);

    /** updates the cached "status" etc on the entities held */
    void refresh();

    /** previously cached status */
    String getCachedStatus();

    /**
     * Cached like getCachedStatus and updated only by refresh.
     */
    boolean getCachedIsReachable();

    /**
     * The environment this network was created from.
     */
    CloudEnvironment getCloudEnvironment();

}
