/*
 * Holds the machine allocated to one node, plus the creation id and location kept by the base
 * class.
 */
package com.soltator.monterey.provisioning.ssh;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;

/**
 * Resource handle that records the machine allocated from the machine registry.
 * 
 * @see SshResourceProvisioner
 */
public class MachineResourceHandle extends AbstractResourceHandle {
    
    /**
     * Null until createMachine records the registry machine; release reads it back to reach and
     * return the machine.
     */
    private MontereyMachine machine;
    
    public MachineResourceHandle(String creationId, MontereyLocation location) {
        super(creationId, location);
    }

    public MontereyMachine getMachine() {
        return machine;
    }
    
    public void setMontereyMachine(MontereyMachine montereyMachine) {
        this.machine = montereyMachine;
    }
}
