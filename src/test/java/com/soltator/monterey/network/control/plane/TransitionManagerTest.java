/*
 * Tests drive a TransitionManager with transitions that never finish by themselves, so each test
 * decides exactly when a transition succeeds or fails. Each test builds a fresh manager through
 * newManager with its own timeout, check period and fix limit, and tearDown releases it. The
 * assertions cover several cases: new transactions are blocked while a transition is active, a
 * failed transition without a fix is reported to the disaster listener, a failed transition is
 * replaced by its fix, a transition is given up after a timeout, and a node going down fixes only
 * the transitions on that node.
 */
package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransitionManagerTest {

    private PlumberTestSupport.RecordingDisasterListener disasterListener;
    private TransitionManager manager;
    private NodeId a = PlumberTestSupport.nodeId(40001);
    
    /**
     * Starts and stays in progress until told to succeed or fail; its fix (if given) replaces it.
     */
    private static class ManualTransition extends Transition {
        /**
         * Transition handed back as the fix. When it is null, generateFixingTransition throws, and
         * the manager is then expected to report the failure as unrecoverable.
         */
        private final Transition fix;
        private final Set<NodeId> affected;
        ManualTransition(Transition fix, Set<NodeId> affected) {
            super(new TransitionDescriptors.NoopDescriptor());
            this.fix = fix;
            this.affected = affected;
        }
        @Override public Set<NodeId> getAffectedNodes() { return affected; }
        /**
         * Starting does nothing, so the transition stays in progress until the test calls succeed
         * or fail.
         */
        @Override protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {}
        @Override protected Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            if (fix == null) throw new UnsupportedOperationException("no fix");
            return fix;
        }
        /**
         * These expose the protected completion hooks, so the test thread can end the transition
         * at a moment it chooses.
         */
        void succeed() { onSuccess(); }
        void fail(Throwable e) { onFailure(e); }
    }

    /**
     * The expected topology uses node a for both of its node arguments. The three ints go into
     * TransitionConfig as timeout, check period and fix limit. The tests that pass timeout 0
     * expect a transition to stay active for at least a second.
     */
    private void newManager(int timeout, int checkPeriod, int maxFixes) {
        manager = new TransitionManager(new ManagementNodeExpectedTopology(new ManagementNodeSegmentInfo(), a, a), disasterListener, 
                new ManagementNodeConfig.TransitionConfig(timeout, checkPeriod, maxFixes));
    }
    
    @Before
    public void setUp() {
        disasterListener = new PlumberTestSupport.RecordingDisasterListener();
    }
    
    @After
    public void tearDown() {
        // Release only when the test actually created a manager.
        if (manager != null) manager.release();
    }

    @Test
    public void testActiveTransitionBlocksNewTransactionsUntilItSucceeds() {
        newManager(0, 50, 3);
        ManualTransition t = new ManualTransition(null, Collections.<NodeId>emptySet());
        manager.executeTransition(t);
        assertFalse(manager.canStartNewTransaction());
        // With a zero wait this returns false at once rather than blocking on the active
        // transition.
        assertFalse(manager.waitForAllTransitionsComplete(0));
        // Success is signalled on the test thread, and the checks that follow expect the manager
        // to be clear already, without any waiting.
        t.succeed();
        assertTrue(manager.canStartNewTransaction());
        assertTrue(manager.waitForAllTransitionsComplete(0));
    }

    @Test
    public void testFailedTransitionWithoutFixIsUnrecoverable() {
        newManager(0, 50, 3);
        ManualTransition t = new ManualTransition(null, Collections.<NodeId>emptySet());
        PlumberTestSupport.RecordingCallback callback = new PlumberTestSupport.RecordingCallback();
        t.addCallback(callback);
        manager.executeTransition(t);
        t.fail(new Exception("boom"));
        
        // The manager reacts to the failure on its own schedule, so this waits up to five seconds
        // instead of using a zero wait.
        assertTrue(manager.waitForAllTransitionsComplete(5000));
        assertNotNull(callback.failure);
        // Exactly one disaster event is expected: the string unrecoverable:noop.
        assertEquals(Collections.singletonList("unrecoverable:noop"), disasterListener.events);
    }

    @Test
    public void testFailedTransitionIsSupersededByItsFix() {
        newManager(0, 50, 3);
        ManualTransition fix = new ManualTransition(null, Collections.<NodeId>emptySet());
        ManualTransition t = new ManualTransition(fix, Collections.<NodeId>emptySet());
        PlumberTestSupport.RecordingCallback callback = new PlumberTestSupport.RecordingCallback();
        t.addCallback(callback);
        manager.executeTransition(t);
        t.fail(new Exception("boom"));
        
        // The failed transition is replaced by its fix, which is now the only active transition.
        // The fix never completes by itself and the timeout is 0, so the one-second wait returns
        // false.
        assertFalse(manager.waitForAllTransitionsComplete(1000));
        assertEquals(Collections.singletonList(fix), manager.getActiveTransitions());
        fix.succeed();
        assertTrue(manager.waitForAllTransitionsComplete(1000));
        // The original transition's callback reports success once its fix succeeds, and no
        // disaster is recorded.
        assertTrue(callback.succeeded);
        assertTrue(disasterListener.events.isEmpty());
    }

    @Test
    public void testTransitionNotCompleteInTimeIsGivenUp() {
        // The timeout is 100 ms, checked every 20 ms, and the fix limit is 0. The transition that
        // never completes is therefore given up, and its failure message is expected to contain
        // "not complete after 100ms".
        newManager(100, 20, 0);
        ManualTransition t = new ManualTransition(null, Collections.<NodeId>emptySet());
        PlumberTestSupport.RecordingCallback callback = new PlumberTestSupport.RecordingCallback();
        t.addCallback(callback);
        manager.executeTransition(t);
        
        assertTrue(manager.waitForAllTransitionsComplete(5000));
        assertTrue(String.valueOf(callback.failure), String.valueOf(callback.failure).contains("not complete after 100ms"));
    }

    @Test
    public void testNodeDownFixesOnlyTransitionsInvolvingTheNode() {
        newManager(0, 50, 3);
        NodeId b = PlumberTestSupport.nodeId(40002);
        ManualTransition fixOfA = new ManualTransition(null, Collections.<NodeId>emptySet());
        ManualTransition onA = new ManualTransition(fixOfA, Collections.singleton(a));
        ManualTransition onB = new ManualTransition(null, Collections.singleton(b));
        manager.executeTransition(onA);
        manager.executeTransition(onB);
        
        // Only onA involves node a, so onA should give way to fixOfA while onB stays active. The
        // replacement happens asynchronously, so the loop polls for up to five seconds.
        manager.onNodeDown(Collections.singleton(a));
        long end = System.currentTimeMillis() + 5000;
        while (!manager.getActiveTransitions().contains(fixOfA) && System.currentTimeMillis() < end) Thread.yield();
        
        Collection<Transition> active = manager.getActiveTransitions();
        assertTrue(active.contains(fixOfA));
        assertTrue(active.contains(onB));
        assertFalse(active.contains(onA));
    }
}
