/*
 * Receives callbacks before and after an application is deployed and before and after it is
 * undeployed. Only the two deploy hooks are also given the bundle set.
 */
package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.osgi.BundleSet;

public interface DeploymentListener {
    void preDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles);
    void postDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles);
    void preUndeploy(MontereyDeploymentDescriptor descriptor);
    void postUndeploy(MontereyDeploymentDescriptor descriptor);
    
    /**
     * Ignores all four callbacks, so it can be passed wherever a listener is required but no
     * reaction is wanted.
     */
    DeploymentListener NOOP = new DeploymentListener() {
        public void preDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles) {}
        public void postDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles) { }
        public void preUndeploy(MontereyDeploymentDescriptor descriptor) {}
        public void postUndeploy(MontereyDeploymentDescriptor descriptor) {}
    };
}
