package com.soltator.monterey.amazon.checks;

/**
 * Something may need to wait until an instance is in a certain state. For example after an AMI instance
 * has been terminated, wait until it is isTerminated. Or, waiting until an instance has a valid
 * hostname before it can be polled. 
 * 
 * This class provides the 'requirements' for such classes. Implementers will likely want to use
 * this class using the {@link PollingCheck} class.
 * 
 * 
 * @see PollingCheck
 */
public interface Check<T> {
    
    /**
     * @return true if we have reached our end goal (given whatever internal state has been checked)
     */
    public boolean poll();
    
    /**
     * Checking a condition may involve actions such as http requests - all the collected data is
     * available via the class that represents the desired state. Implementers can perform the code
     * necessary to update their internal state. For example, in this method an implementation may
     * do a DescribeInstancesRequest() and store the resulting instance object.
     */
    public void refreshState();
        
    /**
     * Human-readable text that PollingCheck logs when polling starts.
     */
    public String getDescription();
    
    /**
     * The value reached after polling. Instance checks return their most recently refreshed
     * instance.
     */
    public T getEndState();
}
