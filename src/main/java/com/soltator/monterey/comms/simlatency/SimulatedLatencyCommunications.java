/*
 * Wraps a Communications so that outgoing messages can be delayed by the destination's location.
 * With latency on, this node's address is reported as an AddressWithLocation carrying its
 * geography. sendMessage looks up the destination's location in the latency table, hands the send
 * to a DelayedExecutor when the delay is positive, and always passes the unwrapped address to the
 * delegate. Every other call forwards to the delegate unchanged. The factories return a pub-sub
 * subclass whenever the delegate supports pub-sub, so instanceof checks on the wrapper give the
 * same answer as on the delegate.
 */
package com.soltator.monterey.comms.simlatency;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SimulatedLatencyCommunications implements Communications, Communications.InjectableCommunications, WorkrateContributor {

    private final Communications delegate;
    private final DelayedExecutor executor;
    private final Address address;
    private final boolean useLatency;
    /**
     * The map is replaced as a whole, never edited in place, so a sender thread reads either the
     * old table or the new one through the volatile reference.
     */
    private volatile Map<String,Integer> latencies;
    
    
    /**
     * No executor thread is created here, the address is the delegate's own, updateLatencies
     * throws, and every send goes straight through.
     */
    public static SimulatedLatencyCommunications newInstanceCompatibleWithNoLatency(Communications delegate) {
        if (delegate instanceof PubSubCommunications) {
            return new SimulatedLatencyCommunicationsWithPubsub(null, delegate, false);
        } else {
            return new SimulatedLatencyCommunications(null, delegate, false);
        }
    }

    /**
     * The geography becomes the location in this node's wrapped address.
     */
    public static SimulatedLatencyCommunications newInstanceWithLatency(String geography, Communications delegate) {
        if (delegate instanceof PubSubCommunications) {
            return new SimulatedLatencyCommunicationsWithPubsub(geography, delegate, true);
        } else {
            return new SimulatedLatencyCommunications(geography, delegate, true);
        }
    }

    /**
     * Pub-sub operations go straight to the delegate, with no simulated latency.
     */
    private static class SimulatedLatencyCommunicationsWithPubsub extends SimulatedLatencyCommunications implements PubSubCommunications {
        private final PubSubCommunications pubSubDelegate;
        
        private SimulatedLatencyCommunicationsWithPubsub(String geography, Communications delegate, boolean useLatency) {
            super(geography, delegate, useLatency);
            pubSubDelegate = (PubSubCommunications) delegate;
        }
        
        @Override
        public void addSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters) {
            pubSubDelegate.addSubscriptions(topics, upstreamRouters);
        }

        @Override
        public void publish(String topic, Address router, Message msg) {
            pubSubDelegate.publish(topic, router, msg);
        }

        @Override
        public void removeSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters) {
            pubSubDelegate.removeSubscriptions(topics, upstreamRouters);
        }
    }

    private SimulatedLatencyCommunications(String geography, Communications delegate, boolean useLatency) {
        this.useLatency = useLatency;
        this.delegate = delegate;
        // The executor exists only with latency on; dispose checks for null for this reason.
        this.executor = (useLatency) ? new DelayedExecutor(delegate.getAddress()+"-SimulatedLatency") : null;
        this.address = (useLatency ? new AddressWithLocation(geography, delegate.getAddress()) : delegate.getAddress());
        this.latencies = new HashMap<String, Integer>();
    }

    public void updateLatencies(Map<String, Integer> newLatencies) {
        if (!useLatency) {
            throw new IllegalStateException("Comms "+address+" configured with no-latency");
        }
        // Copying the map keeps later changes to the caller's map out of the table in use.
        this.latencies = new HashMap<String, Integer>(newLatencies);
    }
    
    @Override
    public Address getAddress() {
        return address;
    }

    @Override
    public Message nextMessage() {
        return delegate.nextMessage();
    }

    @Override
    public void sendMessageExpectingResponse(Message m, Address dest, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
        delegate.sendMessageExpectingResponse(m, dest, responseFilter, callback);
    }

    @Override
    public void addUnqueuedMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
        delegate.addUnqueuedMessageConsumer(filter, consumer);
    }

    @Override
    public void sendMessage(final Message message, final Address destination) {
        // The delegate never receives an AddressWithLocation, but the latency lookup below uses
        // the original destination, because only that carries the location.
        final Address destinationUnwrapped;
        if (destination instanceof AddressWithLocation) {
            destinationUnwrapped = ((AddressWithLocation)destination).getWrappedAddress();
        } else {
            destinationUnwrapped = destination;
        }
        int latency = getLatencyFor(destination);

        // On the delayed path the caller returns at once, and a failure during the later send is
        // logged by the executor's runner instead of reaching the caller.
        if (useLatency && latency > 0) {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    delegate.sendMessage(message, destinationUnwrapped);
                }
            }, latency, TimeUnit.MILLISECONDS);
        } else {
            try {
                delegate.sendMessage(message, destinationUnwrapped);
            } catch (CommsException e) {
                // A failure that may be a remote node failure is rethrown with the destination the
                // caller passed, which may be the wrapped form, rather than the unwrapped one.
                if (e.couldBeNodeRemoteNodeFailure()) {
                    throw new CommsException(e.getMessage(), destination, e.getCause());
                }
                throw e;
            }
        }
    }

    @Override
    public int getIncomingQueueLength() {
        return delegate.getIncomingQueueLength();
    }

    @Override
    public MessageCounts getMessageCounts() {
        return delegate.getMessageCounts();
    }

    @Override
    public MessageCounts peekMessageCounts() {
        return delegate.peekMessageCounts();
    }

    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        if (delegate instanceof WorkrateContributor) {
            ((WorkrateContributor)delegate).contributeWorkrateItems(report);
        }
    }

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        return (delegate instanceof WorkrateContributor) ? ((WorkrateContributor) delegate).peekWorkrateItems() : Collections.<WorkrateItem>emptySet();
    }

    @Override
    public void dispose() {
        // The executor is stopped first, so queued delayed sends are never run against a disposed
        // delegate.
        if (executor!=null) executor.shutdownNow();
        delegate.dispose();
    }

    @Override
    public void injectMessage(Message message) {
        if (delegate instanceof InjectableCommunications) {
            ((InjectableCommunications)delegate).injectMessage(message);
        } else {
            // The wrapper is declared injectable whatever its delegate is, so this is checked only
            // at call time.
            throw new IllegalStateException("Must not call injectMessage, as delegate is not injectable: delegate="+delegate+" of type "+delegate.getClass());
        }
    }

    private int getLatencyFor(Address destination) {
        if (destination instanceof AddressWithLocation) {
            String location = ((AddressWithLocation)destination).getLocation();
            Integer latency = latencies.get(location);
            // A location that is not in the table, or a plain address, gives 0 and a direct send;
            // with the table {eu=50}, a destination at "eu" is delayed 50 ms, and one at "us" is
            // sent immediately.
            return (latency != null) ? latency.intValue() : 0;
        } else {
            return 0;
        }
    }
}
