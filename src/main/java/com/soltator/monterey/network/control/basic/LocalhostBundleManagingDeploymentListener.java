/*
 * Installs and starts bundles around a localhost deployment and removes them afterwards. preDeploy
 * installs the given bundle set, then starts the descriptor's management bundles and then its
 * application bundles. postUndeploy uninstalls through the same manager. The post-deploy and
 * pre-undeploy callbacks do nothing.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.network.control.wipapi.DeploymentListener;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.Loggers;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.osgi.BundleSet;

import java.util.logging.Logger;

public class LocalhostBundleManagingDeploymentListener implements DeploymentListener {

    private static final Logger LOG = Loggers.getLogger(LocalhostBundleManagingDeploymentListener.class);

    /**
     * The same manager is used for both install and uninstall, so postUndeploy acts on what
     * preDeploy put in.
     */
    private final BundleManager bundleManager;
    
    public LocalhostBundleManagingDeploymentListener(BundleManager bundleManager) {
        this.bundleManager = bundleManager;
    }
    
	@Override
	public void preDeploy(MontereyDeploymentDescriptor deploymentDescriptor, BundleSet bundleSet) {
		LOG.info("Localhost-mode deployment, installing and starting required bundles: descriptor="+deploymentDescriptor+"; bundles="+bundleSet);
		// Bundles are installed before either start pass, and management bundles are started
		// before application bundles.
		bundleManager.installBundles(bundleSet);
		bundleManager.startBundles(deploymentDescriptor.getManagementBundles());
		bundleManager.startBundles(deploymentDescriptor.getApplicationDescriptor().getBundles());
	}

	@Override
	public void postDeploy(MontereyDeploymentDescriptor deploymentDescriptor, BundleSet bundleSet) {
	}

	@Override
	public void preUndeploy(MontereyDeploymentDescriptor deploymentDescriptor) {
	}

	@Override
	public void postUndeploy(MontereyDeploymentDescriptor deploymentDescriptor) {
		LOG.info("Localhost-mode undeployment, uninstalling bundles: descriptor="+deploymentDescriptor);
		// Takes no argument, so removal is not limited to the bundle set given to preDeploy.
		bundleManager.uninstallAllBundles();
	}

}
