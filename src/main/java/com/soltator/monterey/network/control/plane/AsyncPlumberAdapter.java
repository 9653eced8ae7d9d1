/*
 * Adapts a ManagementNodePlumber to the asynchronous Dmn1PlumberInternalAsync interface. Most
 * operations create a fresh DmnFuture and hand the matching plumber call to plumber.runWithMutex
 * inside a Runnable with a short label. They then add the future to both the shared
 * Dmn1FuturePlaceholder and this adapter's own Dmn1FutureTracker, and return it. The Runnables
 * never touch their future, so the caller gets it back as soon as it is registered. Single-item
 * overloads wrap their argument in a one-element set or map and reuse the bulk method. kill,
 * dumpDiagnostics and waitForAllTransitionsComplete go straight to the plumber without the mutex.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.executors.Callback;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncPlumberAdapter implements Dmn1PlumberInternalAsync {

    /**
     * Receives every delegated call; each method that registers a new future first wraps its work
     * in this object's runWithMutex.
     */
    private final ManagementNodePlumber plumber;
    /**
     * Supplied from outside, so futures added here are visible to anything else holding the same
     * placeholder; every registered future is added here as well as to taskTracker.
     */
    private final Dmn1FuturePlaceholder dmnFuturePlaceholder;
    /**
     * Created per adapter, so findFuture only sees futures registered by this instance; the done
     * future returned by kill is never added here.
     */
    private final Dmn1FutureTracker taskTracker;
    private final ManagementNodeLocationInfo locationInfo;
    
    public AsyncPlumberAdapter(ManagementNodePlumber plumber, Dmn1FuturePlaceholder dmnFuturePlaceholder, ManagementNodeLocationInfo locationInfo) {
        this.plumber = plumber;
        this.dmnFuturePlaceholder = dmnFuturePlaceholder;
        this.locationInfo = locationInfo;
        this.taskTracker = new Dmn1FutureTracker();
    }
    
    @Override
    public DmnFuture<Object> addSegments(final Collection<SegmentSummary> segments) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();

        plumber.runWithMutex("addSegments", new Runnable() {
            public void run() {
                plumber.addSegments(segments);
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }
    
    @Override
    public DmnFuture<Object> setWorkrateReporting(final long period) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();

        // The mutex label here is initializeWorkrateReporting, not the method name.
        plumber.runWithMutex("initializeWorkrateReporting", new Runnable() {
            public void run() {
                plumber.setWorkrateReporting(period);
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public DmnFuture<Object> migrateSegment(String segment, NodeId newMediator) {
        // A single segment gives a one-element set, so migrateSegments uses the future's task id
        // unchanged as the migration id.
        return migrateSegments(Collections.singleton(segment), newMediator);
    }

    @Override
    public DmnFuture<Object> migrateSegments(final Collection<String> segments, final NodeId newMediator) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();
        // The future's task id becomes the base migration id; it is read into a final local so the
        // anonymous Runnable can capture it.
        final String migrationId = future.getTaskId().getId();

        plumber.runWithMutex("migrateSegments", new Runnable() {
            public void run() {
                int i = 0;
                for (String segment : segments) {
                    // With several segments each gets a suffixed id in iteration order, e.g. task
                    // id 42 and three segments give 42-0, 42-1, 42-2, while one segment keeps 42;
                    // the counter only advances in the multi-segment branch, and Callback.NOOP
                    // means nothing per segment is reported back here.
                    String id = (segments.size() > 1) ? migrationId + "-" + i++ : migrationId;
                    plumber.migrateSegment(segment, newMediator, id, Callback.NOOP);
                }
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }
    
    @Override
    public DmnFuture<Map<String, NodeId>> migrateSegments(final Collection<String> segments, final CloudProviderAccountAndLocationId accountAndLocationId) {
        final DmnFuture<Map<String, NodeId>> future = Dmn1FuturePlaceholder.newFuture();
        final String migrationId = future.getTaskId().getId();

        plumber.runWithMutex("migrateSegments", new Runnable() {
            public void run() {
                int i = 0;
                for (String segment : segments) {
                    String id = (segments.size() > 1) ? migrationId + "-" + i++ : migrationId;
                    plumber.migrateSegment(segment, accountAndLocationId, id, Callback.NOOP);
                }
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> newLpp(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        // newLpp, newLppBackup, newM, newMr and newTp each build a one-entry declarative
        // configuration asking for num nodes of their kind at the given location, and pass their
        // own name as the mutex label.
        return rolloutNodes("newLpp", new NodesRolloutDeclarativeConfiguration.Builder().lpps(accountAndLocationId, num).build());
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLppBackup(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rolloutNodes("newLppBackup", new NodesRolloutDeclarativeConfiguration.Builder().lppBackups(accountAndLocationId, num).build());
    }

    @Override
    public DmnFuture<Collection<NodeId>> newM(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rolloutNodes("newM", new NodesRolloutDeclarativeConfiguration.Builder().ms(accountAndLocationId, num).build());
    }

    @Override
    public DmnFuture<Collection<NodeId>> newMr(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rolloutNodes("newMr", new NodesRolloutDeclarativeConfiguration.Builder().mrs(accountAndLocationId, num).build());
    }

    @Override
    public DmnFuture<Collection<NodeId>> newTp(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rolloutNodes("newTp", new NodesRolloutDeclarativeConfiguration.Builder().tps(accountAndLocationId, num).build());
    }

    @Override
    public DmnFuture<Object> registerExternalLpp(final NodeId node, final String targetIso3166Code, final String configuration) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newFuture();

        plumber.runWithMutex("registerExternalLpp", new Runnable() {
            public void run() {
                plumber.registerExternalLpp(node, targetIso3166Code, configuration);
            }});

        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);

        return future;
    }

    @Override
    public InetSocketAddress registerExternalSatelliteLpp(final String targetIso3166Code, final String configuration) {
    	// The only operation that returns a plain value instead of a future: an anonymous Runnable
    	// can only capture final locals, so an AtomicReference carries the address out, and it is
    	// read once runWithMutex returns. Its mutex label is the same one registerExternalLpp
    	// uses.
    	final AtomicReference<InetSocketAddress> result = new AtomicReference<InetSocketAddress>();

        plumber.runWithMutex("registerExternalLpp", new Runnable() {
            public void run() {
                result.set(plumber.registerExternalSatelliteLpp(targetIso3166Code, configuration));
            }});

        return result.get();
    }

    @Override
    public DmnFuture<Object> unregisterExternalLpp(final NodeId node) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newFuture();

        plumber.runWithMutex("unregisterExternalLpp", new Runnable() {
            public void run() {
                plumber.unregisterExternalLpp(node);
            }});

        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);

        return future;
    }

    /**
     * Shared by the newX helpers, which supply their own label; the public overload below builds
     * its label from the configuration instead.
     */
    private DmnFuture<Collection<NodeId>> rolloutNodes(final String description, final NodesRolloutDeclarativeConfiguration config) {
        final DmnFuture<Collection<NodeId>> future = Dmn1FuturePlaceholder.newFuture();

        plumber.runWithMutex(description, new Runnable() {
            public void run() {
                plumber.rolloutNodes(config);
            }});

        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        
        return future;
    }

    @Override
    public DmnFuture<Collection<NodeId>> rolloutNodes(final NodesRolloutConfiguration config) {
        final DmnFuture<Collection<NodeId>> future = Dmn1FuturePlaceholder.newFuture();

        // The label is built from config's toString, so its text depends on how the configuration
        // prints itself.
        plumber.runWithMutex("rollout: " + config, new Runnable() {
            public void run() {
                plumber.rolloutNodes(config);
            }});

        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        
        return future;
    }

    @Override
    public DmnFuture<Object> offload(NodeId node) {
        // Wraps the node in a one-element set and reuses the bulk overload, so exactly one future
        // is registered either way; release and revert follow the same pattern.
        return offload(Collections.singleton(node));
    }
    
    @Override
    public DmnFuture<Object> offload(final Collection<NodeId> nodes) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();

        plumber.runWithMutex("offload", new Runnable() {
            public void run() {
                plumber.offload(nodes);
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public DmnFuture<Object> release(NodeId node) {
        return release(Collections.singleton(node));
    }
    
    @Override
    public DmnFuture<Object> release(final Collection<NodeId> nodes) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();

        plumber.runWithMutex("release", new Runnable() {
            public void run() {
                plumber.release(nodes);
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public DmnFuture<Object> revert(NodeId node) {
        return revert(Collections.singleton(node));
    }
    
    @Override
    public DmnFuture<Object> revert(final Collection<NodeId> nodes) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();

        plumber.runWithMutex("revert", new Runnable() {
            public void run() {
                plumber.revert(nodes);
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public DmnFuture<Object> routerSwitchover(NodeId node, NodeId newRouter) {
        return routerSwitchover(Collections.singleton(node), newRouter);
    }
    
    @Override
    public DmnFuture<Object> routerSwitchover(final Collection<NodeId> nodes, final NodeId newRouter) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();
        final String switchoverId = future.getTaskId().getId();

        plumber.runWithMutex("routerSwitchover", new Runnable() {
            public void run() {
                int i = 0;
                for (NodeId node : nodes) {
                    // Same suffixing as migrateSegments: two nodes under task id 7 give 7-0 and
                    // 7-1, and a single node keeps 7.
                    String id = (nodes.size() > 1) ? switchoverId + "-" + i++ : switchoverId;
                    plumber.routerSwitchover(node, newRouter, id, Callback.NOOP);
                }
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public void dumpDiagnostics() {
        plumber.dumpDiagnostics();
    }

    @Override
    public DmnFuture<Object> kill(Collection<NodeId> nodes) {
        // Runs outside the mutex and returns an already-completed future holding null; neither
        // dmnFuturePlaceholder nor taskTracker receives it.
        plumber.kill(nodes);
        return Dmn1FuturePlaceholder.<Object>newDoneFuture(null);
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodes() {
        final DmnFuture<Collection<NodeId>> future = Dmn1FuturePlaceholder.newFuture();

        // releaseAllNodes and releaseAllNodesGracefully share the releaseAll label and differ only
        // in which plumber shutdown method they call.
        plumber.runWithMutex("releaseAll", new Runnable() {
            public void run() {
                plumber.shutdownAllNodes();
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        
        return future;
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodesGracefully() {
        final DmnFuture<Collection<NodeId>> future = Dmn1FuturePlaceholder.newFuture();

        plumber.runWithMutex("releaseAll", new Runnable() {
            public void run() {
                plumber.shutdownAllNodesGracefully();
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        
        return future;
    }
    
    @Override
    public DmnFuture<Object> setSegmentLocationConstraints(final Map<String, LocationConstraint> newConstraints) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newFuture();

        plumber.runWithMutex("setSegmentLocationConstraints", new Runnable() {
            public void run() {
                plumber.setSegmentLocationConstraints(newConstraints);
            }});
        
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        
        return future;
    }

    @Override
    public boolean waitForAllTransitionsComplete(final long timeout) {
        // Passes the timeout straight through without taking the mutex; the boolean comes from the
        // plumber.
        return plumber.waitForAllTransitionsComplete(timeout);
    }
    
    @Override
    public DmnFuture<?> findFuture(TaskId id) {
        // Looks only in this adapter's tracker, not in dmnFuturePlaceholder.
        return taskTracker.findTask(id);
    }

	@Override
	public DmnFuture<Object> setSegmentLocationConstraint(String segmentId, LocationConstraint newConstraint) {
		// singletonMap gives an immutable one-entry map, so the bulk path receives exactly this
		// segment's constraint.
		return setSegmentLocationConstraints(Collections.singletonMap(segmentId, newConstraint));
	}
}
