/*
 * Exercises lossless failover of one segment across loopback nodes, where the test itself sends
 * the management messages. Five nodes take the TP, MR, two mediator and LPP roles. m2 is made m1's
 * backup, and the counter reaches 2. Then m1 is killed and one more increment is left pending on a
 * background thread while the test sends the recovery messages. The pending call must come back as
 * 3 and the next call as 4. That shows the replicated count and the in-flight request both
 * survived.
 */
package com.soltator.monterey.network.resilience.lossless;

import static org.junit.Assert.assertEquals;

import com.soltator.monterey.examples.counter.Counter;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.m.LoopbackRoleNodes;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Lossless resilience between an LPP and the mediators, on loopback nodes driven by the messages
 * the management node sends: a segment's backup is promoted when its mediator dies, keeping its
 * state, and a request sent while the mediator was dead still gets its answer.
 */
public class LosslessResilienceMediationProcessorTest {

    /**
     * A single worker runs the increment that stalls while m1 is dead, which leaves the test
     * thread free to send the recovery messages; shutdownNow in tearDown interrupts it if it is
     * still stuck.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LoopbackRoleNodes roles;

    @Before
    public void setUp() {
        roles = new LoopbackRoleNodes();
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        roles.shutdown();
    }

    @Test
    public void testPromotedBackupKeepsStateAndGetsRequestSentWhileMediatorDead() throws Exception {
        BasicNode tp = roles.newNode();
        BasicNode mr = roles.newNode();
        BasicNode m1 = roles.newNode();
        BasicNode m2 = roles.newNode();
        BasicNode lpp = roles.newNode();
        // Installs LosslessResilienceMediationProcessor on the mediators and
        // LosslessResilienceLppProcessor on the LPP, with m1 and m2 as the two mediators.
        roles.rollout(tp, mr, Arrays.asList(m1, m2), lpp, LosslessResilienceMediationProcessor.class, LosslessResilienceLppProcessor.class);
        
        // The backup list is a snapshot holding only m2. Waiting for the manager to see the
        // response makes sure replication is in place before any counter call, so the two
        // increments below reach m2.
        roles.sendAndWait(m1, Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(roles.transitionId, 
                Dmn1MessageFactory.BackupAddressesRecord.newSnapshot(Collections.singleton(m2.getAddress())), "backups1"));
        roles.waitForTypeAtManager(Dmn1MessageFactory.CHANGE_BACKUP_ADDRESS_LIST_RESPONSE_TYPE);
        
        final Counter counter = roles.getCounter();
        // These two calls build up the state (count 2) that the promoted backup must keep.
        assertEquals(1, counter.increment());
        assertEquals(2, counter.increment());
        // m1 handles this once it has finished (and replicated) the request above
        roles.sendAndWait(m1, Dmn1MessageFactory.INSTANCE.newDescribeMesage());
        
        m1.kill();
        // The increment blocks because its mediator is gone, so it runs on the executor and the
        // test keeps the Future.
        Future<Integer> sentWhileDead = executor.submit(new Callable<Integer>() {
            @Override public Integer call() {
                return counter.increment();
            }
        });
        // The pause lets the request leave the LPP before recovery starts, so it really is sent
        // while no mediator serves the segment.
        TimeUnit.MILLISECONDS.sleep(200);
        
        // recovery as the resilience manager does it in lossless mode: route, promote, notify
        Map<String, NodeId> allocation = Collections.singletonMap(LoopbackRoleNodes.SEGMENT, m2.getAddress());
        roles.sendAndWait(mr, Dmn1MessageFactory.INSTANCE.newRouterUpdateRecoveryMessage(roles.transitionId, allocation));
        roles.sendAndWait(m2, Dmn1MessageFactory.INSTANCE.newPromoteSegmentBackupMessage(roles.transitionId, Collections.singleton(LoopbackRoleNodes.SEGMENT)));
        roles.sendAndWait(lpp, Dmn1MessageFactory.INSTANCE.newNodeDownNotificationMessage(roles.transitionId, m1.getAddress(), Dmn1NodeType.M));
        
        // The promoted m2 held 2, so the request sent while m1 was dead is answered as 3; the
        // timed get fails the test instead of hanging if that answer never comes.
        assertEquals(Integer.valueOf(3), sentWhileDead.get(LoopbackRoleNodes.TIMEOUT, TimeUnit.MILLISECONDS));
        // Later calls go straight to m2 and carry on the same sequence.
        assertEquals(4, counter.increment());
    }
}
