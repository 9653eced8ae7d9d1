package com.soltator.monterey.network.control.userpolicy.api;

public interface UserPolicy {

    /**
     * The name of this user policy.
     * @return the policy's name
     */
    String getName();

    /**
     * These lifecycle hooks take no arguments; a policy receives its configuration through its
     * factory.
     */
    void start();
    
    void suspend();

    void dispose();
}
