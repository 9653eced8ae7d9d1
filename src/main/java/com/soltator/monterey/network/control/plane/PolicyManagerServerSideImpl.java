/*
 * Keeps the live policies under their ids and forwards each request to the matching runner. create
 * picks an unused id and builds a runner, through the factory or, for a user configuration, from
 * the OSGi factory service whose class name matches. It then starts the runner and stores it only
 * if the start succeeds. Disposal removes the id, calls PolicyFactory.dispose, and then gives back
 * any factory service the policy held. Methods that change the maps synchronize on the manager.
 * updateConfiguration, suspend and resume hold that lock only while looking up the runner.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicyRunner;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyConfig;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyFactory;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The management node's policy manager: creates each policy's runner through the
 * {@link PolicyFactory}, starts it, and keeps it under a new {@link DmnPolicyManager.PolicyId}
 * until it is disposed.
 * <p>
 * User policies come from the {@link UserPolicyFactory} services in the bundle context; a user
 * policy configuration names its factory by the factory's class name. The factory service is held
 * while its policy lives.
 * <p>
 * An unknown policy id, or a configuration the factory rejects, is an
 * {@link IllegalArgumentException}.
 */
public class PolicyManagerServerSideImpl implements DmnPolicyManager {

    private static final Logger LOG = Loggers.getLogger(PolicyManagerServerSideImpl.class);
    
    private final PolicyFactory factory;
    /**
     * Null when there is no OSGi context; then no user policy factories are found and every user
     * configuration is rejected.
     */
    private final @Nullable BundleContext bundleContext;
    
    /** in order of creation */
    private final Map<PolicyId, PolicyRunner> policies = new LinkedHashMap<PolicyId, PolicyRunner>();
    
    /** the factory service held by each user policy */
    private final Map<PolicyId, ServiceReference<?>> userPolicyServices = new LinkedHashMap<PolicyId, ServiceReference<?>>();

    public PolicyManagerServerSideImpl(PolicyFactory factory, @Nullable BundleContext bundleContext) {
        this.factory = factory;
        this.bundleContext = bundleContext;
    }

    @Override
    public synchronized List<PolicySummary> getExtantPolicies() {
        List<PolicySummary> result = new ArrayList<PolicySummary>();
        for (Map.Entry<PolicyId, PolicyRunner> entry : policies.entrySet()) {
            PolicyRunner runner = entry.getValue();
            result.add(new PolicySummarySnapshot(entry.getKey(), runner.getName(), runner.isSuspended(), runner.isDisposed(), runner.getStatus()));
        }
        return result;
    }

    @Override
    public synchronized PolicyId create(PolicyConfiguration config) {
        PolicyId id;
        // Loops until the new id is not held by a live policy.
        do {
            id = PolicyId.newInstance();
        } while (policies.containsKey(id));
        
        PolicyRunner runner;
        if (config instanceof UserPolicyConfig) {
            runner = newUserPolicy(id, (UserPolicyConfig) config);
        } else {
            runner = factory.newPolicy(config);
        }
        // If start fails, the runner is disposed, releasing its listeners and any factory service
        // already recorded for this id. The exception propagates and the id is never stored.
        try {
            runner.start();
        } catch (RuntimeException e) {
            disposeRunner(id, runner);
            throw e;
        }
        policies.put(id, runner);
        LOG.info("Policy "+id+" created: "+runner.getName());
        return id;
    }
    
    private PolicyRunner newUserPolicy(PolicyId id, UserPolicyConfig config) {
        // Checked before any service is looked up.
        if (config.getFactoryReference() == null) {
            throw new IllegalArgumentException("User policy configuration must name its factory");
        }
        for (ServiceReference<?> reference : getUserPolicyFactoryReferences()) {
            // Each getService is a use that must be matched by ungetService. Services that do not
            // match are given back at once, and the matching one is kept while its policy lives.
            Object service = bundleContext.getService(reference);
            // Matches on the service object's concrete class name; the first match in the returned
            // order wins.
            if (service instanceof UserPolicyFactory && service.getClass().getName().equals(config.getFactoryReference())) {
                try {
                    PolicyRunner result = factory.newUserPolicy((UserPolicyFactory) service, config);
                    // Recorded only once the runner exists, so a failure in start is released by
                    // disposeRunner and a failure in building is released by the catch below.
                    userPolicyServices.put(id, reference);
                    return result;
                } catch (RuntimeException e) {
                    bundleContext.ungetService(reference);
                    throw e;
                }
            }
            // getService may return null, and then there is nothing to give back.
            if (service != null) bundleContext.ungetService(reference);
        }
        // Also reached when there is no bundle context, since the reference list is then empty.
        throw new IllegalArgumentException("No user policy factory "+config.getFactoryReference());
    }
    
    private List<ServiceReference<?>> getUserPolicyFactoryReferences() {
        if (bundleContext == null) return Collections.emptyList();
        try {
            // With a null filter this returns all services registered under the UserPolicyFactory
            // name. A null result means there are none.
            ServiceReference<?>[] references = bundleContext.getServiceReferences(UserPolicyFactory.class.getName(), null);
            return (references != null) ? Arrays.asList(references) : Collections.<ServiceReference<?>>emptyList();
        } catch (InvalidSyntaxException e) {
            // no filter is given
            throw new IllegalStateException(e);
        }
    }
    
    private synchronized PolicyRunner getRunner(PolicyId id) {
        // A null id is reported in the same way as an unknown one.
        PolicyRunner result = (id != null) ? policies.get(id) : null;
        if (result == null) throw new IllegalArgumentException("No policy "+id);
        return result;
    }

    @Override
    public void updateConfiguration(PolicyId id, PolicyConfiguration config) {
        if (config == null) throw new IllegalArgumentException("Policy configuration must not be null");
        // Only the lookup holds the manager's lock; the runner's update runs outside it.
        getRunner(id).updateConfiguration(config);
    }

    @Override
    public synchronized void dispose(PolicyId id) {
        PolicyRunner runner = getRunner(id);
        // Removed before disposal, so the id is gone even if dispose throws.
        policies.remove(id);
        disposeRunner(id, runner);
        LOG.info("Policy "+id+" disposed: "+runner.getName());
    }
    
    private void disposeRunner(PolicyId id, PolicyRunner runner) {
        try {
            factory.dispose(runner);
        } finally {
            // Runs even when the factory's dispose throws. A reference exists only if a bundle
            // context produced it, so bundleContext is not null here.
            ServiceReference<?> reference = userPolicyServices.remove(id);
            if (reference != null) bundleContext.ungetService(reference);
        }
    }

    @Override
    public void suspend(PolicyId id) {
        getRunner(id).setSuspended(true);
    }

    @Override
    public void resume(PolicyId id) {
        getRunner(id).setSuspended(false);
    }

    /**
     * Disposes of every policy; one that fails to dispose is logged and the others still are.
     */
    @Override
    public synchronized void disposeAll() {
        // Iterates over a copy of the keys because entries are removed during the loop.
        for (PolicyId id : new ArrayList<PolicyId>(policies.keySet())) {
            PolicyRunner runner = policies.remove(id);
            try {
                disposeRunner(id, runner);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Failed to dispose policy "+id+" ("+runner.getName()+"): "+e, e);
            }
        }
    }

    @Override
    public List<UserPolicyDescriptor> getAvailableUserPolicies() {
        List<UserPolicyDescriptor> result = new ArrayList<UserPolicyDescriptor>();
        for (ServiceReference<?> reference : getUserPolicyFactoryReferences()) {
            // Each service is obtained only to describe it, and is given back in finally even if
            // the descriptor fails.
            Object service = bundleContext.getService(reference);
            try {
                if (service instanceof UserPolicyFactory) result.add(new UserPolicyDescriptor((UserPolicyFactory) service));
            } finally {
                if (service != null) bundleContext.ungetService(reference);
            }
        }
        return result;
    }
    
    /**
     * Holds values captured when the summary was built; later changes to the runner do not show
     * here.
     */
    private static class PolicySummarySnapshot extends DmnPolicyManager.AbstractPolicySummary {
        private final PolicyId id;
        private final String name;
        private final boolean suspended;
        private final boolean disposed;
        private final String status;
        
        PolicySummarySnapshot(PolicyId id, String name, boolean suspended, boolean disposed, String status) {
            this.id = id;
            this.name = name;
            this.suspended = suspended;
            this.disposed = disposed;
            this.status = status;
        }
        @Override public PolicyId getId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isSuspended() { return suspended; }
        @Override public boolean isDisposed() { return disposed; }
        @Override public String getStatus() { return status; }
        @Override public String toString() { return "policy "+id+" ("+name+"): "+status; }
    }
}
