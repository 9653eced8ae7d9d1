/*
 * Implements the policy manager over HTTP by mapping each operation onto a /root/policy path.
 * Reads use util.query and decode a list of policy summaries or user policy descriptors. Changes
 * use util.post with parameters JSON-encoded by the shared Gson. Unlike the plumber and
 * provisioner proxies, this class builds its own WebProxyUtil instead of extending
 * AbstractWebProxy, and every call is synchronous.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PolicyManagerWebProxy implements DmnPolicyManager {

    /**
     * Reply type for posts whose result is thrown away; decoding into Object lets any JSON reply
     * through.
     */
    private final Type nullType = Object.class;
    private final Type policyIdType = DmnPolicyManager.PolicyId.class;
    private final Type policySummaryCollectionType = new TypeToken<List<PolicySummary>>(){}.getType();
    private final Type policiesAvailableCollectionType = new TypeToken<List<UserPolicyDescriptor>>(){}.getType();
    /**
     * Passed to toJson so a configuration is serialised against the declared PolicyConfiguration
     * type rather than the runtime class of the argument.
     */
    private Type policyConfigType = DmnPolicyManager.PolicyConfiguration.class;
    private final WebProxyUtil util;
    private final Gson gson;

    public PolicyManagerWebProxy(String url, Gson gson, CredentialsConfig credentials) {
        this.gson = gson;
        this.util = new WebProxyUtil(url, gson, credentials);
    }
    
    @Override
    public List<PolicySummary> getExtantPolicies() {
        return util.query("/root/policy/extantPolicies", policySummaryCollectionType);
    }

    @Override
    public DmnPolicyManager.PolicyId create(DmnPolicyManager.PolicyConfiguration config) {
        Map<String, String> parameters = Collections.singletonMap("config", gson.toJson(config, policyConfigType));
        // The new policy's id is decoded from the reply and returned as is.
        DmnPolicyManager.PolicyId id = util.post("/root/policy/instantiate", parameters, policyIdType);
        return id;
    }

    @Override
    public void updateConfiguration(PolicyId policy, PolicyConfiguration config) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("id", gson.toJson(policy));
        parameters.put("config", gson.toJson(config, policyConfigType));
        // The reply is decoded as Object and dropped, so callers learn of a failure only through
        // an exception from post.
        util.post("/root/policy/updateConfiguration", parameters, nullType);
    }
    
    @Override
    public void disposeAll() {
        // Bulk disposal is not offered here; callers must dispose each PolicyId on its own.
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispose(DmnPolicyManager.PolicyId policy) {
        // dispose, resume and suspend each send only the JSON-encoded policy id, each to its own
        // path.
        Map<String, String> parameters = Collections.singletonMap("id", gson.toJson(policy));
        util.post("/root/policy/dispose", parameters, nullType);
    }

    @Override
    public void resume(DmnPolicyManager.PolicyId policy) {
        Map<String, String> parameters = Collections.singletonMap("id", gson.toJson(policy));
        util.post("/root/policy/resume", parameters, nullType);
    }

    @Override
    public void suspend(DmnPolicyManager.PolicyId policy) {
        Map<String, String> parameters = Collections.singletonMap("id", gson.toJson(policy));
        util.post("/root/policy/suspend", parameters, nullType);
    }

    @Override
    public List<UserPolicyDescriptor> getAvailableUserPolicies() {
        return util.query("/root/policy/availablePolicies", policiesAvailableCollectionType);
    }
    
}
