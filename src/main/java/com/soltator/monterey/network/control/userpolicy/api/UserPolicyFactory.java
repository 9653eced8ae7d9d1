package com.soltator.monterey.network.control.userpolicy.api;

import com.soltator.util.collections.KeyValuePairList;

/**
 * getProperties becomes the descriptor's configuration, and getName its name; the factory's class
 * name identifies the factory.
 */
public interface UserPolicyFactory {
    
    /**
     * @return the factory's name.
     */
    String getName();

    /**
     * Creates a new user policy.
     * The {@code properties} are the keys and values configured for this user policy.
     */
    UserPolicy newPolicy(KeyValuePairList<String,String> properties, UserPolicyHelper controlHelper);


    /**
     * Get any configuration properties for the user policy.
     */
    KeyValuePairList<String,String> getProperties();
}
