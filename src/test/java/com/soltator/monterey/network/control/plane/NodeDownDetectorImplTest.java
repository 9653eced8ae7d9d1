/*
 * Runs NodeDownDetectorImpl on two socket BasicNodes bound to loopback port 0. The detector runs
 * over the detecting node's comms, and its listener queues each report as a node and description
 * pair. The test checks that no report is made while the target answers, that exactly one report
 * follows the target's shutdown, and what that report holds.
 */
package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The detector, as NodeDownDetectorMain runs it, on socket nodes on loopback.
 */
public class NodeDownDetectorImplTest {

    @Test
    public void stoppedNodeIsReportedDownWithItsOwnAddress() throws Exception {
        BasicNode detecting = new BasicNode(new PropertiesContext(), new BasicSocketCommunications(new SocketAddress("127.0.0.1", 0)), true);
        BasicNode target = new BasicNode(new PropertiesContext(), new BasicSocketCommunications(new SocketAddress("127.0.0.1", 0)), true);
        final BlockingQueue<Object[]> downs = new LinkedBlockingQueue<Object[]>();
        // The listener only enqueues reports, so the test thread can wait on them with a timeout.
        NodeDownDetectorImpl detector = new NodeDownDetectorImpl(detecting.getCommunications(), (node, description) -> downs.add(new Object[] {node, description}),
                new NodeDownDetectorImpl.NodeDownDetectorConfig(100, 5000));
        try {
            NodeId targetId = target.getAddress();
            detector.addNode(targetId);
            Thread.sleep(500);
            // After 500 ms of monitoring a live target, any report would be a false alarm.
            assertTrue("answering node reported down: "+downs, downs.isEmpty());

            target.shutdown();
            // This waits up to 10 s for the first report after the target stops.
            Object[] down = downs.poll(10, TimeUnit.SECONDS);
            assertNotNull("no node-down report", down);
            assertEquals(targetId, down[0]);
            // The description must not contain the detecting node's address followed by a space.
            assertFalse("the description names the detector: "+down[1], ((String) down[1]).contains(detecting.getAddress()+" "));
            Thread.sleep(300);
            // After a further 300 ms there must be no second report for the same node.
            assertEquals("reported once", 0, downs.size());
        } finally {
            // The detector is released before the nodes it uses are shut down.
            detector.release();
            detecting.shutdown();
            target.shutdown();
        }
    }
}
