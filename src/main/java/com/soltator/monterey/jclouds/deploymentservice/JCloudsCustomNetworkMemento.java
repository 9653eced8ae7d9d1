/*
 * Records a jclouds-hosted network's public hostname, region, instance id and network summary,
 * with the values coming from the package-private constructor. getNetworkSummary exposes the
 * summary, isTransient always reports false, and toString joins all four fields for display.
 */
package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;

public class JCloudsCustomNetworkMemento implements CloudNetworkCustomMemento {

    String publicHostname;
    String region;
    String instanceId;

    MontereyNetworkSummary networkSummary;

    JCloudsCustomNetworkMemento(String publicHostname, String region, String instanceId, MontereyNetworkSummary networkSummary) {
        this.publicHostname = publicHostname;
        this.region = region;
        this.instanceId = instanceId;
        this.networkSummary = networkSummary;
    }

    private JCloudsCustomNetworkMemento() {
    }
    
    @Override
    public MontereyNetworkSummary getNetworkSummary() {
        return networkSummary;
    }

    @Override
    public boolean isTransient() {
        return false;
    }

    @Override
    public String toString() {
        // The leading empty string forces string concatenation, so a null summary prints as
        // "null".
        return "" + networkSummary + "; hostname=" + publicHostname + "; region=" + region + "; instanceId=" + instanceId;
    }
}
