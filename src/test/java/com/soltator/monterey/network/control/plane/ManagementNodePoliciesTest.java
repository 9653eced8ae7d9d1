/*
 * Runs a ManagementNode around a socket-comms BasicNode with its web API on an ephemeral loopback
 * port, then deploys a two-location simulator environment and the counter descriptor through that
 * API. Each test provisions nodes and assigns roles, creates a policy through
 * PolicyManagerWebProxy, and polls network info until the network reaches the state the policy
 * should bring about. Load comes from endpoint clients whose threads loop while the volatile
 * loading flag is set. tearDown undoes everything in order: it stops the load, shuts the
 * endpoints, disposes the policies, releases all nodes and waits for them to go, shuts down the
 * nodes, and restores the hostname property. The only user policy factory is the one served by
 * UserPolicyBundleContext.
 */
package com.soltator.monterey.network.control.plane;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.await;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.write;
import static com.soltator.monterey.network.control.ControlTestStubs.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.examples.counter.Counter;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.ControlTestStubs;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.deployment.DescriptorLoader;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.PolicyManagerWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.policy.SimplifiedWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicy;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyFactory;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyHelper;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.node.basic.NoopBundleContext;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointImpl;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.KeyValuePairArrayList;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.ServiceReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each kind of policy on a management node with its web API, in London and New York on the
 * simulator, running the example counter application: policies go through policy/* as a user's
 * would, and the load comes from clients calling the counters through network endpoints.
 */
public class ManagementNodePoliciesTest {

    private static final String HOSTNAME_PROPERTY = "com.soltator.monterey.hostname";
    
    /**
     * A user policy that, when started, asks for the configured number of spares in the
     * configured location.
     */
    public static class SparesPolicyFactory implements UserPolicyFactory {
        /**
         * Static and cleared in setUp, because getService makes a new factory on every call, so
         * the test can only see a policy's events through this list.
         */
        static final List<String> EVENTS = new CopyOnWriteArrayList<String>();
        @Override public String getName() {
            return "spares";
        }
        /**
         * The order matters: newPolicy reads the location at index 0 and the count at index 1, not
         * by key. The default count of 2 is what the user-policy test waits for.
         */
        @Override public KeyValuePairList<String, String> getProperties() {
            KeyValuePairArrayList<String, String> result = new KeyValuePairArrayList<String, String>();
            result.add(new KeyValuePair<String, String>("location", "simulator.new_york"));
            result.add(new KeyValuePair<String, String>("count", "2"));
            return result;
        }
        @Override public UserPolicy newPolicy(KeyValuePairList<String, String> properties, final UserPolicyHelper helper) {
            final String location = properties.get(0).getValue();
            // A count that is not a number makes parseInt throw NumberFormatException here, while
            // the policy is being created.
            final int count = Integer.parseInt(properties.get(1).getValue());
            return new UserPolicy() {
                @Override public String getName() {
                    return "spares in "+location;
                }
                @Override public void start() {
                    // newSpares runs for each active location whose id matches, and does nothing
                    // when the location is not active.
                    for (final MontereyActiveLocation active : helper.getNetworkInfo().getActiveLocations()) {
                        if (active.getLocation().getId().equals(location)) helper.runAction(handle -> handle.newSpares(count, active));
                    }
                }
                // Suspending does nothing here, because start is the policy's only action.
                @Override public void suspend() {
                }
                // Records the event that the user-policy test checks, once dispose has been called
                // through the web API.
                @Override public void dispose() {
                    EVENTS.add("disposed");
                }
            };
        }
    }
    
    /**
     * Outside OSGi, user policy factories are the services of the bundle context the management
     * node is built with.
     */
    private static class UserPolicyBundleContext extends NoopBundleContext {
        /**
         * Only the reference's existence matters, since getService ignores which reference it is
         * given.
         */
        private final ServiceReference<?> reference = stub(ServiceReference.class, new ControlTestStubs.Answers());
        @Override public ServiceReference<?>[] getServiceReferences(String clazz, String filter) {
            // In OSGi, null means no services match, so every class but UserPolicyFactory finds
            // none.
            return UserPolicyFactory.class.getName().equals(clazz) ? new ServiceReference<?>[] {reference} : null;
        }
        @SuppressWarnings("unchecked")
        @Override public <S> S getService(ServiceReference<S> reference) {
            return (S) new SparesPolicyFactory();
        }
    }
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    /**
     * Holds the value the property had before setUp, so tearDown can restore it instead of merely
     * clearing it.
     */
    private String oldHostname;
    private BasicNode controlNode;
    private ManagementNode managementNode;
    private PlumberWebProxy plumber;
    private ProvisionerWebProxy provisioner;
    private Dmn1NetworkInfoWebProxy info;
    private PolicyManagerWebProxy policies;
    private CloudProviderAccountAndLocationId london, newYork;
    
    private final List<MontereyNetworkEndpointImpl> endpoints = new CopyOnWriteArrayList<MontereyNetworkEndpointImpl>();
    private final List<Thread> loaders = new CopyOnWriteArrayList<Thread>();
    /**
     * Volatile, so each loader thread sees stopLoad's write and leaves its loop.
     */
    private volatile boolean loading = true;

    @Before
    public void setUp() throws Exception {
        // setProperty returns the previous value, which is saved for tearDown.
        oldHostname = System.setProperty(HOSTNAME_PROPERTY, "127.0.0.1");
        Activator.registerServicesOutsideOsgi();
        SparesPolicyFactory.EVENTS.clear();
        File users = folder.newFile("web-users.conf");
        // Grants the admin/password credentials used by the proxies and the load endpoints.
        write(users, "admin: password,admin\n");
        
        PropertiesContext props = new PropertiesContext();
        controlNode = new BasicNode(props, new CommunicationsFactory.SocketCommsFactory().newComms(props), false);
        // Port 0 makes the web API take a free port, so the URL is read back from the node rather
        // than built here.
        managementNode = new ManagementNodeConfig.Dmn1ControlPlaneBuilder().webApiAddress("127.0.0.1").webApiPort(0).webUsersFile(users)
                .controlNode(controlNode).bundleContext(new UserPolicyBundleContext()).build();
        // The control node's thread is started only after the management node has been built on
        // it.
        controlNode.startThread();
        
        String url = managementNode.getWebApiUrl().toString();
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        CredentialsConfig admin = new CredentialsConfig("admin", "password", "monterey-management", AuthenticationMethod.DIGEST);
        plumber = new PlumberWebProxy(url, gson, admin);
        provisioner = new ProvisionerWebProxy(url, gson, admin);
        info = new Dmn1NetworkInfoWebProxy(url, gson, admin);
        policies = new PolicyManagerWebProxy(url, gson, admin);
        
        MontereyLocationRegistry registry = new MontereyLocationRegistry();
        // London is index 0 and New York index 1, as the two ids below rely on.
        List<MontereyLocation> locations = Arrays.asList(registry.getLocation("simulator.london"), registry.getLocation("simulator.new_york"));
        london = LocationUtils.toAccountAndLocationId(locations.get(0));
        newYork = LocationUtils.toAccountAndLocationId(locations.get(1));
        DeploymentWebProxy deployment = new DeploymentWebProxy(url, gson, admin);
        deployment.deployCloudEnvironment(new CloudEnvironmentDto("test", Arrays.asList(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, locations, null))));
        deployment.deployApplication(DescriptorLoader.loadDescriptor("examples/counter.descriptor"));
    }
    
    @After
    public void tearDown() throws Exception {
        // The load stops and the endpoints shut first, so no request goes to nodes that are being
        // released.
        stopLoad();
        for (MontereyNetworkEndpointImpl endpoint : endpoints) endpoint.shutdown();
        if (managementNode != null) {
            try {
                // Policies are disposed before the release, so none can grow the network again
                // while it drains; the finally block shuts the node down even if the release or
                // the wait times out.
                managementNode.getPolicyManager().disposeAll();
                await(managementNode.getAsyncPlumber().releaseAllNodes());
                waitFor("nodes released", () -> managementNode.getNetworkInfo().getAllNodes().isEmpty());
            } finally {
                managementNode.shutdown();
            }
        }
        if (controlNode != null) controlNode.shutdown();
        if (oldHostname == null) {
            System.clearProperty(HOSTNAME_PROPERTY);
        } else {
            System.setProperty(HOSTNAME_PROPERTY, oldHostname);
        }
    }
    
    @Test
    public void watermarkPolicyGrowsAndShrinksTheMediatorPoolWithTheLoad() throws Exception {
        // two spares for the pool to grow into
        await(provisioner.createNodesAt(5, london));
        // Five nodes go to one TP, one MR and one M, leaving two spares.
        await(plumber.newTp(1, london));
        await(plumber.newMr(1, london));
        await(plumber.newM(1, london));
        await(plumber.addSegments(segments("s1", "s2", "s3", "s4")));
        await(plumber.setWorkrateReporting(250));
        // Eight calls a second on each of the four segments from a GB client, one every 1000/8 =
        // 125 ms per thread.
        load("GB", 8, "s1", "s2", "s3", "s4");
        
        // the load shows in the web API's activity model
        final NodeId mediator = info.getAllMs().iterator().next();
        // A mediator without a report yet counts as an empty report, so polling continues until a
        // segment item shows at least one received request.
        waitFor("requests in the mediator's workrate", () -> {
            WorkrateReport report = info.getActivityModel().getAllWorkrateReports().get(mediator);
            for (WorkrateItem item : (report != null) ? report : Collections.<WorkrateItem>emptyList()) {
                if (item instanceof MediationWorkrateItem.SegmentWorkrateItem && ((MediationWorkrateItem) item).getReceivedRequestCount() > 0) return true;
            }
            return false;
        });
        assertTrue(info.getActivityModel().getAllMachineLoadReports().get(mediator) != null);
        
        // 4 messages/s per mediator with variance 0.5: pool low mark 2, high mark 6
        DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration config = new DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration();
        config.nodeType = Dmn1NodeTypes.MEDIATOR;
        // The same target of 4 with variance 0.5 is applied to every role.
        config.basicConfiguration = watermarks(4, 0.5);
        DmnPolicyManager.PolicyId id = policies.create(config);
        assertEquals("active", summaryOf(id).getStatus());
        // Growing to three Ms uses up both spares.
        waitFor("mediator pool grown", () -> info.getAllMs().size() == 3 && info.getAllSpares().isEmpty());
        
        // suspended, it leaves the pool as it is when the load stops; resumed, it shrinks it to
        // the two mediators a pool with segments keeps
        policies.suspend(id);
        assertTrue(summaryOf(id).isSuspended());
        stopLoad();
        // 2.5 s with no load while the policy is suspended; the pool must still hold three Ms.
        Thread.sleep(2500);
        assertEquals(3, info.getAllMs().size());
        policies.resume(id);
        waitFor("mediator pool shrunk", () -> info.getAllMs().size() == 2);
        // Every segment is on a remaining M, so shrinking moved segments off the mediator it
        // released.
        assertTrue(info.getAllMs().containsAll(info.getSegmentAllocations().values()));
        
        // a bad configuration answers with an error, and leaves the policy as it was
        config.basicConfiguration.mPoolLowWaterMark = config.basicConfiguration.mPoolHighWaterMark + 1;
        try {
            policies.updateConfiguration(id, config);
            fail();
        } catch (RuntimeException e) {
            // the server's message is in the cause
            assertTrue(e.toString(), String.valueOf(e.getCause()).contains("Low watermarks"));
        }
        // The failed update left the policy active.
        assertEquals("active", summaryOf(id).getStatus());
        policies.dispose(id);
        // Disposing removes the policy from the extant list.
        assertTrue(policies.getExtantPolicies().isEmpty());
    }
    
    @Test
    public void followTheSunMovesASegmentToWhereItsLoadComesFrom() throws Exception {
        NodeId newYorkMediator = twoLocationNetwork();
        policies.create(new DmnPolicyManager.InterGeographyPolicyConfiguration());
        // All the load comes from a US client at 10 calls a second, while seg1 starts on the
        // London mediator.
        load("US", 10, "seg1");
        waitFor("segment moved to New York", () -> newYorkMediator.equals(info.getSegmentAllocation("seg1")));
    }
    
    @Test
    public void lowestCostMovesASegmentToTheCheapestLocation() throws Exception {
        NodeId newYorkMediator = twoLocationNetwork();
        DmnPolicyManager.LowestCostGeographyPolicyConfiguration config = new DmnPolicyManager.LowestCostGeographyPolicyConfiguration();
        config.params = InterGeographyCostPolicy.InterGeographyCostParameters.newDefault();
        // London costs 10 and New York 2, so New York is cheaper; no load is needed for the move.
        config.params.costByLocationId.put("simulator.london", 10d);
        config.params.costByLocationId.put("simulator.new_york", 2d);
        policies.create(config);
        waitFor("segment moved to New York", () -> newYorkMediator.equals(info.getSegmentAllocation("seg1")));
    }
    
    @Test
    public void nodePoolElasticityKeepsTheHotSparesOfItsLocation() throws Exception {
        // London gets four spares and New York three. With minHotSpares 2, the London policy
        // should release two London spares and none in New York.
        await(provisioner.createNodesAt(4, london));
        await(provisioner.createNodesAt(3, newYork));
        DmnPolicyManager.NodePoolElasticityPolicyConfiguration config = new DmnPolicyManager.NodePoolElasticityPolicyConfiguration();
        config.location = activeLocation("simulator.london");
        config.params = NodePoolElasticityParameters.newDefault();
        config.params.minHotSpares = 2;
        config.params.minInactivityPeriodMillis = 200;
        config.params.releaseRatePerSec = 10;
        policies.create(config);
        // The policy has 200 ms of inactivity before it releases and a rate of 10 a second, so
        // London reaches two spares quickly.
        waitFor("London's spares released", () -> sparesAt("simulator.london") == 2);
        // After a further 1.5 s London is still at two spares, showing the policy stops at the
        // minimum and leaves New York's three alone.
        Thread.sleep(1500);
        assertEquals(2, sparesAt("simulator.london"));
        assertEquals(3, sparesAt("simulator.new_york"));
    }
    
    @Test
    public void userPolicyFromARegisteredFactoryActsOnTheNetwork() throws Exception {
        List<UserPolicyDescriptor> available = policies.getAvailableUserPolicies();
        // Exactly one factory is offered, the one served by UserPolicyBundleContext.
        assertEquals(1, available.size());
        assertEquals("spares", available.get(0).getName());
        // Created from the descriptor's default config, which asks for two spares in New York; the
        // policy's name comes from that location.
        DmnPolicyManager.PolicyId id = policies.create(available.get(0).getConfig());
        waitFor("spares made by the user policy", () -> sparesAt("simulator.new_york") == 2);
        assertEquals("spares in simulator.new_york", summaryOf(id).getName());
        policies.dispose(id);
        // dispose was called exactly once.
        assertEquals(Collections.singletonList("disposed"), SparesPolicyFactory.EVENTS);
    }
    
    /**
     * London with a TP, an MR and a mediator holding seg1, and New York with a mediator (which
     * this returns).
     */
    private NodeId twoLocationNetwork() throws Exception {
        // Three London nodes for the TP, MR and M, and one New York node for the second M. seg1 is
        // added before the New York M exists, so it must land in London, as asserted.
        await(provisioner.createNodesAt(3, london));
        await(provisioner.createNodesAt(1, newYork));
        await(plumber.newTp(1, london));
        await(plumber.newMr(1, london));
        await(plumber.newM(1, london));
        await(plumber.addSegments(segments("seg1")));
        await(plumber.newM(1, newYork));
        await(plumber.setWorkrateReporting(250));
        assertEquals("simulator.london", locationOf(info.getSegmentAllocation("seg1")));
        for (NodeId mediator : info.getAllMs()) {
            if (locationOf(mediator).equals("simulator.new_york")) return mediator;
        }
        // Reached only if no M is in New York.
        throw new AssertionError("no mediator in New York");
    }
    
    /**
     * Gives M, MR and TP the same target before converting to the basic configuration.
     */
    private static BasicWatermarkPolicyConfiguration watermarks(double target, double variance) {
        SimplifiedWatermarkPolicyConfiguration result = new SimplifiedWatermarkPolicyConfiguration();
        result.mTarget = result.mrTarget = result.tpTarget = target;
        result.variance = variance;
        return result.toBasicConfiguration();
    }
    
    private MontereyActiveLocation activeLocation(String id) {
        for (MontereyActiveLocation location : info.getActiveLocations()) {
            if (location.getLocation().getId().equals(id)) return location;
        }
        // An AssertionError here means the location was never made active.
        throw new AssertionError("no active location "+id);
    }
    
    private String locationOf(NodeId node) {
        return info.getNodeSummary(node).getMontereyActiveLocation().getLocation().getId();
    }
    
    /**
     * Counts only SPARE nodes whose active location has the given id.
     */
    private int sparesAt(String locationId) {
        int result = 0;
        for (NodeSummary node : info.getNodeSummaries().values()) {
            if (node.getType() == Dmn1NodeType.SPARE && node.getMontereyActiveLocation().getLocation().getId().equals(locationId)) result++;
        }
        return result;
    }
    
    private static Collection<SegmentSummary> segments(String... names) {
        List<SegmentSummary> result = new ArrayList<SegmentSummary>();
        for (String name : names) result.add(SegmentSummary.Factory.newInstance(name));
        return result;
    }
    
    /**
     * Returns null for an unknown id, so callers that use the result then fail with
     * NullPointerException.
     */
    private PolicySummary summaryOf(DmnPolicyManager.PolicyId id) {
        for (PolicySummary summary : policies.getExtantPolicies()) {
            if (summary.getId().equals(id)) return summary;
        }
        return null;
    }
    
    /**
     * A client at the location of the ISO 3166 code, calling each segment's counter about the
     * given number of times a second until {@link #stopLoad()}.
     */
    private void load(String iso3166Code, final int perSecond, String... segments) throws Exception {
        // One endpoint per call, placed by the ISO code and logged in as admin; it is kept for
        // tearDown to shut down.
        MontereyNetworkEndpointImpl endpoint = new MontereyNetworkEndpointImpl();
        endpoint.setManagementNodeUrl(managementNode.getWebApiUrl());
        endpoint.setUsername("admin");
        endpoint.setPassword("password");
        endpoint.setLocation(iso3166Code);
        endpoint.start();
        endpoints.add(endpoint);
        for (String segment : segments) {
            // Waits up to 10*1000 ms for the segment's counter before starting its thread.
            final Counter counter = endpoint.getService(Counter.class, segment, 10*1000);
            Thread loader = new Thread(() -> {
                // Calls are scheduled against an absolute time so the rate does not drift with
                // call duration. At 8 a second, next advances 125 ms per call; a late call leaves
                // wait at or below 0, so the next one goes at once to catch up.
                long next = System.currentTimeMillis();
                while (loading) {
                    counter.increment();
                    // Integer division: a rate above 1000 gives 0 and no sleeping at all.
                    next += 1000/perSecond;
                    long wait = next - System.currentTimeMillis();
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread.
                            return;
                        }
                    }
                }
            }, "load on "+segment+" from "+iso3166Code);
            loader.start();
            loaders.add(loader);
        }
    }
    
    private void stopLoad() throws InterruptedException {
        loading = false;
        // Each thread gets up to 15 s to finish. A second call, as in tearDown after the watermark
        // test, returns at once since the threads are done.
        for (Thread loader : loaders) loader.join(15*1000);
    }
    
    
    /**
     * Polls every 100 ms for up to 20 s. The condition is checked before the deadline, so one that
     * is already true never fails, and an exception from the condition propagates.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20*1000;
        while (!condition.call()) {
            assertTrue("timed out waiting for "+what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
