/*
 * Turns requests for more nodes into provisioner calls and releases surplus spare nodes,
 * separately for each activated location. Each activated location has an inner actor holding its
 * elasticity parameters and pending provision futures. requestMoreNodes passes a request to the
 * first active location that matches the constraint and has such an actor. While any location is
 * active, a single-thread scheduler runs every 500 ms, dropping finished futures and releasing at
 * most one spare per location per pass. LocationActivityTracker listens to node lifecycle events
 * to record when each location last saw provisioning or rollout and when it gained spares.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProvisioningRecommendationActor {

    private static final Logger LOG = Loggers.getLogger(ProvisioningRecommendationActor.class);
    
    /**
     * Used both as the initial delay and as the repeat period of the trim task, in milliseconds.
     */
    private static final int CHECK_PERIOD = 500; // ms

    private final Dmn1ProvisionerInternalAsync provisioner;
    private final LegacyDmn1Plumber legacyPlumber;
    private final Dmn1NetworkInfo networkInfo;
    /**
     * Built once in the constructor and registered as a lifecycle listener, so it records events
     * even while no location is active.
     */
    private LocationActivityTracker locationActivityTracker;
    
    /**
     * Guarded by this object's monitor, which the public methods and the scheduled task both hold
     * while touching the map.
     */
    private final Map<MontereyLocation, LocationProvisioningRecommendationActor> locations = new LinkedHashMap<MontereyLocation, LocationProvisioningRecommendationActor>();
    
    /**
     * Non-null only between start and stop; release tasks are submitted to this same executor and
     * so run on its single thread.
     */
    private ScheduledExecutorService executor;
    
    public ProvisioningRecommendationActor(Dmn1ProvisionerInternalAsync provisioner, LegacyDmn1Plumber legacyPlumber, CdmControlClientAspects.CdmEventDispatcher eventDispatcher, CdmControlClientAspects.NodeListProvider nodeListProvider, Dmn1NetworkInfo networkInfo) {
    	this.provisioner = provisioner;
        this.legacyPlumber = legacyPlumber;
    	this.networkInfo = networkInfo;
        
        // The tracker seeds spare times from the current spares before it is registered for
        // events.
        locationActivityTracker = new LocationActivityTracker(networkInfo);
        eventDispatcher.addNodeLifecycleListener(locationActivityTracker);
    }
    
    /**
     * The scheduler starts only when the map goes from empty to non-empty, so one executor serves
     * all locations; activating an already active location replaces its actor, dropping its
     * pending records and release state.
     */
    public synchronized void activateLocation(MontereyLocation location, NodePoolElasticityParameters config) {
        if (locations.isEmpty()) {
            start();
        }
        locations.put(location, new LocationProvisioningRecommendationActor(location, config));
    }

    public synchronized void deactivateLocation(MontereyLocation location) {
        locations.remove(location);
        // Removing the last location shuts the executor down; calling this again when nothing is
        // active reaches stop with a null executor, which then does nothing.
        if (locations.isEmpty()) {
            stop();
        }
    }
    
    /**
     * Only the first matching active location that has an actor gets the request; if none match,
     * the request is dropped without error.
     */
    public synchronized void requestMoreNodes(NodeType targetType, int numRequired, LocationConstraint locationConstraint) {
        Collection<MontereyActiveLocation> locations = findLocations(locationConstraint);

        for (MontereyActiveLocation location : locations) {
            LocationProvisioningRecommendationActor locationActor = getLocationActor(location);
            
            if (locationActor !=null) {
                locationActor.requestMoreNodes(targetType, numRequired, location);
                break; // request from first match
            }
        }
    }
    
    private Collection<MontereyActiveLocation> findLocations(LocationConstraint locationConstraint) {
        return LocationUtils.findLocationsMatchingConstraint(networkInfo.getActiveLocations(), locationConstraint);
    }

    /**
     * Fixed-rate runs on one thread never overlap, and each run locks the outer actor so it cannot
     * interleave with activation, deactivation or requests.
     */
    private void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(new Runnable() {
            @Override public void run() {
                synchronized (ProvisioningRecommendationActor.this) {
                    for (LocationProvisioningRecommendationActor locationActor : locations.values()) {
                        locationActor.trimPendingProvisionings();
                        locationActor.trimSpares();
                    }
                }
            }
        }, CHECK_PERIOD, CHECK_PERIOD, TimeUnit.MILLISECONDS);
    }

    private void stop() {
        if (executor != null) {
            // shutdown still runs release tasks already queued but rejects new ones, which is why
            // trimSpares checks isShutdown before submitting.
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Linear scan matching each key against the active location's underlying location; returns
     * null when that location was never activated or has been deactivated.
     */
    private LocationProvisioningRecommendationActor getLocationActor(MontereyActiveLocation location) {
        for (Map.Entry<MontereyLocation,LocationProvisioningRecommendationActor> entry : locations.entrySet()) {
            if (entry.getKey().equals(location.getLocation())) {
                return entry.getValue();
            }
        }
        return null;
    }
    
    private class LocationProvisioningRecommendationActor {
        private final MontereyLocation location;
        /**
         * Holds one record per single-node provision call; done futures stay here until the
         * periodic trim removes them, but getPendingCount already ignores them.
         */
        private final Collection<PendingProvisionRecord> pendingProvisionings = new HashSet<PendingProvisionRecord>();
        private final NodePoolElasticityParameters config;
        /**
         * Wall-clock start of the last release task; 0 makes the first time-since-release huge, so
         * the first release is never rate-limited.
         */
        private long lastReleaseTime = 0;
        /**
         * Set when a release is chosen and cleared in the release task's finally block; while it
         * is set, trimSpares returns without doing anything.
         */
        private AtomicBoolean releasing = new AtomicBoolean(false);
        
        LocationProvisioningRecommendationActor(MontereyLocation location, NodePoolElasticityParameters config) {
            this.location = location;
            this.config = config;
        }
        
        /**
         * Subtracts unfinished matching requests from the target, e.g. numRequired 3 with 1
         * pending gives 2 calls of createNodesAt(1, ...), each tracked separately so partial
         * completion lowers later counts one by one.
         */
        void requestMoreNodes(NodeType targetType, int numRequired, MontereyActiveLocation desiredLocation) {
            // Counting by this actor's location matches records stored under
            // desiredLocation.getLocation(), because getLocationActor selected this actor by that
            // same location.
            int numPending = getPendingCount(targetType, location);
            int additionalRequired = Math.max(0, numRequired-numPending);
            
            LOG.info("Provisioning request: additionalRequired="+additionalRequired+"; numRequired="+numRequired+"; targetType="+targetType+"; location="+location+"; numPending="+numPending);
            
            for (int i = 0; i < additionalRequired; i++) {
                DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(1, desiredLocation);
                pendingProvisionings.add(new PendingProvisionRecord(desiredLocation.getLocation(), targetType, future));
            }
        }

        /**
         * Drops records whose future is done, whether it succeeded or failed, so the set does not
         * keep growing.
         */
        private void trimPendingProvisionings() {
            Iterator<PendingProvisionRecord> iter = pendingProvisionings.iterator();
            while (iter.hasNext()) {
                PendingProvisionRecord record = iter.next();
                if (record.future.isDone()) {
                    iter.remove();
                }
            }
        }
        
        /**
         * Releases at most one spare per call. A spare is released when its location has more
         * spares than minHotSpares, has been inactive for at least minInactivityPeriodMillis, and
         * had no release for at least 1/releaseRatePerSec seconds.
         */
        private void trimSpares() {
            if (releasing.get()) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Provisioning trimSpares: no-op because a release is already in progress");
                }
                return;
            }
            
            for (NodeSummary node : getSpares()) {
                // Always this actor's location, since getSpares filtered on it.
                MontereyLocation location = node.getMontereyLocation();
                long inactivityPeriod = locationActivityTracker.getInactivityTime(location);
                long timeSinceLastRelease = System.currentTimeMillis() - lastReleaseTime;
                // Example: releaseRatePerSec 0.1 gives 1/0.1*1000 = 10000 ms between releases; a
                // rate of 0 gives infinity, which the cast turns into Long.MAX_VALUE so no release
                // passes.
                long minPeriodBetweenReleasesMillis = (long) (1/config.releaseRatePerSec * 1000);
                
                // Inactivity reads 0 when the tracker has no spare time for the location, so with
                // a positive minimum nothing is released until the tracker has seen spares there.
                if (getSpareCount(location) > config.minHotSpares && inactivityPeriod >= config.minInactivityPeriodMillis && timeSinceLastRelease >= minPeriodBetweenReleasesMillis) {
                    LOG.info("Provisioning release: "+"node="+node+"; location="+location+"; " +
                            "inactivityPeriod="+TimeUtils.makeTimeString(inactivityPeriod)+"; timeSinceLastTrim="+TimeUtils.makeTimeString(timeSinceLastRelease));
                    // Set before submission so the next periodic run, on the same thread, sees the
                    // flag and skips.
                    releasing.set(true);
                    
                    if (executor != null && !executor.isShutdown()) {
                        // The release runs as its own task on the single executor thread, so it
                        // starts only after the current trim pass has returned.
                        executor.execute(new Runnable() {
                            @Override public void run() {
                                legacyPlumber.runWithMutex("provisioning-actor-release-nodes", new Runnable() {
                                    @Override public void run() {
                                        try {
                                            // The time is stamped before shutdown, so the rate
                                            // limit counts from the attempt, and the finally block
                                            // clears releasing even if shutdown throws.
                                            lastReleaseTime = System.currentTimeMillis();
                                            legacyPlumber.shutdown(node.getNodeId());
                                        } finally {
                                            releasing.set(false);
                                        }
                                    }
                                }, false);
                            }
                        });
                    }
                    
                    // Stopping after the first qualifying spare keeps each pass to one release for
                    // this location.
                    break;
                }
            }
        }
        
        /**
         * Counts unfinished records of the given type at the given location; done futures are
         * excluded even before the periodic trim removes them.
         */
        private int getPendingCount(NodeType targetType, MontereyLocation location) {
            int result = 0;
            for (PendingProvisionRecord record : pendingProvisionings) {
                if (location.equals(record.location) && record.nodeType.equals(targetType) && !record.future.isDone()) {
                    result++;
                }
            }
            return result;
        }
        
        /**
         * Recomputed from all node summaries on each call, so trimSpares sees the current spare
         * count for every candidate.
         */
        private int getSpareCount(MontereyLocation location) {
            int result = 0;
            for (NodeSummary node : networkInfo.getNodeSummaries().values()) {
                if (node.getType() == Dmn1NodeType.SPARE && location.equals(node.getMontereyLocation())) result++;
            }
            return result;
        }
        
        private Collection<NodeSummary> getSpares() {
            Collection<NodeSummary> result = new ArrayList<NodeSummary>();
            for (NodeSummary node : networkInfo.getNodeSummaries().values()) {
                if (node.getType() == Dmn1NodeType.SPARE && location.equals(node.getMontereyLocation())) result.add(node);
            }
            return result;
        }
    }
    
    /**
     * Fixed record of one provisioning call; equals is not overridden, so the HashSet treats each
     * record as distinct by identity.
     */
    private static class PendingProvisionRecord {
        final MontereyLocation location;
        final NodeType nodeType;
        final DmnFuture<?> future;
        
        public PendingProvisionRecord(MontereyLocation location, NodeType nodeType, DmnFuture<?> future) {
            this.location = location;
            this.nodeType = nodeType;
            this.future = future;
        }
    }
    
    /**
     * Keeps, per location, the time of the last provision or rollout and the time spares were
     * first seen; its event and query methods are synchronized.
     */
    static class LocationActivityTracker implements CdmControlClientAspects.NodeLifecycleListener {
        private final Map<MontereyLocation, Long> activityTimes = new HashMap<MontereyLocation, Long>();
        private final Map<MontereyLocation, Long> spareNodeTimes = new HashMap<MontereyLocation, Long>();

        private final Dmn1NetworkInfo networkInfo;
        
        public LocationActivityTracker(Dmn1NetworkInfo networkInfo) {
            this.networkInfo = networkInfo;
            // Every current spare's location gets the construction time as its spare time; several
            // spares at one location leave a single entry.
            for (NodeId node : networkInfo.getAllSpares()) {
                this.spareNodeTimes.put(networkInfo.getNodeSummary(node).getMontereyLocation(), System.currentTimeMillis());
            }
        }
        
        /**
         * Each loop acts as a plain get because map keys are unique; a missing entry leaves 0.
         */
        synchronized long getInactivityTime(MontereyLocation location) {
            long spareNodeTime = 0;
            for (Map.Entry<MontereyLocation, Long> entry : spareNodeTimes.entrySet()) {
                if (location.equals(entry.getKey())) {
                    spareNodeTime = Math.max(spareNodeTime, entry.getValue());
                }
            }
            long activityTime = 0;
            for (Map.Entry<MontereyLocation, Long> entry : activityTimes.entrySet()) {
                if (location.equals(entry.getKey())) {
                    activityTime = Math.max(activityTime, entry.getValue());
                }
            }
            
            // Measured from the later of the two known times and 0 when the spare time is unknown;
            // e.g. spare time 1000, activity 4000, now 10000 gives 6000.
            long result = (spareNodeTime != 0) ? System.currentTimeMillis()-Math.max(spareNodeTime, activityTime) : 0;
            
            if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.getInactivityTime("+location+"): " +
                    "result="+result+"; " +
                    "spareNodeTime="+(spareNodeTime==0 ? "0" : TimeUtils.makeDateString(spareNodeTime))+"; " +
                    "activityTime="+(activityTime==0 ? "0" : TimeUtils.makeDateString(activityTime)));
            return result;
        }
        
        @Override
        public synchronized void onNodeProvisioned(NodeRecord machine) {
            MontereyLocation location = machine.getMontereyLocation();
            activityTimes.put(location, System.currentTimeMillis());
            
            if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.provisioned("+machine.getNodeId()+"): " +
                    "location="+location+"; activityTime="+getActivityTimeAsStringSafely(location));

            if (!spareNodeTimes.containsKey(location) && hasSpare(location)) {
                spareNodeTimes.put(location, System.currentTimeMillis());
            }
        }

        @Override
        public synchronized void onNodeRolledOut(NodeRecord machine) {
            MontereyLocation location = machine.getMontereyLocation();
            activityTimes.put(location, System.currentTimeMillis());
            
            if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.rolledOut("+machine.getNodeId()+"): " +
                    "location="+location+"; activityTime="+getActivityTimeAsStringSafely(location));

            if (!hasSpare(location)) {
                spareNodeTimes.remove(location);
            }
        }

        @Override
        public synchronized void onNodeReverted(NodeRecord machine) {
            MontereyLocation location = machine.getMontereyLocation();

            if (!spareNodeTimes.containsKey(location) && hasSpare(location)) {
                spareNodeTimes.put(location, System.currentTimeMillis());

                if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.reverted("+machine.getNodeId()+"): " +
                        "location="+location+"; activityTime="+getActivityTimeAsStringSafely(location));

            } else {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.reverted("+machine.getNodeId()+"): " +
                        "location="+location+"; activityTime unchanged="+getActivityTimeAsStringSafely(location));
            }
        }

        @Override
        public synchronized void onNodeReleased(NodeRecord machine) {
            MontereyLocation location = machine.getMontereyLocation();

            if (!hasSpare(location)) {
                spareNodeTimes.remove(location);

                if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.released("+machine.getNodeId()+"): " +
                        "location="+location+"; activityTime="+getActivityTimeAsStringSafely(location));
            } else {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.released("+machine.getNodeId()+"): " +
                        "location="+location+"; activityTime unchanged="+getActivityTimeAsStringSafely(location));
            }
        }
        
        /**
         * True when any node summary at the location has type SPARE.
         */
        private boolean hasSpare(MontereyLocation location) {
            for (NodeSummary node : networkInfo.getNodeSummaries().values()) {
                if (node.getType() == Dmn1NodeType.SPARE && location.equals(node.getMontereyLocation())) return true;
            }
            return false;
        }
        
        /**
         * Used only in log text; shows <unknown> when the location has no recorded activity.
         */
        private String getActivityTimeAsStringSafely(MontereyLocation location) {
            Long time = activityTimes.get(location);
            return time != null ? TimeUtils.makeDateString(time) : "<unknown>";
        }
    }
}
