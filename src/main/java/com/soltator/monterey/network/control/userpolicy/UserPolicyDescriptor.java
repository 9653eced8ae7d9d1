/*
 * Records a user policy factory's display name and wraps its properties in a UserPolicyConfig.
 */
package com.soltator.monterey.network.control.userpolicy;

import com.soltator.monterey.network.control.userpolicy.api.UserPolicyFactory;

public class UserPolicyDescriptor {

    private String name;
    private UserPolicyConfig config;

    public UserPolicyDescriptor(UserPolicyFactory factory) {
        this.name = factory.getName();
        // The factory reference is taken from the factory's runtime class name, which is kept
        // apart from the name read on the line above.
        this.config = new UserPolicyConfig(factory.getProperties(), factory.getClass().getName());
    }
    
    /**
     * Leaves both name and config null.
     */
    private UserPolicyDescriptor() {
    }
    
    public String getName() {
        return name;
    }
    
    public UserPolicyConfig getConfig() {
        return config;
    }
}
