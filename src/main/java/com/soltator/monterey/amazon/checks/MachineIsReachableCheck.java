/*
 * Waits until an SshableMachine reports itself reachable. poll asks the machine directly each
 * time, so refreshState has nothing to update. The end state is the same machine object given to
 * the constructor.
 */
package com.soltator.monterey.amazon.checks;

import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;

import java.util.logging.Logger;

public class MachineIsReachableCheck implements Check<SshableMachine> {

    private final static Logger LOG = Loggers.getLogger(InstanceRunningCheck.class);

    private final SshableMachine machine;

    public MachineIsReachableCheck(SshableMachine machine) {
        this.machine = machine;
    }

    @Override
    public boolean poll() {
        if (!machine.isReachable()) {
            LOG.fine("Machine is not yet reachable");
            return false;
        } else {
            LOG.fine("Machine is now reachable");
            return true;
        }
    }

    @Override
    public void refreshState() {
    }

    @Override
    public String getDescription() {
        return "Checks if machine is reachable ["+machine.getSshAddress()+"]";
    }
    
    @Override
    public SshableMachine getEndState() {
        return machine;
    }
}
