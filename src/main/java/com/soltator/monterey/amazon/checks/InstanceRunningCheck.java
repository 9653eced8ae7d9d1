/*
 * Decides from the current snapshot's state name whether an instance has reached the running
 * state. A pending instance makes poll return false, so PollingCheck sleeps and calls
 * refreshState. Any other state throws, which ends the wait at once. refreshState re-describes the
 * instance by id and stores the first instance of the first reservation.
 */
package com.soltator.monterey.amazon.checks;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.soltator.util.Loggers;

import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * Check to see if an instance is running; a pending instance is still waited for, any other state is an error.
 * In this state, the hostname might not have been assigned yet.
 *
 */
public class InstanceRunningCheck extends AmazonInstanceCheck {

    private final static Logger LOG = Loggers.getLogger(InstanceRunningCheck.class);
    /**
     * States are compared as the strings from InstanceStateName, against the name string on the
     * instance's state.
     */
    private final String desiredState = InstanceStateName.Running.toString();
    private final Collection<String> acceptableWaitingStates = Arrays.asList(
            InstanceStateName.Pending.toString());
    
    public InstanceRunningCheck(AmazonEC2 client, Instance instance) {
        super(client, instance);
    }
    
    @Override
    public boolean poll() {
        String stateName = getInstance().getState().getName();
        
        LOG.fine("Instance "+getInstanceId()+" is in state '"+stateName+"'");
        // For example, pending returns false and the loop keeps waiting, while a stopping or
        // terminated instance throws IllegalStateException instead of running out the timeout.
        if (desiredState.equals(stateName)) {
            return true;
        } else if (acceptableWaitingStates.contains(stateName)) {
            return false;
        } else {
            throw new IllegalStateException("Instance in invalid state: "+stateName);
        }
    }
    
    @Override
    public void refreshState() {
        // Fetches by the stored id, so the snapshot from the launch response is replaced with
        // current data on each pass.
        DescribeInstancesRequest request = new DescribeInstancesRequest().withInstanceIds(getInstanceId());
        DescribeInstancesResult description = getClient().describeInstances(request);
        setInstance(description.getReservations().get(0).getInstances().get(0));
    }
    
    @Override
    public String getDescription() {
        return "Checks if Amazon instance ["+getInstanceId()+"] state is '"+desiredState+"'";
    }

}
