/*
 * Holds a policy's key/value settings together with a string that names its factory, and serves
 * both through the policy manager's configuration interface. Each getter returns its constructor
 * argument unchanged.
 */
package com.soltator.monterey.network.control.userpolicy;

import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.util.collections.KeyValuePairList;

public class UserPolicyConfig implements DmnPolicyManager.PolicyConfiguration {

    private final KeyValuePairList<String, String> config;
    private final String name;
    
    public UserPolicyConfig(KeyValuePairList<String, String> config, String name) {
        this.config = config;
        this.name = name;
    }
    
    public KeyValuePairList<String, String> getKeyValues() {
        return config;
    }

    /**
     * When UserPolicyDescriptor builds this object, the value is the factory's runtime class name,
     * not its display name.
     */
    public String getFactoryReference() {
        return name;
    }
}
