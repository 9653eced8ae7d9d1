/*
 * Records what SshDeploymentService.newNetwork produced, namely the network summary and the
 * reserved machine, so that shutdownNetwork can later reach that host over SSH and release it.
 * isTransient always returns false.
 */
package com.soltator.monterey.clouds.ssh;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.machineregistry.MontereyMachine;

public class SshCustomNetworkMemento implements CloudNetworkCustomMemento {

    private MontereyNetworkSummary networkSummary;

    private MontereyMachine machine;

    SshCustomNetworkMemento(MontereyNetworkSummary networkSummary, MontereyMachine machine) {
        this.networkSummary = networkSummary;
        this.machine = machine;
    }
    
    private SshCustomNetworkMemento() {
    }
    
    @Override
    public MontereyNetworkSummary getNetworkSummary() {
        return networkSummary;
    }

    public MontereyMachine getMachine() {
        return machine;
    }

    @Override
    public boolean isTransient() {
        return false;
    }
    
    @Override
    public String toString() {
        // This dereferences machine, so it needs an instance built by the two-argument
        // constructor.
        return networkSummary+"; hostname="+machine.getSshAddress();
    }
}
