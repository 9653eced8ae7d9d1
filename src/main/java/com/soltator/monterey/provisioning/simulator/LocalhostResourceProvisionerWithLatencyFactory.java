/*
 * Builds in-JVM provisioners for the "simulator" provider whose nodes are told to use
 * simulated-latency communications. newProvisioner fixes the comms class, then asks toLatencies
 * for one latency per pair of located sites and passes both as node properties to
 * LocalhostResourceProvisioner. Latencies are fixed when the provisioner is built, from the
 * locations given at that time.
 */
package com.soltator.monterey.provisioning.simulator;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.comms.simlatency.LatencyPreference;
import com.soltator.monterey.location.api.GeospatialCoordinates;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeys;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.osgi.BundleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The "simulator" provisioner: nodes started in this JVM whose communications add the latency
 * there would be between their locations, one millisecond per 100 km of great-circle distance
 * between the locations' coordinates. Node properties that already name the comms class or the
 * latencies are kept. No provisioning config is needed (it may be null).
 */
public class LocalhostResourceProvisionerWithLatencyFactory implements ResourceProvisionerFactory {

    /** The account of the simulator. */
    public static final CloudAccountDto PROVIDER_ACCOUNT = new CloudAccountDto(new CloudAccountIdImpl("simulator", "Simulator"), "simulator");

    /**
     * The divisor turning distance into delay. For example, 5,000 km gives 50 ms.
     */
    private static final double KILOMETRES_PER_MILLISECOND = 100;

    public LocalhostResourceProvisionerWithLatencyFactory() {
    }

    @Override
    public String getProvider() {
        return "simulator";
    }

    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config,
            BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator) {
        StringKeyValuePairList nodeProperties = new StringKeyValuePairArrayList();
        // Always set, so every node from this factory uses the simulated-latency comms factory.
        nodeProperties.add("commsClass", CommunicationsFactory.SimulatedLatencyCommsFactory.class.getName());
        String latencies = toLatencies(locations);
        // The latencies property is left out entirely when toLatencies returns an empty string,
        // for example when fewer than two locations have full coordinates.
        if (latencies.length() > 0) {
            nodeProperties.add("cdm.node.location.latencies", latencies);
        }
        return new LocalhostResourceProvisioner(account, locations, nodeProperties);
    }

    /**
     * One "from:to:millis;" record per pair of locations that both have coordinates.
     */
    static String toLatencies(Collection<MontereyLocation> locations) {
        // Copied to a list for index access. Because j starts at i+1, each unordered pair appears
        // once, with the earlier location as "from", and no location is paired with itself.
        List<MontereyLocation> list = new ArrayList<MontereyLocation>(locations);
        LatencyPreference.LatencyPrefBuilder result = new LatencyPreference.LatencyPrefBuilder();
        for (int i = 0; i < list.size(); i++) {
            for (int j = i+1; j < list.size(); j++) {
                GeospatialCoordinates from = list.get(i).get(MontereyLocationKeys.GEOSPATIAL_COORDINATES);
                GeospatialCoordinates to = list.get(j).get(MontereyLocationKeys.GEOSPATIAL_COORDINATES);
                // A pair is skipped if either location lacks coordinates or has a null latitude or
                // longitude. Such pairs get no latency record at all rather than a zero one.
                if (from == null || to == null || from.getLatitudeNorth() == null || from.getLongitudeEast() == null
                        || to.getLatitudeNorth() == null || to.getLongitudeEast() == null) {
                    continue;
                }
                double km = GeospatialCoordinates.LatitudeLongitudeUtils.computeDistanceInKilometers(from, to);
                // The delay is rounded to the nearest millisecond and then narrowed to int. For
                // example, 149 km gives 1.49, which rounds to 1 ms, and 49 km rounds to 0 ms.
                result.append(new LatencyPreference.LocationPair(list.get(i).getId(), list.get(j).getId()), (int) Math.round(km / KILOMETRES_PER_MILLISECOND));
            }
        }
        return result.toString();
    }
}
