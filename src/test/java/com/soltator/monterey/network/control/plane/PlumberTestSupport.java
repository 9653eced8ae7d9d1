package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Fakes for driving the plumbing classes without a network: node ids, locations, a control node
 * whose processors can be handed messages directly, comms that record what is sent (and
 * acknowledge receipts at once), and recording listeners.
 */
class PlumberTestSupport {

    static NodeId nodeId(int port) {
        return new BasicNodeId(new SocketAddress("127.0.0.1", port));
    }
    
    /**
     * The abbreviation is the id upper-cased, so location("london", ...) gets abbreviation
     * "LONDON". The provider is fixed to "simulator" and the location belongs to the null cloud
     * account.
     */
    static MontereyActiveLocation location(String id, String iso3166) {
        return new MontereyActiveLocationImpl(new MontereyLocationBuilder(id).withAbbr(id.toUpperCase()).withIso3166Codes(iso3166).withProvider("simulator").build(), CloudAccountIdImpl.NULL_ACCOUNT);
    }
    
    static String typeOf(Message msg) {
        return BasicControlMessageFactory.INSTANCE.getType(msg);
    }

    /**
     * Communications that go nowhere; the node is never started.
     */
    static class NullCommunications implements Communications {
        private final Address address;
        NullCommunications(int port) {
            this.address = new SocketAddress("127.0.0.1", port);
        }
        @Override public Address getAddress() { return address; }
        /**
         * nextMessage throws, so anything that pulls from the incoming queue fails at once; every
         * other call is a silent no-op, and the count getters return null.
         */
        @Override public Message nextMessage() { throw new UnsupportedOperationException(); }
        @Override public void addUnqueuedMessageConsumer(Filter<Message> f, Consumer<Message> c) {}
        @Override public void sendMessage(Message message, Address to) {}
        @Override public void sendMessageExpectingResponse(Message m, Address a, Filter<Message> f, CallbackWithResult<Message> c) {}
        @Override public void dispose() {}
        @Override public MessageCounts getMessageCounts() { return null; }
        @Override public MessageCounts peekMessageCounts() { return null; }
        @Override public int getIncomingQueueLength() { return 0; }
    }
    
    /**
     * A control node that keeps its processors, so tests can deliver messages to them.
     */
    static class ControlNode extends BasicNode {
        /**
         * Copy-on-write, so deliver iterates a snapshot: a processor added while a message is
         * being delivered sees only later messages, and adding never disturbs the loop.
         */
        final List<MessageProcessor> added = new CopyOnWriteArrayList<MessageProcessor>();
        ControlNode(int port) {
            super(new PropertiesContext(), new NullCommunications(port), false);
        }
        /**
         * Registers with BasicNode first, then records, so the processor is held both by the node
         * and by this list, in the order added.
         */
        @Override public void addProcessor(MessageProcessor processor) {
            super.addProcessor(processor);
            added.add(processor);
        }
        /**
         * Offers the message to every recorded processor in registration order, and each one that
         * accepts it processes it synchronously on the caller's thread. If none accepts, the
         * message is silently dropped.
         */
        void deliver(Message msg) {
            for (MessageProcessor p : added) {
                if (p.acceptsMessage(msg)) p.processMessage(msg);
            }
        }
    }
    
    /**
     * One recorded send; equals is not overridden, so tests compare through type() and destination
     * rather than whole Sent objects.
     */
    static class Sent {
        final Message msg;
        final NodeId destination;
        Sent(Message msg, NodeId destination) {
            this.msg = msg;
            this.destination = destination;
        }
        String type() {
            return typeOf(msg);
        }
        /**
         * Renders as "type->destination", which keeps a list of sends readable in assertion
         * messages.
         */
        @Override public String toString() {
            return type()+"->"+destination;
        }
    }
    
    /**
     * Records every message; receipts succeed at once unless failing is set for the destination.
     */
    static class RecordingComms extends SimpleNodeComms {
        /**
         * Every send in order across all destinations, so positions in this list give the relative
         * send order.
         */
        final List<Sent> sent = new CopyOnWriteArrayList<Sent>();
        /**
         * Destinations whose receipted sends fail; it is consulted at send time, so adding a node
         * affects only later sends.
         */
        final Collection<NodeId> failing = new CopyOnWriteArrayList<NodeId>();
        
        RecordingComms() {
            // The base gets no node and no communications, so only the overridden send methods may
            // be exercised.
            super(null, null);
        }
        /**
         * Plain sends are recorded but never checked against failing.
         */
        @Override public void sendMessage(Message msg, NodeId destination) {
            sent.add(new Sent(msg, destination));
        }
        /**
         * The message is recorded either way, then the callback runs before this returns. It gets
         * onFailure with an exception naming the destination if that destination is in failing,
         * otherwise onSuccess.
         */
        @Override public void sendMessageWithReceipt(Message msg, NodeId destination, String description, Callback callback) {
            sent.add(new Sent(msg, destination));
            if (failing.contains(destination)) {
                callback.onFailure(new Exception("failing "+destination));
            } else {
                callback.onSuccess();
            }
        }
        /**
         * Sends to one destination, in send order; empty if there are none.
         */
        List<Sent> to(NodeId destination) {
            List<Sent> result = new ArrayList<Sent>();
            for (Sent s : sent) if (s.destination.equals(destination)) result.add(s);
            return result;
        }
        List<String> typesTo(NodeId destination) {
            List<String> result = new ArrayList<String>();
            for (Sent s : to(destination)) result.add(s.type());
            return result;
        }
        /**
         * Searches from the end for the latest match. Like indexOf it returns -1 when nothing
         * matches, so a comparison of two positions must first check that both were found.
         */
        int lastIndexOf(String type, NodeId destination) {
            for (int i = sent.size()-1; i >= 0; i--) {
                if (sent.get(i).type().equals(type) && sent.get(i).destination.equals(destination)) return i;
            }
            return -1;
        }
        /**
         * First matching position in the whole sent list, so indexOf(x, a) < indexOf(y, b) means x
         * reached a before y reached b.
         */
        int indexOf(String type, NodeId destination) {
            for (int i = 0; i < sent.size(); i++) {
                if (sent.get(i).type().equals(type) && sent.get(i).destination.equals(destination)) return i;
            }
            return -1;
        }
    }
    
    /**
     * isDown always answers false. Only suspicion reports and ignore requests are recorded,
     * duplicates included and the duration dropped.
     */
    static class RecordingNodeDownDetector implements NodeDownDetector {
        final List<NodeId> suspects = new CopyOnWriteArrayList<NodeId>();
        final List<NodeId> ignored = new CopyOnWriteArrayList<NodeId>();
        @Override public void release() {}
        @Override public boolean isDown(NodeId target) { return false; }
        @Override public void addNode(NodeId target) {}
        @Override public void removeNode(NodeId target) {}
        @Override public void ignoreNodeFor(NodeId target, long duration, TimeUnit units) { ignored.add(target); }
        @Override public void reportSuspect(NodeId target) { suspects.add(target); }
    }
    
    /**
     * The constraint, segment-loss and unrecoverable callbacks append a tag followed by the uid,
     * segment collection, node id or transition kind. The rest append only a fixed tag, so tests
     * can match exact strings.
     */
    static class RecordingDisasterListener implements DisasterListener {
        final List<String> events = new CopyOnWriteArrayList<String>();
        @Override public void onSegmentLocationConstraintViolation(SegmentSummary summary, String msg) { events.add("violation:"+summary.getUid()); }
        @Override public void onSegmentLocationConstraintUnsatisfiable(SegmentSummary summary, String msg) { events.add("unsatisfiable:"+summary.getUid()); }
        @Override public void onLppRecovered(NodeId failedLpp, NodeId newLpp) { events.add("lppRecovered"); }
        @Override public void onMediatorRecovered(NodeId oldMediator, Map<String, NodeId> newMediators) { events.add("mediatorRecovered"); }
        @Override public void onRecoveredFromNodeFailed(NodeId nodeId, Dmn1NodeType type) { events.add("recovered"); }
        @Override public void onInsufficientLppResilience(NodeId nodeId, int a, int b) { events.add("insufficientLpp"); }
        @Override public void onInsufficientMediatorResilience(NodeId nodeId, int a, int b) { events.add("insufficientM"); }
        @Override public void onSegmentsStatePartiallyLost(Collection<String> segments) { events.add("partiallyLost:"+segments); }
        @Override public void onSegmentsStateLost(Collection<String> segments) { events.add("lost:"+segments); }
        @Override public void onLppStateLost(NodeId nodeId) { events.add("lppLost"); }
        @Override public void onUnrecoverableNodeDown(NodeId nodeId, Dmn1NodeType type, Throwable t) { events.add("unrecoverableNodeDown:"+nodeId); }
        @Override public void onUnrecoverableTransition(TransitionDescriptors.TransitionDescriptor transition, Throwable t) { events.add("unrecoverable:"+transition.getKind()); }
    }
    
    /**
     * The fields are volatile, so a completion made on another thread is visible to the asserting
     * thread. Nothing is reset, so a success followed by a failure leaves both set.
     */
    static class RecordingCallback implements Callback {
        volatile boolean succeeded;
        volatile Throwable failure;
        @Override public void onSuccess() { succeeded = true; }
        @Override public void onFailure(Throwable error) { failure = error; }
    }
    
    /**
     * Copies into a fresh ArrayList, in the collection's iteration order, so list equality can be
     * asserted.
     */
    static <T> List<T> list(Collection<T> c) {
        return new ArrayList<T>(c);
    }
    
    static List<String> noStrings() {
        return Collections.emptyList();
    }
}
