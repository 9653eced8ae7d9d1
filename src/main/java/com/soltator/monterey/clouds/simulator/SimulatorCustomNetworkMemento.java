/*
 * Holds only the summary of a simulated network and marks itself transient.
 * SimulatorDeploymentService.newNetwork creates it, and shutdownNetwork reads the network id back
 * out of it to find the running nodes.
 */
package com.soltator.monterey.clouds.simulator;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;

import java.io.Serializable;

/**
 * A simulated network: its summary alone. Transient, since the network lasts only as long as the
 * JVM that runs it.
 */
public class SimulatorCustomNetworkMemento implements CloudNetworkCustomMemento, Serializable {

    private static final long serialVersionUID = -3349174215430817126L;

    private MontereyNetworkSummaryImpl networkSummary;

    /**
     * Package-private, so only code in the simulator package creates these.
     */
    SimulatorCustomNetworkMemento(MontereyNetworkSummaryImpl networkSummary) {
        this.networkSummary = networkSummary;
    }

    private SimulatorCustomNetworkMemento() {
        // for deserialization
    }

    @Override
    public MontereyNetworkSummary getNetworkSummary() {
        return networkSummary;
    }

    @Override
    public boolean isTransient() {
        // Always true, because the nodes behind this summary exist only inside the running JVM.
        return true;
    }

    @Override
    public String toString() {
        // Prints the summary prefixed with "simulated".
        return "simulated "+networkSummary;
    }
}
