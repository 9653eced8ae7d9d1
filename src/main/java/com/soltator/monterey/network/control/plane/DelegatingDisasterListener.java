/*
 * Fans each disaster event out to a set of DisasterListeners fetched from a retriever. Each event
 * method asks the retriever for the current listeners afresh and calls the same method on each one
 * with the same arguments. Listeners that appear or disappear between events are therefore picked
 * up. Retrievers come in three forms: one backed by an OSGi ServiceTracker, one holding a single
 * fixed listener, and one that concatenates others. Listeners are called in the order returned, on
 * the caller's thread, and an exception from one propagates and skips the rest.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyFactory;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class DelegatingDisasterListener implements DisasterListener {
    
    public interface DisasterListenerRetriever {
        public Collection<DisasterListener> getListeners();
    }
    
    /**
     * Tracks services registered under the UserPolicyFactory class name and keeps those that
     * implement DisasterListener.
     */
    public static class OsgiDisasterListenerRetriever implements DisasterListenerRetriever {
        private final ServiceTracker serviceTracker;
        
        public OsgiDisasterListenerRetriever(BundleContext bundleContext) {
            // With a null customizer, the tracker keeps the service objects as registered. Opening
            // it here starts tracking, so getListeners works right after construction.
            serviceTracker = new ServiceTracker(bundleContext, UserPolicyFactory.class.getName(), null);
            serviceTracker.open();
        }

        @Override
        public Collection<DisasterListener> getListeners() {
            // ServiceTracker.getServices returns null rather than an empty array when nothing is
            // tracked, hence the check.
            Object[] services = serviceTracker.getServices();
            if (services == null) {
                return Collections.emptyList();
            } else {
                Collection<DisasterListener> result = new ArrayList<DisasterListener>();
                for (Object service : services) {
                    // Services of the tracked type that don't also implement DisasterListener are
                    // skipped.
                    if (service instanceof DisasterListener) result.add((DisasterListener)service);
                }
                return result;
            }
        }
    }
    
    /**
     * Concatenates the lists of its retrievers in argument order. A listener returned by two
     * retrievers is called twice per event, and with no retrievers the result is empty.
     */
    public static class AggregatingDisasterListenerRetriever implements DisasterListenerRetriever {
        private final DisasterListenerRetriever[] retrievers;
        
        public AggregatingDisasterListenerRetriever(DisasterListenerRetriever ...retrievers) {
            this.retrievers = retrievers;
        }
        
        @Override
        public Collection<DisasterListener> getListeners() {
            Collection<DisasterListener> result = new ArrayList<DisasterListener>();
            for (DisasterListenerRetriever retriever : retrievers) {
                result.addAll(retriever.getListeners());
            }
            return result;
        }
    }
    
    public static class ConstantDisasterListenerRetriever implements DisasterListenerRetriever {
        private Collection<DisasterListener> listeners;
        
        public ConstantDisasterListenerRetriever(DisasterListener listener) {
            // The singleton collection is fixed at construction, so every event goes to that one
            // listener.
            listeners = Collections.singleton(listener);
        }
        
        @Override
        public Collection<DisasterListener> getListeners() {
            return listeners;
        }
    }
    
    /**
     * Not final and package-visible; whichever retriever is held when an event arrives is the one
     * used.
     */
    DisasterListenerRetriever listenerRetriever;
    
    public DelegatingDisasterListener(DisasterListenerRetriever listenerRetriever) {
        this.listenerRetriever = listenerRetriever;
    }

    @Override
    public void onInsufficientLppResilience(NodeId master, int replicas, int numDesired) {
        // The retriever is queried per event rather than once. With the OSGi variant, each call
        // builds a fresh list reflecting the services currently tracked.
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            listener.onInsufficientLppResilience(master, replicas, numDesired);
        }
    }

    @Override
    public void onInsufficientMediatorResilience(NodeId master, int replicas, int numDesired) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            listener.onInsufficientMediatorResilience(master, replicas, numDesired);
        }
    }

    @Override
    public void onLppRecovered(NodeId failedNode, NodeId replacementNode) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            listener.onLppRecovered(failedNode, replacementNode);
        }
    }

    @Override
    public void onLppStateLost(NodeId failedNode) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            listener.onLppStateLost(failedNode);
        }
    }

    @Override
    public void onMediatorRecovered(NodeId failedNode, Map<String, NodeId> replacementSegmentAllocation) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            // Every listener receives the same map instance, so a change one listener makes to it
            // is seen by the listeners after it.
            listener.onMediatorRecovered(failedNode, replacementSegmentAllocation);
        }
    }

    @Override
    public void onRecoveredFromNodeFailed(NodeId failedNode, Dmn1NodeType nodeType) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            listener.onRecoveredFromNodeFailed(failedNode, nodeType);
        }
    }

    @Override
    public void onSegmentsStateLost(Collection<String> segments) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            listener.onSegmentsStateLost(segments);
        }
    }

    @Override
    public void onSegmentsStatePartiallyLost(Collection<String> segments) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            listener.onSegmentsStatePartiallyLost(segments);
        }
    }

    @Override
    public void onUnrecoverableNodeDown(NodeId failedNode, Dmn1NodeType nodeType, Throwable e) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            // The throwable is forwarded as given; nothing here logs or wraps it.
            listener.onUnrecoverableNodeDown(failedNode, nodeType, e);
        }
    }

    @Override
    public void onUnrecoverableTransition(TransitionDescriptors.TransitionDescriptor transition, Throwable e) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            listener.onUnrecoverableTransition(transition, e);
        }
    }

    @Override
    public void onSegmentLocationConstraintViolation(SegmentSummary segment, String description) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            listener.onSegmentLocationConstraintViolation(segment, description);
        }
    }

    /**
     * Called when a segment's location-policies cannot ever be met (i.e. because not enough 
     * tps/lpps for the location constraints to ever be met).
     */
    @Override
    public void onSegmentLocationConstraintUnsatisfiable(SegmentSummary segment, String description) {
        for (DisasterListener listener : listenerRetriever.getListeners()) {
            // The segment and description reach each listener unchanged, as in every other event
            // method.
            listener.onSegmentLocationConstraintUnsatisfiable(segment, description);
        }
    }
}
