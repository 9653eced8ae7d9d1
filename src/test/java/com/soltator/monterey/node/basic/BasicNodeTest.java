/*
 * Tests how BasicNode dispatches messages: control messages jump ahead of queued dataplane
 * messages, and resilience messages run on the replication thread. It also covers composite
 * messages, delivery receipts, superseded transitions and adding or reverting processors. Each
 * test builds a node over socket comms on an ephemeral local port and adds processors. It starts
 * the node thread, then feeds messages in through injectMessage on the comms of the node it just
 * made. Processors record what they saw in thread-safe lists, because node threads write them
 * while the test thread polls them against a shared timeout.
 */
package com.soltator.monterey.node.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicNodeCapacityItem;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.javalang.JarUrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class BasicNodeTest {

    /**
     * Upper bound in milliseconds for every polling wait and latch in these tests.
     */
    private static final long TIMEOUT = 10 * 1000;
    private static final BasicControlMessageFactory FACTORY = BasicControlMessageFactory.INSTANCE;

    /**
     * Every node created here, shut down in tearDown.
     */
    private final List<BasicNode> nodes = new ArrayList<BasicNode>();
    private final List<BasicSocketCommunications> otherComms = new ArrayList<BasicSocketCommunications>();
    /**
     * Comms of the most recently created node; injectMessage calls go to whichever node newNode
     * made last.
     */
    private BasicSocketCommunications comms;

    @After
    public void tearDown() {
        for (BasicNode node : nodes) node.shutdown();
        for (BasicSocketCommunications c : otherComms) c.dispose();
    }

    private BasicSocketCommunications newComms() {
        // Port 0 lets the OS pick a free port, so tests don't clash.
        return new BasicSocketCommunications(new SocketAddress("127.0.0.1", 0));
    }

    /**
     * Overwrites the comms field, so the injected messages reach this node. addDefaultProcessors
     * decides whether the node's own control processors, such as the ones for add-processor and
     * revert messages, are installed.
     */
    private BasicNode newNode(PropertiesContext props, boolean addDefaultProcessors) {
        comms = newComms();
        BasicNode node = new BasicNode(props, comms, addDefaultProcessors);
        nodes.add(node);
        return node;
    }

    /** records the types of the messages it accepts, and the thread kind each ran in */
    private static class RecordingProcessor implements MessageProcessor {
        /**
         * Message types this processor accepts; all other types are left to other processors.
         */
        final List<String> types;
        /**
         * Copy-on-write list, because node threads append to it while the test thread reads its
         * size and contents.
         */
        final List<String> processed = new CopyOnWriteArrayList<String>();
        BasicNode node;
        RecordingProcessor(BasicNode node, String... types) {
            this.node = node;
            this.types = Arrays.asList(types);
        }
        @Override
        public boolean acceptsMessage(Message msg) {
            return types.contains(FACTORY.getType(msg));
        }
        @Override
        public void processMessage(Message msg) {
            // The replication thread is checked first, so a message is labelled "main" only when
            // it did not run on the replication thread.
            String thread = node.isReplicationThread() ? "replication" : node.isMainThread() ? "main" : "other";
            processed.add(FACTORY.getType(msg) + "@" + thread);
        }
        /**
         * Polls every 10 ms until count entries exist or TIMEOUT passes. The check uses >=, so
         * extra entries pass here and are caught by the exact list assertions afterwards.
         */
        void awaitCount(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + TIMEOUT;
            while (processed.size() < count && System.currentTimeMillis() < end) Thread.sleep(10);
            assertTrue("processed " + processed + ", expected " + count, processed.size() >= count);
        }
    }

    /** blocks the thread running it until released */
    private static class BlockingProcessor implements MessageProcessor {
        /**
         * Counted down once the "block" message is running, which tells the test the processing
         * thread is now busy.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        /**
         * Counted down by the test to let the blocked thread carry on.
         */
        final CountDownLatch release = new CountDownLatch(1);
        @Override
        public boolean acceptsMessage(Message msg) {
            return "block".equals(FACTORY.getType(msg));
        }
        @Override
        public void processMessage(Message msg) {
            entered.countDown();
            try {
                // The wait is bounded by TIMEOUT, so a test that never releases still frees the
                // node thread.
                release.await(TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the node can see the interruption, for example
                // during shutdown.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Finds the BasicNodeCapacityItem among the node's workrate items, which reports its incoming
     * queue lengths; throws AssertionError if the node has none.
     */
    private BasicNodeCapacityItem capacity(BasicNode node) {
        for (WorkrateItem item : node.peekWorkrateItems()) {
            if (item instanceof BasicNodeCapacityItem) return (BasicNodeCapacityItem) item;
        }
        throw new AssertionError("no capacity item");
    }

    @Test
    public void controlMessagesOvertakeQueuedDataplaneMessages() throws Exception {
        BasicNode node = newNode(new PropertiesContext(), false);
        BlockingProcessor blocker = new BlockingProcessor();
        RecordingProcessor recorder = new RecordingProcessor(node, "d1", "d2", "c1");
        node.addProcessor(blocker);
        node.addProcessor(recorder);
        node.startThread();

        comms.injectMessage(FACTORY.newTypedMessage("block"));
        // Waits until the main thread is stuck in the blocker, so the next three messages can only
        // queue up.
        assertTrue(blocker.entered.await(TIMEOUT, TimeUnit.MILLISECONDS));
        comms.injectMessage(FACTORY.newTypedMessage("d1"));
        comms.injectMessage(FACTORY.newTypedMessage("d2"));
        // c1 is a control message and arrives last, after the two dataplane messages.
        comms.injectMessage(FACTORY.newTypedControlMessage("c1"));

        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls until the capacity item shows c1 in the control queue and d1 and d2 in the
        // dataplane queue. Only then are all three queued together, so the order they run in comes
        // from the queues and not from when they arrived.
        while (!(capacity(node).getIncomingControlQueueLength() == 1 && capacity(node).getIncomingDataplaneQueueLength() == 2)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        blocker.release.countDown();

        recorder.awaitCount(3);
        // c1 runs first even though it arrived last, and d1 then d2 keep their arrival order, all
        // on the main thread.
        assertEquals(Arrays.asList("c1@main", "d1@main", "d2@main"), recorder.processed);
    }

    @Test
    public void resilienceMessagesRunInReplicationThreadAndOthersInMainThread() throws Exception {
        BasicNode node = newNode(new PropertiesContext(), false);
        RecordingProcessor recorder = new RecordingProcessor(node, "r", "c", "d", "uncategorised");
        node.addProcessor(recorder);
        node.startThread();

        comms.injectMessage(FACTORY.newTypedResilienceMessage("r"));
        // Each message is awaited before the next is sent, because the replication thread and the
        // main thread would otherwise race and the recorded order would vary.
        recorder.awaitCount(1);
        comms.injectMessage(FACTORY.newTypedControlMessage("c"));
        recorder.awaitCount(2);
        comms.injectMessage(FACTORY.newTypedMessage("d"));
        recorder.awaitCount(3);
        // Built straight from BasicMessage with only a type header and no category, to show an
        // uncategorised message goes to the main thread.
        Message uncategorised = new com.soltator.monterey.comms.basic.BasicMessage(null,
                StringKeyValuePair.pair(BasicControlMessageFactory.TYPE_HEADER, "uncategorised"));
        comms.injectMessage(uncategorised);
        recorder.awaitCount(4);

        assertEquals(Arrays.asList("r@replication", "c@main", "d@main", "uncategorised@main"), recorder.processed);
    }

    @Test
    public void compositeMessageIsProcessedAsItsMessagesInOrder() throws Exception {
        BasicNode node = newNode(new PropertiesContext(), false);
        final List<String> values = new CopyOnWriteArrayList<String>();
        RecordingProcessor recorder = new RecordingProcessor(node, "m1", "m2", "m3") {
            @Override
            public void processMessage(Message msg) {
                super.processMessage(msg);
                try {
                    // Reads the payload back as properties and takes key k, which shows each inner
                    // message keeps its own payload.
                    values.add(node.getProperties().instantiateProperties(msg.getPayload()).getProperty("k"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        node.addProcessor(recorder);
        node.startThread();

        Message composite = FACTORY.newCompositeMessage(Arrays.asList(
                FACTORY.newTypedMessageWithProperties("m1", StringKeyValuePair.pair("k", "v1")),
                FACTORY.newTypedMessageWithProperties("m2", StringKeyValuePair.pair("k", "v2")),
                FACTORY.newTypedMessageWithProperties("m3", StringKeyValuePair.pair("k", "v3"))));
        comms.injectMessage(composite);

        recorder.awaitCount(3);
        // Three entries from one injected message: the composite is split into its parts, each
        // handled in turn on the main thread.
        assertEquals(Arrays.asList("m1@main", "m2@main", "m3@main"), recorder.processed);
        assertEquals(Arrays.asList("v1", "v2", "v3"), values);
    }

    @Test
    public void deliveryReceiptsGoToManagerAfterProcessing() throws Exception {
        BasicSocketCommunications manager = newComms();
        otherComms.add(manager);
        final BlockingQueue<Message> receipts = new LinkedBlockingQueue<Message>();
        manager.addUnqueuedMessageConsumer(new Filter<Message>() {
            @Override public boolean accept(Message msg) {
                String type = FACTORY.getType(msg);
                return "DELIVERY_RECEIPT".equals(type) || "DELIVERY_RECEIPT_ERROR".equals(type);
            }
        }, new Consumer<Message>() {
            @Override public void consume(Message msg) {
                receipts.add(msg);
            }
        });
        PropertiesContext props = new PropertiesContext();
        props.getProperties().add("control.address.Manager", JarUrlUtils.toStringUsingDefaultClassloadingContext(manager.getAddress()));
        BasicNode node = newNode(props, false);
        node.addProcessor(new MessageProcessor() {
            @Override public boolean acceptsMessage(Message msg) {
                return Arrays.asList("ok", "fails", "forwarded").contains(FACTORY.getType(msg));
            }
            @Override public void processMessage(Message msg) {
                // A processor that throws, to show the failure comes back as an error receipt.
                if (FACTORY.isType("fails", msg)) throw new IllegalStateException("simulated failure");
                // Removing the receipt id while processing stops any receipt for r0, which is why
                // the first receipt polled below is r1.
                if (FACTORY.isType("forwarded", msg)) msg.getEnvelope().removeAll("requestReceiptId");
            }
        });
        node.startThread();

        comms.injectMessage(withReceipt(FACTORY.newTypedMessage("forwarded"), "r0"));
        comms.injectMessage(withReceipt(FACTORY.newTypedMessage("ok"), "r1"));
        comms.injectMessage(withReceipt(FACTORY.newTypedMessage("fails"), "r2"));
        // No processor takes this type, so it gets an error receipt as well.
        comms.injectMessage(withReceipt(FACTORY.newTypedMessage("nobodyAccepts"), "r3"));

        Message first = receipts.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull(first);
        assertEquals("DELIVERY_RECEIPT", FACTORY.getType(first));
        assertEquals("r1", first.getHeader("responseReceiptId"));

        Message second = receipts.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull(second);
        assertEquals("DELIVERY_RECEIPT_ERROR", FACTORY.getType(second));
        assertEquals("r2", second.getHeader("responseReceiptId"));
        // The error receipt's payload is the serialized throwable, and it carries the processor's
        // exception message.
        Throwable cause = (Throwable) node.getProperties().instantiate(second.getPayload());
        assertTrue(""+cause, cause.getMessage().contains("simulated failure"));

        Message third = receipts.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull(third);
        assertEquals("DELIVERY_RECEIPT_ERROR", FACTORY.getType(third));
        assertEquals("r3", third.getHeader("responseReceiptId"));
    }

    /**
     * Adds the receipt id header to the message and returns the same message, so the call can wrap
     * a factory call inline.
     */
    private static Message withReceipt(Message msg, String receiptId) {
        msg.addHeader("requestReceiptId", receiptId);
        return msg;
    }

    @Test
    public void messagesOfSupersededTransitionAreDropped() throws Exception {
        BasicNode node = newNode(new PropertiesContext(), false);
        RecordingProcessor recorder = new RecordingProcessor(node, "t");
        node.addProcessor(recorder);
        node.startThread();

        BasicControlMessageFactory.TransitionId first = new BasicControlMessageFactory.TransitionId("first");
        // second is built with first as its other argument, so once second has been seen, a later
        // message of first is dropped; third is unrelated and gets through.
        BasicControlMessageFactory.TransitionId second = new BasicControlMessageFactory.TransitionId(
                new BasicControlMessageFactory.TransitionId("second"), first);
        BasicControlMessageFactory.TransitionId third = new BasicControlMessageFactory.TransitionId("third");
        comms.injectMessage(FACTORY.newTypedTransitionMessage("t", first));
        comms.injectMessage(FACTORY.newTypedTransitionMessage("t", second));
        comms.injectMessage(FACTORY.newTypedTransitionMessage("t", first));
        comms.injectMessage(FACTORY.newTypedTransitionMessage("t", third));

        // Expects the first, second and third messages to be accepted and the resent first to be
        // dropped.
        recorder.awaitCount(3);
        // Gives a fourth, wrongly accepted message time to show up before the exact-count check.
        Thread.sleep(100);
        assertEquals(3, recorder.processed.size());
    }

    /** added by class name through an add-processor message */
    public static class AddedProcessor implements MessageProcessor, NodeAttachable {
        /**
         * Static and shared across tests, so a test that uses it clears it first.
         */
        static final List<String> events = new CopyOnWriteArrayList<String>();
        @Override public void preAttach(Node source) {
            events.add("attached");
        }
        @Override public void postDetach(Node source) {
            events.add("detached");
        }
        @Override public boolean acceptsMessage(Message msg) {
            return FACTORY.isType("work", msg);
        }
        @Override public void processMessage(Message msg) {
            events.add("work");
        }
    }

    /**
     * Waits without asserting; the exact list comparisons that follow report any shortfall.
     */
    private static void awaitEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (AddedProcessor.events.size() < count && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    @Test
    public void addProcessorMessageAddsProcessorAndRevertRemovesIt() throws Exception {
        AddedProcessor.events.clear();
        // Default processors are needed here, because they handle the add-processor and revert
        // messages.
        BasicNode node = newNode(new PropertiesContext(), true);
        RecordingProcessor marker = new RecordingProcessor(node, "mark");
        node.startThread();

        comms.injectMessage(FACTORY.newAddProcessorMessage(new BasicControlMessageFactory.TransitionId("t1"), AddedProcessor.class));
        comms.injectMessage(FACTORY.newTypedMessage("work"));
        // Waits for "attached" and "work" before adding the marker, so the marker comes after the
        // added processor.
        awaitEvents(2);
        node.addProcessor(marker);

        // The revert removes every processor added after the defaults, so AddedProcessor gets
        // postDetach and the marker goes too.
        comms.injectMessage(FACTORY.newRevertMessage(new BasicControlMessageFactory.TransitionId("t2")));
        comms.injectMessage(FACTORY.newTypedMessage("work"));
        comms.injectMessage(FACTORY.newTypedMessage("mark"));
        awaitEvents(3);
        // Gives the second "work" and the "mark" message time to reach any processor that still
        // accepts them; the assertions expect that none does.
        Thread.sleep(200);

        assertEquals(Arrays.asList("attached", "work", "detached"), AddedProcessor.events);
        // the marker was added after the defaults too, so the revert removed it
        assertEquals(Collections.emptyList(), marker.processed);
    }
}
