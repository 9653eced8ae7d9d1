/*
 * Starts real nodes through NetworkNodeStarter from a newline-separated key=value string. One test
 * checks that a node given control.address.Manager sends NODE_ONLINE to that manager node on start
 * and NODE_OFFLINE on shutdown. The same test checks that a health check sent between the nodes is
 * answered. The other test checks the exact error when start gets a number of arguments other than
 * one.
 */
package com.soltator.monterey.node.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class NetworkNodeStarterTest {

    private static final long TIMEOUT = 10 * 1000;
    private static final BasicControlMessageFactory FACTORY = BasicControlMessageFactory.INSTANCE;

    private final List<BasicNode> nodes = new ArrayList<BasicNode>();

    @After
    public void tearDown() {
        for (BasicNode node : nodes) node.shutdown();
    }

    /**
     * Puts the local address with port 0 ahead of the given properties, so each node binds a free
     * port; the node is recorded for tearDown.
     */
    private BasicNode startNode(String properties) {
        NetworkNodeStarter starter = new NetworkNodeStarter(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        starter.start("networkNode.preferredSocketAddress=127.0.0.1:0\n" + properties);
        nodes.add(starter.getNode());
        return starter.getNode();
    }

    @Test
    public void nodeAnnouncesItselfToItsManagerNodeAndGetsHealthCheckAnswered() throws Exception {
        // No manager address is given, so this node announces itself to nobody and acts as the
        // manager for the second node.
        BasicNode first = startNode("cdm.node.creation.uid=first");
        final BlockingQueue<Message> lifecycle = new LinkedBlockingQueue<Message>();
        // Collects the lifecycle messages that reach first; a queue lets the test block until each
        // one arrives.
        first.addProcessor(new MessageProcessor() {
            @Override public boolean acceptsMessage(Message msg) {
                return Arrays.asList("NODE_ONLINE", "NODE_OFFLINE").contains(FACTORY.getType(msg));
            }
            @Override public void processMessage(Message msg) {
                lifecycle.add(msg);
            }
        });

        // The address is turned into its string form so it can go into the second node's
        // properties.
        String managerAddress = JarUrlUtils.toStringUsingDefaultClassloadingContext(first.getRawCommunications().getAddress());
        BasicNode second = startNode("cdm.node.creation.uid=second\ncontrol.address.Manager=" + managerAddress);

        Message online = lifecycle.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no NODE_ONLINE", online);
        assertEquals("NODE_ONLINE", FACTORY.getType(online));
        // The announcement payload is a set of properties naming the new node's address and its
        // creation uid.
        PropertiesContext onlineProps = first.getProperties().instantiateProperties(online.getPayload());
        assertEquals(second.getAddress(), onlineProps.instantiateFromKey("node.Address"));
        assertEquals("second", onlineProps.getProperty("cdm.node.creation.uid"));

        final BlockingQueue<Message> responses = new LinkedBlockingQueue<Message>();
        // The filter matches only a HEALTH_CHECK_RESPONSE with the same correlation id. onFailure
        // does nothing, so a failed check shows up as a null poll below.
        second.getCommunications().sendMessageExpectingResponse(FACTORY.newHealthCheckMessage("check1"), first.getAddress(),
                new Filter<Message>() {
                    @Override public boolean accept(Message msg) {
                        return FACTORY.isType("HEALTH_CHECK_RESPONSE", msg) && "check1".equals(msg.getHeader("correlationId"));
                    }
                },
                new CallbackWithResult<Message>() {
                    @Override public void onSuccess(Message result) {
                        responses.add(result);
                    }
                    @Override public void onFailure(Throwable error) {
                    }
                });
        assertNotNull("no health-check response", responses.poll(TIMEOUT, TimeUnit.MILLISECONDS));

        // Shutting down second sends NODE_OFFLINE to its manager; second is still in the nodes
        // list, so tearDown shuts it down again.
        second.shutdown();
        Message offline = lifecycle.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no NODE_OFFLINE", offline);
        assertEquals("NODE_OFFLINE", FACTORY.getType(offline));
        assertEquals(second.getAddress(), first.getProperties().instantiateProperties(offline.getPayload()).instantiateFromKey("node.Address"));
    }

    @Test
    public void startRequiresExactlyOneArgument() {
        NetworkNodeStarter starter = new NetworkNodeStarter(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        // Zero and two arguments are both rejected with the same message, which quotes the
        // arguments it got.
        for (String[] args : Arrays.asList(new String[0], new String[] {"a=b", "c=d"})) {
            try {
                starter.start(args);
                fail("started with " + Arrays.toString(args));
            } catch (IllegalArgumentException e) {
                assertEquals("Expects single argument being a new-line separated list of key=value pairs; received " + Arrays.toString(args), e.getMessage());
            }
        }
    }
}
