/*
 * Hands out a new simulator deployment service on each call; all of them share the simulator's
 * static map of running networks.
 */
package com.soltator.monterey.clouds.simulator;

import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;

/**
 * The deployment services of the simulator provider, found by the component name
 * {@link SimulatorDeploymentService#PROVIDER_ID}.
 */
public class SimulatorDeploymentServiceFactory implements DeploymentServiceFactory {

    @Override
    public DeploymentService newDeploymentService() {
        // Each instance is stateless apart from the shared static map, so returning a new one
        // every time loses nothing.
        return new SimulatorDeploymentService();
    }
}
