/*
 * Builds policy runners from configurations and keeps what each runner needs undone when it is
 * disposed. newPolicy picks a builder by the configuration's class. Each builder validates its
 * input before creating anything, then builds sources and actor chains, adding a Runnable to a
 * per-runner cleanup list for each part that must later be released. register makes the runner a
 * listener for four event kinds, puts their removal at the head of that list, and stores the list
 * in cleanups under the runner. dispose runs the runner's own dispose and then that list.
 * Node-pool runners are also tracked by location so that each location has at most one, and
 * user-policy runners reach the network through a helper backed by the async plumber and
 * provisioner.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.DemoClock;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.policy.AdjustingRecommendationActor;
import com.soltator.monterey.network.control.policy.AggregatePolicyRunner;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy;
import com.soltator.monterey.network.control.policy.InterGeographyLatencyPolicy;
import com.soltator.monterey.network.control.policy.LegacyPolicy;
import com.soltator.monterey.network.control.policy.LoggingRecommendationActor;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;
import com.soltator.monterey.network.control.policy.PlumbingRecommendationActor;
import com.soltator.monterey.network.control.policy.PolicyRunner;
import com.soltator.monterey.network.control.policy.PoolPolicySourceAndActor;
import com.soltator.monterey.network.control.policy.ProvisioningRecommendationActor;
import com.soltator.monterey.network.control.policy.RecommendationActor;
import com.soltator.monterey.network.control.policy.SimplifiedWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.SinglePolicyRunner;
import com.soltator.monterey.network.control.policy.WatermarkElasticityPolicy;
import com.soltator.monterey.network.control.userpolicy.UserPolicyConfig;
import com.soltator.monterey.network.control.userpolicy.api.NetworkAction;
import com.soltator.monterey.network.control.userpolicy.api.NetworkHandle;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicy;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyFactory;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyHelper;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Builds the runner of each kind of policy configuration, wired to the management node's
 * activity model, events, plumbers and provisioner:
 * <ul>
 * <li>watermark elasticity: a {@link WatermarkElasticityPolicy} per pool (M, MR and TP for the
 *     "all" kind, one type for the specific kinds) over a {@link PoolPolicySourceAndActor} in the
 *     constrained locations, acting through the plumbing, adjusting and logging actors;</li>
 * <li>follow-the-sun: an {@link InterGeographyLatencyPolicy} over the mediators anywhere;</li>
 * <li>lowest-cost geography: an {@link InterGeographyCostPolicy} over the mediators anywhere;</li>
 * <li>node-pool elasticity: a location activated in the {@link ProvisioningRecommendationActor};</li>
 * <li>user policies: a policy from an OSGi {@link UserPolicyFactory}, given a helper whose
 *     actions run on the async plumber and provisioner.</li>
 * </ul>
 * Event-driven runners are registered with the event dispatcher; {@link #dispose(PolicyRunner)}
 * unregisters them and releases what was built for them.
 * 
 * @throws IllegalArgumentException from the new-policy methods, for a configuration that is not
 * valid (with the reason)
 */
class PolicyFactory {

    private static final Logger LOG = Loggers.getLogger(PolicyFactory.class);
    
    /** the least time between two checks of a policy */
    static final long CHECK_PERIOD_MILLIS = 1000;
    
    /**
     * Collaborators passed on to the sources, actors and policies built here; they are final and
     * never replaced.
     */
    private final NodeGroupActivityModelSet.WithSubGroups activityModel;
    private final CdmControlClientAspects.CdmEventDispatcher eventDispatcher;
    private final LegacyDmn1Plumber legacyPlumber;
    private final CdmControlClientAspects.NodeListProvider nodeListProvider;
    private final LegacyDmn1NetworkInfo legacyNetworkInfo;
    private final ManagementNodeObservedTopology networkInfo;
    private final CdmClock clock;
    private final ManagementNodePlumber plumber;
    private final Dmn1PlumberInternalAsync plumberAsync;
    private final Dmn1ProvisionerInternalAsync provisioner;
    
    /**
     * Created with the factory (when the application is deployed, before its nodes), so that it
     * sees every node provisioned and rolled out when it judges how long a location has been
     * inactive.
     */
    private final ProvisioningRecommendationActor provisioningActor;
    
    /** what to undo when a runner is disposed */
    private final Map<PolicyRunner, List<Runnable>> cleanups = new ConcurrentHashMap<PolicyRunner, List<Runnable>>();
    
    /** locations with a node-pool elasticity policy */
    private final Map<MontereyLocation, PolicyRunner> nodePoolLocations = new ConcurrentHashMap<MontereyLocation, PolicyRunner>();

    /**
     * Only stores the collaborators and builds the single provisioning actor. Every plumbing actor
     * and every node-pool runner made by this factory shares that same instance.
     */
    PolicyFactory(NodeGroupActivityModelSet.WithSubGroups activityModel, CdmControlClientAspects.CdmEventDispatcher eventDispatcher,
            LegacyDmn1Plumber legacyPlumber, CdmControlClientAspects.NodeListProvider nodeListProvider, LegacyDmn1NetworkInfo legacyNetworkInfo,
            ManagementNodeObservedTopology networkInfo, CdmClock clock, ManagementNodePlumber plumber, 
            Dmn1PlumberInternalAsync plumberAsync, Dmn1ProvisionerInternalAsync provisioner) {
        this.activityModel = activityModel;
        this.eventDispatcher = eventDispatcher;
        this.legacyPlumber = legacyPlumber;
        this.nodeListProvider = nodeListProvider;
        this.legacyNetworkInfo = legacyNetworkInfo;
        this.networkInfo = networkInfo;
        this.clock = clock;
        this.plumber = plumber;
        this.plumberAsync = plumberAsync;
        this.provisioner = provisioner;
        this.provisioningActor = new ProvisioningRecommendationActor(provisioner, legacyPlumber, eventDispatcher, nodeListProvider, networkInfo);
    }
    
    /**
     * A runner, not yet started, for a built-in kind of policy configuration.
     */
    PolicyRunner newPolicy(DmnPolicyManager.PolicyConfiguration config) {
        // The branches are tested by configuration class, and null is tested last. instanceof is
        // false for null, so a null configuration falls through every branch to its own message.
        if (config instanceof DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration) {
            DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration c = (DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration) config;
            // The three pool types share one name, constraint and basic configuration. No type
            // check is needed because the types are fixed, and the result is an aggregate of three
            // runners.
            return newWatermarkPolicy(WatermarkElasticityPolicy.NAME, c.nameSuffix, c.locationAbbr, c.locationConstraint, c.basicConfiguration,
                    Dmn1NodeTypes.MEDIATOR, Dmn1NodeTypes.M_ROUTER, Dmn1NodeTypes.T_PROXY);
            
        } else if (config instanceof DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration) {
            DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration c = (DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration) config;
            // The type is checked before anything is built, so a bad type leaves nothing
            // registered or to release.
            checkWatermarkType(c.nodeType);
            return newWatermarkPolicy(WatermarkElasticityPolicy.NAME, c.nameSuffix, c.locationAbbr, c.locationConstraint, c.basicConfiguration, c.nodeType);
            
        } else if (config instanceof DmnPolicyManager.WatermarkElasticityPolicyNonFollowerSpecificConfiguration) {
            DmnPolicyManager.WatermarkElasticityPolicyNonFollowerSpecificConfiguration c = (DmnPolicyManager.WatermarkElasticityPolicyNonFollowerSpecificConfiguration) config;
            checkWatermarkType(c.nodeType);
            // MR nodes follow the LPPs (their number is capped by the LPPs') and TP nodes the
            // mediators, so only the mediator pool is not a follower
            if (!Dmn1NodeTypes.isMediator(c.nodeType)) {
                throw new IllegalArgumentException("Non-follower watermark policy needs a type that follows no other pool (mediators), not "+c.nodeType);
            }
            return newWatermarkPolicy(WatermarkElasticityPolicy.NAME_NON_FOLLOWER.trim(), c.nameSuffix, c.locationAbbr, c.locationConstraint, c.basicConfiguration, c.nodeType);
            
        } else if (config instanceof DmnPolicyManager.InterGeographyPolicyConfiguration) {
            return newInterGeographyPolicy((DmnPolicyManager.InterGeographyPolicyConfiguration) config);
            
        } else if (config instanceof DmnPolicyManager.LowestCostGeographyPolicyConfiguration) {
            return newLowestCostPolicy((DmnPolicyManager.LowestCostGeographyPolicyConfiguration) config);
            
        } else if (config instanceof DmnPolicyManager.NodePoolElasticityPolicyConfiguration) {
            return newNodePoolElasticityPolicy((DmnPolicyManager.NodePoolElasticityPolicyConfiguration) config);
            
        } else if (config == null) {
            throw new IllegalArgumentException("Policy configuration must not be null");
        } else {
            throw new IllegalArgumentException("Unsupported policy configuration "+config.getClass().getName());
        }
    }
    
    /**
     * A runner, not yet started, for a policy made by the given factory with the configuration's
     * properties.
     */
    PolicyRunner newUserPolicy(UserPolicyFactory factory, UserPolicyConfig config) {
        // No event listeners are added for a user policy, so its cleanup list stays empty. The
        // entry only lets dispose find the runner and remove it.
        UserPolicyRunner result = new UserPolicyRunner(factory, config);
        cleanups.put(result, new CopyOnWriteArrayList<Runnable>());
        return result;
    }
    
    /**
     * Disposes of the runner, and releases what was built for it.
     */
    void dispose(PolicyRunner runner) {
        // The finally block runs the cleanups and removes the entry even when runner.dispose
        // throws; that exception still propagates afterwards.
        try {
            runner.dispose();
        } finally {
            List<Runnable> toRun = cleanups.remove(runner);
            // A runner this factory does not know, or one already disposed, has no list, so only
            // its own dispose is called. Cleanups run in list order, so the listener removal that
            // register puts first runs before any release.
            if (toRun != null) {
                for (Runnable cleanup : toRun) cleanup.run();
            }
        }
    }
    
    private void checkWatermarkType(NodeType type) {
        // Null is rejected explicitly, with the same message as an unsupported type.
        if (type == null || !(Dmn1NodeTypes.isMediator(type) || Dmn1NodeTypes.isMRouter(type) || Dmn1NodeTypes.isTProxy(type))) {
            throw new IllegalArgumentException("Watermark policy needs node type M, MR or TP, not "+type);
        }
    }
    
    private static String nameOf(String baseName, String locationAbbr, String nameSuffix) {
        // Each present part is added after a space. For example, ("Node-Pool Elasticity", "east",
        // null) gives "Node-Pool Elasticity east", and (base, null, null) gives just the base
        // name.
        return baseName + (locationAbbr != null ? " "+locationAbbr : "") + (nameSuffix != null ? " "+nameSuffix : "");
    }
    
    private LocationConstraint checkedConstraint(LocationConstraint constraint) {
        // A missing constraint means any location; only a given constraint is checked.
        if (constraint == null) return LocationConstraint.ANY_LOCATION;
        try {
            LocationConstraintFactory.checkConstraint(constraint);
        } catch (RuntimeException e) {
            // Any runtime failure from the check is rewrapped, so callers always see
            // IllegalArgumentException, with the cause kept.
            throw new IllegalArgumentException("Invalid location constraint "+constraint+": "+e.getMessage(), e);
        }
        return constraint;
    }
    
    /**
     * The given configuration, or if null one derived from the nodes' throughput targets (or
     * their defaults).
     */
    private BasicWatermarkPolicyConfiguration orDefault(BasicWatermarkPolicyConfiguration basic) {
        if (basic != null) return basic;
        // Derived from the nodes listed at the moment of this call.
        return SimplifiedWatermarkPolicyConfiguration.newConfigurationFrom(nodeListProvider.getAllNodes(), null).toBasicConfiguration();
    }
    
    /**
     * The actor for policies in the constrained locations: it converts spares there (asking the
     * provisioning actor for any shortfall), keeps the predicted activity in step, and logs.
     */
    private RecommendationActor newActor(LocationConstraint constraint, List<Runnable> cleanup) {
        // Each call builds a new chain, with plumbing at the bottom, adjusting around it and
        // logging outermost. Shortfalls are passed to the factory's shared provisioning actor.
        PlumbingRecommendationActor plumbing = new PlumbingRecommendationActor(legacyPlumber, provisioningActor, legacyNetworkInfo, nodeListProvider, constraint, true);
        final AdjustingRecommendationActor adjusting = new AdjustingRecommendationActor(plumbing, activityModel, eventDispatcher);
        // Only the adjusting actor needs releasing. The caller's cleanup list carries this release
        // to dispose, or to the failure path of the build.
        cleanup.add(new Runnable() { public void run() {
            adjusting.release();
        }});
        return new LoggingRecommendationActor(adjusting);
    }
    
    private PoolPolicySourceAndActor<String> newMediatorSource(String abbr, LocationConstraint constraint, BasicWatermarkPolicyConfiguration basic, List<Runnable> cleanup) {
        // The actor is built first, as an argument, so its release comes before this source's
        // dispose in the cleanup list.
        final PoolPolicySourceAndActor<String> result = PoolPolicySourceAndActor.forMediators(abbr, constraint, activityModel, nodeListProvider, 
                legacyNetworkInfo, networkInfo, newActor(constraint, cleanup), basic);
        cleanup.add(new Runnable() { public void run() {
            result.dispose();
        }});
        return result;
    }
    
    private PoolPolicySourceAndActor<NodeId> newRouterSource(NodeType type, String abbr, LocationConstraint constraint, BasicWatermarkPolicyConfiguration basic, List<Runnable> cleanup) {
        // Same order as the mediator source: the actor's release is queued before this source's
        // dispose.
        final PoolPolicySourceAndActor<NodeId> result = PoolPolicySourceAndActor.forRouters(type, abbr, constraint, activityModel, nodeListProvider, 
                legacyNetworkInfo, newActor(constraint, cleanup), basic);
        cleanup.add(new Runnable() { public void run() {
            result.dispose();
        }});
        return result;
    }
    
    /**
     * One runner per pool type; several are grouped in an aggregate runner.
     */
    private PolicyRunner newWatermarkPolicy(String baseName, String nameSuffix, String locationAbbr, LocationConstraint locationConstraint,
            BasicWatermarkPolicyConfiguration basicConfiguration, NodeType... types) {
        // All validation (constraint, then configuration for each type) happens before any object
        // is built. An invalid input therefore throws with nothing to clean up.
        LocationConstraint constraint = checkedConstraint(locationConstraint);
        BasicWatermarkPolicyConfiguration basic = orDefault(basicConfiguration);
        for (NodeType type : types) PoolPolicySourceAndActor.checkConfiguration(type, basic);
        String name = nameOf(baseName, locationAbbr, nameSuffix);
        // With locationAbbr "east", each pool is labelled with its type's display abbreviation
        // followed by "@east"; with no abbreviation, only the display abbreviation is used.
        String where = (locationAbbr != null) ? "@"+locationAbbr : "";
        
        // Shared by every pool built in this call, so disposing the one resulting runner releases
        // all of them.
        List<Runnable> cleanup = new CopyOnWriteArrayList<Runnable>();
        List<SinglePolicyRunner> runners = new ArrayList<SinglePolicyRunner>();
        // If building a later pool throws, the cleanups already queued for earlier pools run
        // before the exception is rethrown. Nothing is registered yet, so there are no listeners
        // to remove.
        try {
            for (NodeType type : types) {
                String abbr = type.getDisplayAbbr()+where;
                LegacyPolicy policy;
                if (Dmn1NodeTypes.isMediator(type)) {
                    policy = new WatermarkElasticityPolicy<String>(name+" ("+abbr+")", newMediatorSource(abbr, constraint, basic, cleanup));
                } else {
                    policy = new WatermarkElasticityPolicy<NodeId>(name+" ("+abbr+")", newRouterSource(type, abbr, constraint, basic, cleanup));
                }
                // Each pool gets its own runner, checked at most once every CHECK_PERIOD_MILLIS.
                runners.add(new SinglePolicyRunner(policy, CHECK_PERIOD_MILLIS, true));
            }
        } catch (RuntimeException e) {
            for (Runnable c : cleanup) c.run();
            throw e;
        }
        
        PolicyRunner.PolicyRunnerQueueable result;
        // The specific configurations have one type, so their runner is returned directly. The
        // "all" kind gets an aggregate under the shared name, so its three runners are registered
        // and disposed together.
        if (runners.size() == 1) {
            result = runners.get(0);
        } else {
            AggregatePolicyRunner aggregate = new AggregatePolicyRunner(name);
            for (SinglePolicyRunner runner : runners) aggregate.add(runner);
            result = aggregate;
        }
        return register(result, cleanup);
    }

    private PolicyRunner newInterGeographyPolicy(DmnPolicyManager.InterGeographyPolicyConfiguration config) {
        // Missing parameters fall back to defaults.
        InterGeographyLatencyPolicy.InterGeographyLatencyParameters params = (config.params != null) ? config.params : InterGeographyLatencyPolicy.InterGeographyLatencyParameters.newDefault();
        BasicWatermarkPolicyConfiguration basic = orDefault(config.basicConfiguration);
        // Only the mediator configuration is checked, because the only source built here is a
        // mediator source.
        PoolPolicySourceAndActor.checkConfiguration(Dmn1NodeTypes.MEDIATOR, basic);
        List<Runnable> cleanup = new CopyOnWriteArrayList<Runnable>();
        // The source builds its own actor chain inside newMediatorSource, and a second chain is
        // built on the next line for the policy. Both adjusting actors are released through the
        // same cleanup list.
        PoolPolicySourceAndActor<String> source = newMediatorSource("M-IG", LocationConstraint.ANY_LOCATION, basic, cleanup);
        RecommendationActor actor = newActor(LocationConstraint.ANY_LOCATION, cleanup);
        InterGeographyLatencyPolicy policy = new InterGeographyLatencyPolicy(InterGeographyLatencyPolicy.NAME, nodeListProvider, networkInfo, legacyNetworkInfo, 
                source, actor, plumber.getOptimalNodeUtil(), params);
        return register(new SinglePolicyRunner(policy, CHECK_PERIOD_MILLIS, true), cleanup);
    }
    
    private PolicyRunner newLowestCostPolicy(DmnPolicyManager.LowestCostGeographyPolicyConfiguration config) {
        InterGeographyCostPolicy.InterGeographyCostParameters params = (config.params != null) ? config.params : InterGeographyCostPolicy.InterGeographyCostParameters.newDefault();
        // Parameters are checked whether given or default, before any source or actor exists.
        params.check();
        BasicWatermarkPolicyConfiguration basic = orDefault(config.basicConfiguration);
        PoolPolicySourceAndActor.checkConfiguration(Dmn1NodeTypes.MEDIATOR, basic);
        List<Runnable> cleanup = new CopyOnWriteArrayList<Runnable>();
        // Same layout as the inter-geography policy: one source with its own actor, plus a
        // separate actor for the policy, all released through one list.
        PoolPolicySourceAndActor<String> source = newMediatorSource("M-cost", LocationConstraint.ANY_LOCATION, basic, cleanup);
        RecommendationActor actor = newActor(LocationConstraint.ANY_LOCATION, cleanup);
        InterGeographyCostPolicy policy = new InterGeographyCostPolicy(InterGeographyCostPolicy.NAME, nodeListProvider, networkInfo, legacyNetworkInfo,
                source, actor, plumber.getOptimalNodeUtil(), params);
        return register(new SinglePolicyRunner(policy, CHECK_PERIOD_MILLIS, true), cleanup);
    }
    
    private PolicyRunner newNodePoolElasticityPolicy(DmnPolicyManager.NodePoolElasticityPolicyConfiguration config) {
        // Both the wrapper and the location inside it must be present.
        if (config.location == null || config.location.getLocation() == null) {
            throw new IllegalArgumentException("Node-pool elasticity policy needs a location");
        }
        NodePoolElasticityParameters params = (config.params != null) ? config.params : NodePoolElasticityParameters.newDefault();
        checkNodePoolParameters(params);
        NodePoolElasticityRunner result = new NodePoolElasticityRunner(config.location.getLocation(), config.nameSuffix, params);
        // putIfAbsent makes the one-per-location rule atomic. On a duplicate, the new runner is
        // dropped before it is started or added to cleanups, so nothing needs undoing.
        if (nodePoolLocations.putIfAbsent(result.location, result) != null) {
            throw new IllegalArgumentException("Location "+result.location.getId()+" already has a node-pool elasticity policy");
        }
        // The list stays empty because this runner is never registered for events; it deactivates
        // its own location in dispose.
        cleanups.put(result, new CopyOnWriteArrayList<Runnable>());
        return result;
    }
    
    private static void checkNodePoolParameters(NodePoolElasticityParameters params) {
        // !(rate > 0) also rejects NaN, which a plain rate <= 0 test would let through. For
        // example, spares 0, inactivity 0, rate 0.5 and period 1 pass, while rate 0 or period 0
        // fails.
        if (params.minHotSpares < 0 || params.minInactivityPeriodMillis < 0 || !(params.releaseRatePerSec > 0) || params.checkPeriod <= 0) {
            throw new IllegalArgumentException("Invalid node-pool elasticity parameters (spares and inactivity must not be negative, rate and period must be positive): "+params);
        }
    }
    
    private PolicyRunner register(final PolicyRunner.PolicyRunnerQueueable runner, List<Runnable> cleanup) {
        eventDispatcher.addNodeLifecycleListener(runner);
        eventDispatcher.addLoadListener(runner);
        eventDispatcher.addHandoverListener(runner);
        eventDispatcher.addSwitchoverListener(runner);
        // the runner stops receiving events before the rest is released
        cleanup.add(0, new Runnable() { public void run() {
            eventDispatcher.removeNodeLifecycleListener(runner);
            eventDispatcher.removeLoadListener(runner);
            eventDispatcher.removeHandoverListener(runner);
            eventDispatcher.removeSwitchoverListener(runner);
        }});
        cleanups.put(runner, cleanup);
        return runner;
    }
    
    /**
     * Keeps the location active in the provisioning actor while the policy is started and not
     * suspended: the actor then provisions the nodes asked for there, and releases spares beyond
     * the minimum once the location has been inactive long enough.
     */
    private class NodePoolElasticityRunner implements PolicyRunner {
        /**
         * Not private, so the factory can use it as the key in nodePoolLocations.
         */
        final MontereyLocation location;
        private final String name;
        /**
         * Replaced whole by updateConfiguration, never changed in place. apply reads it under the
         * runner's lock.
         */
        private volatile NodePoolElasticityParameters params;
        private boolean started = false;
        private boolean suspended = false;
        private boolean disposed = false;
        
        NodePoolElasticityRunner(MontereyLocation location, String nameSuffix, NodePoolElasticityParameters params) {
            this.location = location;
            this.name = nameOf("Node-Pool Elasticity", location.getId(), nameSuffix);
            this.params = params;
        }
        
        /**
         * Derives the actor's state from all three flags on every call, so any call order ends
         * correctly. For example, start activates, setSuspended(true) deactivates, and
         * setSuspended(false) activates again with the current params. The location is deactivated
         * even if it was never activated, such as when setSuspended is called before start.
         */
        private void apply() {
            if (started && !suspended && !disposed) {
                provisioningActor.activateLocation(location, params);
            } else {
                provisioningActor.deactivateLocation(location);
            }
        }
        
        @Override public synchronized void start() {
            // A disposed runner cannot be restarted. Calling start again while active re-activates
            // the location with the same parameters.
            if (disposed) throw new IllegalStateException("policy "+name+" already disposed");
            started = true;
            apply();
        }
        
        @Override public synchronized void dispose() {
            // A repeated dispose does nothing.
            if (disposed) return;
            disposed = true;
            // disposed is set before apply, so apply deactivates the location.
            apply();
            // The two-argument remove frees the location only if this runner still holds it.
            // Afterwards, a new node-pool policy can be created for the same location.
            nodePoolLocations.remove(location, this);
        }
        
        @Override public synchronized boolean isDisposed() {
            return disposed;
        }
        
        @Override public String getName() {
            return name;
        }
        
        /**
         * Does nothing; new parameters arrive only through the overload that takes a
         * configuration.
         */
        @Override public void updateConfiguration() {
        }
        
        @Override public synchronized void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
            if (!(config instanceof DmnPolicyManager.NodePoolElasticityPolicyConfiguration)) {
                throw new IllegalArgumentException("Policy "+name+" needs a node-pool elasticity configuration, but got "+config);
            }
            DmnPolicyManager.NodePoolElasticityPolicyConfiguration c = (DmnPolicyManager.NodePoolElasticityPolicyConfiguration) config;
            // A configuration with no location keeps the current one.
            if (c.location != null && !location.equals(c.location.getLocation())) {
                throw new IllegalArgumentException("Policy "+name+" cannot move to another location ("+c.location.getLocation()+")");
            }
            NodePoolElasticityParameters newParams = (c.params != null) ? c.params : NodePoolElasticityParameters.newDefault();
            // Validated before being stored, so a rejected update leaves the old parameters in
            // force. A valid update takes effect at once; after dispose, apply only deactivates
            // again.
            checkNodePoolParameters(newParams);
            params = newParams;
            apply();
        }
        
        @Override public synchronized void setSuspended(boolean suspended) {
            // There is no early return for an unchanged value; apply simply repeats the current
            // state.
            this.suspended = suspended;
            apply();
        }
        
        @Override public synchronized boolean isSuspended() {
            return suspended;
        }
        
        @Override public synchronized String getStatus() {
            // Disposed takes precedence, then suspended, then started, so a suspended runner that
            // was never started reports "suspended".
            return disposed ? "disposed" : suspended ? "suspended" : started ? "active ("+params+")" : "not started";
        }
        
        @Override public String toString() {
            return "PolicyRunner("+name+")";
        }
    }
    
    /**
     * Runs a user policy. A new configuration disposes of the policy and makes a new one with the
     * new properties.
     */
    private class UserPolicyRunner implements PolicyRunner {
        private final UserPolicyFactory factory;
        private final UserPolicyHelper helper = new UserPolicyHelperImpl();
        private UserPolicy policy;
        private boolean started = false;
        private boolean suspended = false;
        private boolean disposed = false;
        
        UserPolicyRunner(UserPolicyFactory factory, UserPolicyConfig config) {
            this.factory = factory;
            // The policy is made during construction. A factory that returns null therefore fails
            // here, before the runner is returned or recorded.
            this.policy = newUserPolicy(config);
        }
        
        private UserPolicy newUserPolicy(UserPolicyConfig config) {
            // Every policy made by this runner, including replacements, receives the same helper
            // and so the same network handle.
            UserPolicy result = factory.newPolicy(config.getKeyValues(), helper);
            if (result == null) throw new IllegalArgumentException("User policy factory "+factory.getName()+" made no policy for "+config.getKeyValues());
            return result;
        }
        
        @Override public synchronized void start() {
            if (disposed) throw new IllegalStateException("policy "+getName()+" already disposed");
            started = true;
            // Starting while suspended only records started; a later setSuspended(false) starts
            // the policy.
            if (!suspended) policy.start();
        }
        
        @Override public synchronized void dispose() {
            if (disposed) return;
            disposed = true;
            policy.dispose();
        }
        
        @Override public synchronized boolean isDisposed() {
            return disposed;
        }
        
        @Override public synchronized String getName() {
            // Read from the current policy, so the name can change after a configuration update
            // replaces it.
            return policy.getName();
        }
        
        /**
         * Does nothing; a user policy changes only through the overload that takes a
         * configuration.
         */
        @Override public void updateConfiguration() {
        }
        
        @Override public synchronized void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
            if (!(config instanceof UserPolicyConfig)) {
                throw new IllegalArgumentException("Policy "+getName()+" needs a user policy configuration, but got "+config);
            }
            if (disposed) throw new IllegalStateException("policy "+getName()+" already disposed");
            // The new policy is made before the old one is disposed, so a factory that throws or
            // returns null leaves the old policy in place and running.
            UserPolicy newPolicy = newUserPolicy((UserPolicyConfig) config);
            policy.dispose();
            policy = newPolicy;
            // The replacement takes on the runner's state: it starts now if the runner is started
            // and not suspended, and otherwise waits for start or resume.
            if (started && !suspended) policy.start();
        }
        
        @Override public synchronized void setSuspended(boolean suspended) {
            // Repeating the current state, or any call after dispose, does nothing. This method
            // therefore never sends two suspends or two resumes in a row.
            if (disposed || this.suspended == suspended) return;
            this.suspended = suspended;
            // Before start only the flag changes; start then honours it.
            if (started) {
                if (suspended) policy.suspend();
                else policy.start();
            }
        }
        
        @Override public synchronized boolean isSuspended() {
            return suspended;
        }
        
        @Override public synchronized String getStatus() {
            return disposed ? "disposed" : suspended ? "suspended" : started ? "active" : "not started";
        }
        
        @Override public String toString() {
            return "PolicyRunner(user policy from "+factory.getName()+")";
        }
    }
    
    /**
     * Gives user policies the factory's topology view and clock. Actions run at once on the
     * calling thread, all against one shared handle.
     */
    private class UserPolicyHelperImpl implements UserPolicyHelper {
        private final NetworkHandle handle = new NetworkHandleImpl();
        
        @Override public Dmn1NetworkInfo getNetworkInfo() {
            return networkInfo;
        }
        
        @Override public DemoClock getClock() {
            return clock;
        }
        
        @Override public void runAction(NetworkAction action) {
            action.run(handle);
        }
    }
    
    /**
     * Each operation starts the change on the async plumber (or provisioner) and returns without
     * waiting for it.
     */
    private class NetworkHandleImpl implements NetworkHandle {
        @Override public void newLpp(int numNodes, MontereyActiveLocation location) {
            // The location is converted to the account-and-location id that the async plumber
            // takes. The other plumber operations below convert their locations the same way.
            plumberAsync.newLpp(numNodes, LocationUtils.toAccountAndLocationId(location));
        }
        @Override public void newTp(int numNodes, MontereyActiveLocation location) {
            plumberAsync.newTp(numNodes, LocationUtils.toAccountAndLocationId(location));
        }
        @Override public void newMr(int numNodes, MontereyActiveLocation location) {
            plumberAsync.newMr(numNodes, LocationUtils.toAccountAndLocationId(location));
        }
        @Override public void newM(int numNodes, MontereyActiveLocation location) {
            plumberAsync.newM(numNodes, LocationUtils.toAccountAndLocationId(location));
        }
        @Override public void newLppBackup(int numNodes, MontereyActiveLocation location) {
            plumberAsync.newLppBackup(numNodes, LocationUtils.toAccountAndLocationId(location));
        }
        @Override public void newSpares(int numSpareNodes, MontereyActiveLocation location) {
            // Spares go to the provisioner, which takes the location unconverted.
            provisioner.createNodesAt(numSpareNodes, location);
        }
        @Override public void revert(NodeId node) {
            plumberAsync.revert(node);
        }
        @Override public void release(NodeId node) {
            plumberAsync.release(node);
        }
        @Override public void migrateSegment(String segmentName, NodeId targetMediator) {
            plumberAsync.migrateSegment(segmentName, targetMediator);
        }
        @Override public void lppRouterSwitchover(NodeId fromNode, NodeId toNode) {
            // Both kinds of switchover map to the same routerSwitchover call.
            plumberAsync.routerSwitchover(fromNode, toNode);
        }
        @Override public void mediatorRouterSwitchover(NodeId fromNode, NodeId toNode) {
            plumberAsync.routerSwitchover(fromNode, toNode);
        }
        @Override public void offload(NodeId node) {
            plumberAsync.offload(node);
        }
        @Override public void sendManagementMessage(NodeId nodeId, Serializable content) {
            // Goes through the management-node plumber rather than the async one, with a fixed
            // label for the receipt.
            plumber.sendManagementMessageWithReceipt(nodeId, content, "user policy message");
        }
    }
}
