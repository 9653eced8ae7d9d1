/*
 * Runs JmsComms against an ActiveMQ broker that setUp starts on a free loopback port before each
 * test, with every comms built the way a node builds it, through the properties-driven comms
 * factory. setUp also builds the one-element broker list that the subscription calls take.
 * newComms records each comms it makes, so tearDown can dispose them all and then shut the broker
 * down and delete its data directory. Tests publish through one comms and read through another
 * with nextMessage, and the 30-second timeouts bound any wait for a message that never arrives.
 */
package com.soltator.monterey.jms.comms;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.activemq.comms.ActiveMqBrokerAddress;
import com.soltator.monterey.activemq.comms.ActiveMqJmsComms;
import com.soltator.monterey.activemq.comms.ActiveMqPubSubCommsFactory;
import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.io.StreamSource;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * JmsComms over a real embedded ActiveMQ broker on loopback, each comms made by the ActiveMQ comms
 * factory over socket comms.
 */
public class JmsCommsTest {

    /**
     * Broker for the current test; tearDown checks it for null because JUnit still runs tearDown
     * when setUp throws before assigning it.
     */
    private PubSubBroker broker;
    /**
     * Holds only the broker's own address, passed to addSubscriptions and removeSubscriptions as
     * the brokers to act at.
     */
    private List<Address> brokers;
    /**
     * Every comms made by newComms, kept so that tearDown disposes each one even when a test fails
     * midway.
     */
    private final List<JmsComms> comms = new ArrayList<JmsComms>();

    @Before
    public void setUp() throws Exception {
        broker = ActiveMqJmsComms.newBroker("tcp://127.0.0.1:"+freePort());
        brokers = Collections.singletonList(broker.getAddress());
    }

    @After
    public void tearDown() throws Exception {
        // Comms are disposed first, while the broker they are connected to is still running.
        for (JmsComms c : comms) c.dispose();
        if (broker != null) {
            broker.shutdown();
            // newBroker names the data directory after the broker id's suffix
            String id = broker.getAddress().toString().split(" ")[1];
            // Takes the second space-separated token of the address text as the id and strips its
            // broker- prefix, so for an id broker-X the directory removed is activemq-X under the
            // temp dir.
            deleteRecursively(new File(System.getProperty("java.io.tmpdir"), "activemq-"+id.substring("broker-".length())));
        }
    }

    @Test(timeout=30000)
    public void publishedMessageReachesSubscriberOnceWithHeadersAndPayload() {
        JmsComms subscriber = newComms();
        JmsComms publisher = newComms();
        // Two topics in one call; the next line repeats one of them.
        subscriber.addSubscriptions(Arrays.asList("segments.a", "segments.b"), brokers);
        // subscribing again must not add a second consumer
        subscriber.addSubscriptions(Collections.singleton("segments.a"), brokers);

        publisher.publish("segments.a", broker.getAddress(), message("first", "hello".getBytes()));
        // A null payload is allowed; message() builds a BasicMessage with no stream source for it.
        publisher.publish("segments.b", broker.getAddress(), message("second", null));

        // Topics a and b were published in that order by one publisher, so the test expects them
        // in that order here.
        Message first = subscriber.nextMessage();
        assertEquals("first", first.getHeader("id"));
        assertEquals("hello", new String(first.getPayload().getBytes()));
        assertEquals("second", subscriber.nextMessage().getHeader("id"));
        // Zero confirms that the repeated subscription to segments.a did not deliver the first
        // message twice.
        assertEquals(0, subscriber.getIncomingQueueLength());
        // Counts both publishes made through this comms.
        assertEquals(2, publisher.getMessageCounts().getSentMessageCount());
    }

    @Test(timeout=30000)
    public void commsNotSubscribedToTopicDoesNotGetIt() {
        JmsComms subscribed = newComms();
        JmsComms unsubscribed = newComms();
        JmsComms publisher = newComms();
        subscribed.addSubscriptions(Collections.singleton("segments.a"), brokers);
        unsubscribed.addSubscriptions(Arrays.asList("segments.a", "segments.b"), brokers);
        // Removing a leaves only b, so this comms should see b and nothing else.
        unsubscribed.removeSubscriptions(Collections.singleton("segments.a"), brokers);

        publisher.publish("segments.a", broker.getAddress(), message("a", null));
        publisher.publish("segments.b", broker.getAddress(), message("b", null));

        assertEquals("a", subscribed.nextMessage().getHeader("id"));
        // published after "a" by the same comms, so "a" would have arrived first had it been delivered
        assertEquals("b", unsubscribed.nextMessage().getHeader("id"));
    }

    @Test(timeout=30000)
    public void brokerAddressWhereNothingListensFailsClearly() throws IOException {
        // A port reported free and then left unbound gives an address where nothing is listening.
        String url = "tcp://127.0.0.1:"+freePort();
        JmsComms c = newComms();
        try {
            c.addSubscriptions(Collections.singleton("segments.a"), Collections.singleton(new ActiveMqBrokerAddress(url, "nobroker")));
            fail("subscribed at a broker where nothing listens");
        } catch (CommsException e) {
            // The message must begin with the URL that was tried and must carry the socket error
            // text of the refused connection.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot connect to JMS broker "+url));
            assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
        }
    }

    /** Built as a node builds its comms: the factory named by commsClass, over socket comms. */
    private JmsComms newComms() {
        // The comms class and socket address are given as properties under the same keys a node
        // reads.
        PropertiesContext props = new PropertiesContext();
        props.getProperties().add("commsClass", ActiveMqPubSubCommsFactory.class.getName());
        // Port 0 on loopback lets the system choose the port for each comms.
        props.getProperties().add("networkNode.preferredSocketAddress", "127.0.0.1:0");
        // The cast holds because the named factory is the ActiveMQ pub-sub comms factory, whose
        // comms these tests use as JmsComms.
        JmsComms result = (JmsComms) new CommunicationsFactory.PropertiesCommsFactory(
                ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).newComms(props);
        // Recorded before returning, so tearDown disposes it.
        comms.add(result);
        return result;
    }

    private static Message message(String id, byte[] payload) {
        // A null payload maps to a message with no stream source rather than an empty one.
        BasicMessage result = new BasicMessage(payload == null ? null : new StreamSource.ArrayBasedStreamSource(payload));
        result.addHeader("id", id);
        return result;
    }

    /**
     * Depth-first: children go before their directory, since File.delete fails on a non-empty
     * directory. listFiles gives null for a plain file or a missing path, which ends the
     * recursion, and failed deletes are ignored.
     */
    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        f.delete();
    }
}
