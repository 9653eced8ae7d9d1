/*
 * Drives the server-side policy manager through its public calls against a real management-node
 * topology and policy factory, with the legacy plumber and network info stubbed. setUp builds one
 * factory that every manager in a test shares, and tearDown disposes whatever policies are left.
 * Each test checks the accepted path: a created policy appears in getExtantPolicies with its name
 * and status, and it follows suspend, resume and dispose. Each also checks that refused calls
 * throw IllegalArgumentException and leave the listing unchanged. The user-policy test swaps in a
 * manager that finds factories through a stubbed OSGi bundle context.
 */
package com.soltator.monterey.network.control.plane;

import static com.soltator.monterey.network.control.ControlTestStubs.location;
import static com.soltator.monterey.network.control.ControlTestStubs.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.control.ControlTestStubs;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.policy.SimplifiedWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.userpolicy.UserPolicyConfig;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicy;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyFactory;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyHelper;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.KeyValuePairArrayList;
import com.soltator.util.collections.KeyValuePairList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Policies created, listed, suspended, resumed and disposed through the policy manager, with the
 * management node's own topology and activity model; and configurations it must refuse.
 */
public class PolicyManagerServerSideImplTest {

    private PolicyManagerServerSideImpl manager;
    private PolicyFactory factory;
    
    @Before
    public void setUp() {
        // The topology supplies the activity models, event dispatcher and node list that the
        // factory needs, so all of them describe the same empty network.
        ManagementNodeObservedTopology topology = new ManagementNodeObservedTopology(new ManagementNodeLocationInfo(), new ManagementNodeSegmentInfo());
        // Runs the Runnable passed as fourth argument inline, so work done under a scope lock
        // happens synchronously inside the manager call that triggered it.
        LegacyDmn1NetworkInfo legacyNetworkInfo = stub(LegacyDmn1NetworkInfo.class, new ControlTestStubs.Answers()
                .on("runTransactionWithLockOnScope", args -> { ((Runnable) args[3]).run(); return null; }));
        factory = new PolicyFactory(topology.getNodeGroupActivityModelSet(), topology.getEventDispatcher(), 
                stub(LegacyDmn1Plumber.class, new ControlTestStubs.Answers()), topology.getNodeListProvider(), legacyNetworkInfo, 
                topology, new CdmClock(), null, null, null);
        // Has a null bundle context; the user-policy test replaces this manager with one given a
        // stubbed context.
        manager = new PolicyManagerServerSideImpl(factory, null);
    }
    
    @After
    public void tearDown() {
        // Runs even after a failed assertion, so policies a test created do not outlive it.
        manager.disposeAll();
    }
    
    /**
     * A valid configuration built from simplified targets of 50, 90 and 70 with variance 0.1.
     * Tests take a fresh copy and then break single fields of it.
     */
    private static BasicWatermarkPolicyConfiguration watermarks() {
        SimplifiedWatermarkPolicyConfiguration simple = new SimplifiedWatermarkPolicyConfiguration();
        simple.mTarget = 50; simple.mrTarget = 90; simple.tpTarget = 70; simple.variance = 0.1;
        return simple.toBasicConfiguration();
    }
    
    /**
     * Linear search by id over a fresh listing. It returns null once the policy is gone, so
     * calling getters on the result after dispose would throw.
     */
    private PolicySummary summaryOf(DmnPolicyManager.PolicyId id) {
        for (PolicySummary summary : manager.getExtantPolicies()) {
            if (summary.getId().equals(id)) return summary;
        }
        return null;
    }

    @Test
    public void watermarkPolicyIsListedSuspendedResumedAndDisposed() {
        DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration config = new DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration();
        config.locationAbbr = "london";
        config.basicConfiguration = watermarks();
        
        DmnPolicyManager.PolicyId id = manager.create(config);
        // Expects the configured abbreviation "london" in the display name, and a new policy to be
        // active at once.
        assertEquals("Watermark Elasticity london", summaryOf(id).getName());
        assertEquals("active", summaryOf(id).getStatus());
        
        // Suspension shows only through isSuspended on a newly listed summary, so each check lists
        // the policies again.
        manager.suspend(id);
        assertTrue(summaryOf(id).isSuspended());
        manager.resume(id);
        assertFalse(summaryOf(id).isSuspended());
        
        BasicWatermarkPolicyConfiguration bad = watermarks();
        // Sets the tp low watermark one above its high watermark, so updateConfiguration must
        // reject it with IllegalArgumentException rather than apply it.
        bad.tpNodeLowWaterMark = bad.tpNodeHighWaterMark + 1;
        config.basicConfiguration = bad;
        try {
            manager.updateConfiguration(id, config);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        
        // After dispose the id is no longer listed, and it was the only policy, so the list is
        // empty.
        manager.dispose(id);
        assertTrue(manager.getExtantPolicies().isEmpty());
    }
    
    @Test
    public void badConfigurationsAreRefused() {
        // Each config below breaks one rule. They are a specific policy for LPPs, a non-follower
        // policy for T_PROXY, and an all-node policy whose mediator-pool low watermark equals its
        // high one. The rest are a negative per-location cost, a node-pool policy with no
        // location, and a user policy naming a factory that no service provides.
        DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration lpps = new DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration();
        lpps.nodeType = Dmn1NodeTypes.LPP;
        lpps.basicConfiguration = watermarks();
        
        DmnPolicyManager.WatermarkElasticityPolicyNonFollowerSpecificConfiguration follower = new DmnPolicyManager.WatermarkElasticityPolicyNonFollowerSpecificConfiguration();
        follower.nodeType = Dmn1NodeTypes.T_PROXY;
        follower.basicConfiguration = watermarks();
        
        DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration inverted = new DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration();
        inverted.basicConfiguration = watermarks();
        // Equal watermarks count as invalid, not only inverted ones.
        inverted.basicConfiguration.mPoolLowWaterMark = inverted.basicConfiguration.mPoolHighWaterMark;
        
        DmnPolicyManager.LowestCostGeographyPolicyConfiguration negativeCost = new DmnPolicyManager.LowestCostGeographyPolicyConfiguration();
        negativeCost.params = InterGeographyCostPolicy.InterGeographyCostParameters.newDefault();
        negativeCost.params.costByLocationId.put("london", -1d);
        
        DmnPolicyManager.NodePoolElasticityPolicyConfiguration noLocation = new DmnPolicyManager.NodePoolElasticityPolicyConfiguration();
        
        UserPolicyConfig unknownUserPolicy = new UserPolicyConfig(new KeyValuePairArrayList<String, String>(), "com.example.NoSuchFactory");
        
        // null is included, so create must refuse a missing configuration with the same
        // IllegalArgumentException rather than some other exception.
        for (DmnPolicyManager.PolicyConfiguration config : new DmnPolicyManager.PolicyConfiguration[] {null, lpps, follower, inverted, negativeCost, noLocation, unknownUserPolicy}) {
            try {
                manager.create(config);
                fail("created policy for "+config);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
        // No refusal may leave a half-made policy behind.
        assertTrue(manager.getExtantPolicies().isEmpty());
        
        try {
            // Suspending an unknown id is refused in the same way as a bad create.
            manager.suspend(new DmnPolicyManager.PolicyId("unknown"));
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
    
    @Test
    public void secondNodePoolPolicyForALocationIsRefused() {
        DmnPolicyManager.NodePoolElasticityPolicyConfiguration config = new DmnPolicyManager.NodePoolElasticityPolicyConfiguration();
        // Only the location is set, and the same config object is submitted each time.
        config.location = location("london");
        DmnPolicyManager.PolicyId id = manager.create(config);
        try {
            // A second node-pool policy for london must be refused while the first exists, leaving
            // one listed policy.
            manager.create(config);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        List<PolicySummary> policies = manager.getExtantPolicies();
        assertEquals(1, policies.size());
        
        // Disposing the first policy frees the location, so the same config is accepted again; a
        // refusal here would throw and fail the test.
        manager.dispose(id);
        manager.create(config);
    }
    
    @Test
    public void userPolicyFromAFactoryServiceFollowsTheLifecycle() {
        final List<String> events = new ArrayList<String>();
        final UserPolicyFactory userFactory = new RecordingUserPolicyFactory(events);
        final ServiceReference<?> reference = stub(ServiceReference.class, new ControlTestStubs.Answers());
        // getServiceReferences returns the one reference only when asked for UserPolicyFactory by
        // class name, otherwise null. getService always returns the recording factory, and
        // ungetService logs "unget".
        BundleContext context = stub(BundleContext.class, new ControlTestStubs.Answers()
                .on("getServiceReferences", args -> UserPolicyFactory.class.getName().equals(args[0]) ? new ServiceReference<?>[] {reference} : null)
                .on("getService", args -> userFactory)
                .on("ungetService", args -> events.add("unget")));
        manager = new PolicyManagerServerSideImpl(factory, context);
        
        // The expected log starts with two "unget" entries, one for each listing call here, each
        // releasing the service after reading it.
        assertEquals("recording", manager.getAvailableUserPolicies().get(0).getName());
        UserPolicyConfig config = manager.getAvailableUserPolicies().get(0).getConfig();
        // The listed config carries the factory's default properties, so the policy is built with
        // limit=3.
        DmnPolicyManager.PolicyId id = manager.create(config);
        assertEquals("recording policy", summaryOf(id).getName());
        manager.suspend(id);
        // Resuming is expected to call start() again, as the second "start" in the log shows, and
        // dispose to be followed by releasing the factory service.
        manager.resume(id);
        manager.dispose(id);
        assertEquals(Arrays.asList("unget", "unget", "new {limit=3}", "start", "suspend", "start", "dispose", "unget"), events);
    }
    
    /**
     * Logs every lifecycle call into the test's shared list in call order, so the assertion checks
     * the full sequence.
     */
    static class RecordingUserPolicyFactory implements UserPolicyFactory {
        private final List<String> events;
        RecordingUserPolicyFactory(List<String> events) {
            this.events = events;
        }
        @Override public String getName() {
            return "recording";
        }
        /**
         * A single default property, limit=3, which reaches newPolicy through the config the
         * manager lists.
         */
        @Override public KeyValuePairList<String, String> getProperties() {
            KeyValuePairArrayList<String, String> result = new KeyValuePairArrayList<String, String>();
            result.add(new KeyValuePair<String, String>("limit", "3"));
            return result;
        }
        @Override public UserPolicy newPolicy(KeyValuePairList<String, String> properties, UserPolicyHelper helper) {
            // Logs only the first property pair, as key=value inside braces.
            events.add("new {"+properties.get(0).getKey()+"="+properties.get(0).getValue()+"}");
            return new UserPolicy() {
                @Override public String getName() { return "recording policy"; }
                @Override public void start() { events.add("start"); }
                @Override public void suspend() { events.add("suspend"); }
                @Override public void dispose() { events.add("dispose"); }
            };
        }
    }
}
