/*
 * Builds a ResilienceStrategy from an expected network topology and a resilience configuration.
 */
package com.soltator.monterey.network.control.resilience.api;

import com.soltator.monterey.network.control.plane.ExpectedNetworkTopology;
import com.soltator.monterey.network.deployment.ResilienceConfig;

public interface ResilienceStrategyFactory {
    public ResilienceStrategy newInstance(ExpectedNetworkTopology topology, ResilienceConfig config);
}
