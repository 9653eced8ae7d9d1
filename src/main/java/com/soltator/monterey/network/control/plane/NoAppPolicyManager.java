/*
 * Stands in for the policy manager while no application is deployed. It keeps no policies, so
 * create returns null and both listings return empty immutable lists. dispose, suspend, resume and
 * updateConfiguration do nothing, whatever id they are given.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;

import java.util.Collections;
import java.util.List;

public class NoAppPolicyManager implements DmnPolicyManager {

    public NoAppPolicyManager() {
    }

    @Override
    public PolicyId create(PolicyConfiguration policy) {
        // No policy is made, so the returned id is null and names nothing that later calls can act
        // on.
        return null;
    }

    @Override
    public void dispose(PolicyId policy) {
        // no-op
    }

    @Override
    public void disposeAll() {
        // no-op
    }

    @Override
    public List<UserPolicyDescriptor> getAvailableUserPolicies() {
        return Collections.emptyList();
    }

    @Override
    public List<PolicySummary> getExtantPolicies() {
        return Collections.emptyList();
    }

    @Override
    public void resume(PolicyId policy) {
        // no-op
    }

    @Override
    public void suspend(PolicyId policy) {
        // no-op
    }

    @Override
    public void updateConfiguration(PolicyId policy, PolicyConfiguration conf) {
        // no-op
    }

}
