/*
 * Runs WatermarkElasticityPolicy against FakePool, an in-memory pool that both feeds the policy
 * and records what it does. The policy reads the configuration and per-node and per-item workrates
 * from the pool. It acts through requestMoreNodes, moveOver and releaseNode, and the pool appends
 * each call, in order, to the requests, moves and released lists. Each test fills the pool, runs
 * check() once and compares those lists. Setting the pool's failure field makes getPoolContents
 * throw, to show what a failed check does.
 */
package com.soltator.monterey.network.control.policy;

import static com.soltator.monterey.network.control.ControlTestStubs.nodeId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.proc.MachineLoadData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The elasticity decisions of the watermark policy (grow, shrink, balance) over a pool whose
 * items and workrates the test sets.
 */
public class WatermarkElasticityPolicyTest {

    /**
     * Four distinct node ids; their string forms appear inside the recorded move strings, so the
     * expected moves are built from them.
     */
    private final NodeId n1 = nodeId(40001), n2 = nodeId(40002), n3 = nodeId(40003), n4 = nodeId(40004);
    
    /** node low 0, node high 20, pool low 10, pool high 30 */
    private final FakePool pool = new FakePool(new WatermarksConfiguration(0, 20, 10, 30));
    /**
     * The policy holds this same pool instance, so a test can change the pool's nodes or config
     * before calling check().
     */
    private final WatermarkElasticityPolicy<String> policy = new WatermarkElasticityPolicy<String>("test", pool);

    /**
     * start() comes first because actsOnlyWhileStarted shows a check before start requests
     * nothing. The node list is a copy of the keys, so releases that remove nodes from the pool
     * during the check leave it unchanged.
     */
    private void check() {
        policy.start();
        policy.checkAndApplyOn(new ArrayList<NodeId>(pool.items.keySet()));
    }
    
    @Test
    public void growsTowardsMidpointWhenPredictedWorkrateReachesPoolHighMark() {
        // Two nodes at 30/s each give a pool total of 60 from getPoolPredictedWorkrateTotal.
        pool.node(n1, "a", 30d).node(n2, "b", 30d);
        check();
        // 60 over 2 nodes less 1 headroom is 60/s, at or over 30; for the midpoint 20: 60*2/20
        assertEquals(Arrays.asList(6), pool.requests);
        // Growing only requests nodes; no item is moved.
        assertTrue(pool.moves.isEmpty());
    }
    
    @Test
    public void shrinksByMovingItemsOffColdNodesThenReleasingThem() {
        // Four nodes at 1/s each give a pool total of 4, under the pool low mark of 10.
        pool.node(n1, "a", 1d).node(n2, "b", 1d).node(n3, "c", 1d).node(n4, "d", 1d);
        check();
        // two nodes go (an active pool keeps two); each item to the coldest node not going
        assertEquals(Arrays.asList("a:"+n1+">"+n3, "b:"+n2+">"+n4), pool.moves);
        // Released nodes are also removed from the pool's items, so the pool ends with n3 holding
        // a and c and n4 holding b and d.
        assertEquals(Arrays.asList(n1, n2), pool.released);
        assertTrue(pool.requests.isEmpty());
    }
    
    @Test
    public void balancesHotNodeWithoutMovingTheHotSpot() {
        // With pool marks 5 and 40, the total of 30 lies between them, while n1 at 30 is over the
        // node high mark of 20.
        pool.config = new WatermarksConfiguration(0, 20, 5, 40);
        // Calling node() with no items gives an empty map, so n2 and n3 start at workrate 0.
        pool.node(n1, "a", 20d, "b", 10d).node(n2).node(n3);
        check();
        // moving a (20) would leave its target as hot as n1 was to become; b (10) balances
        assertEquals(Arrays.asList("b:"+n1+">"+n2), pool.moves);
        assertTrue(pool.released.isEmpty());
    }
    
    @Test
    public void adjustingItemsStayAndKeepTheirNodeFromRelease() {
        // Item a's workrate is the ADJUSTING value, cast to Double like any other; the checks
        // below only require that a never moves and n1 is never released.
        pool.node(n1, "a", PoolPolicySourceAndActor.ADJUSTING).node(n2, "b", 1d).node(n3, "c", 1d).node(n4, "d", 1d);
        check();
        // The first argument shows the recorded moves when the assertion fails.
        assertTrue(pool.moves.toString(), !pool.moves.toString().contains("a:"));
        assertTrue(!pool.released.contains(n1));
    }
    
    @Test
    public void actsOnlyWhileStarted() {
        pool.node(n1, "a", 30d).node(n2, "b", 30d);
        // This check comes before start() and must request nothing; the one after suspend() must
        // not either.
        policy.checkAndApplyOn(Arrays.asList(n1, n2));
        policy.start();
        policy.suspend();
        policy.checkAndApplyOn(Arrays.asList(n1, n2));
        assertTrue(pool.requests.isEmpty());
    }
    
    @Test
    public void failedCheckDoesNotEscapeToTheRunner() {
        pool.node(n1, "a", 30d).node(n2, "b", 30d);
        // getPoolContents now throws, so the check below passes only if the exception does not
        // propagate out of check().
        pool.failure = new IllegalStateException("simulated");
        check();
        pool.failure = null;
        policy.checkAndApplyOn(Arrays.asList(n1, n2));
        // A single request of 6 shows that the failed check requested nothing and that the policy
        // still works after the failure is cleared.
        assertEquals(Arrays.asList(6), pool.requests);
    }
    
    /**
     * A pool of nodes holding items with set workrates (a node's is the sum of its items'); moves,
     * releases and requests are recorded, and moves update the items.
     */
    static class FakePool implements LegacyPolicySourceAndActor<String> {
        /**
         * Not final, so a test can swap in other marks before the check.
         */
        WatermarksConfiguration config;
        /**
         * Insertion-ordered, which fixes the node and item order the expected moves and releases
         * depend on.
         */
        final Map<NodeId, Map<String, Double>> items = new LinkedHashMap<NodeId, Map<String, Double>>();
        final List<Integer> requests = new ArrayList<Integer>();
        final List<String> moves = new ArrayList<String>();
        final List<NodeId> released = new ArrayList<NodeId>();
        /**
         * When set, getPoolContents throws it.
         */
        RuntimeException failure;
        
        FakePool(WatermarksConfiguration config) {
            this.config = config;
        }
        
        /**
         * Arguments come in pairs of item name and Double workrate; an odd count throws on the
         * missing workrate. Adding the same node again replaces its items.
         */
        FakePool node(NodeId node, Object... itemsAndWorkrates) {
            Map<String, Double> map = new LinkedHashMap<String, Double>();
            for (int i = 0; i < itemsAndWorkrates.length; i += 2) map.put((String) itemsAndWorkrates[i], (Double) itemsAndWorkrates[i+1]);
            items.put(node, map);
            return this;
        }
        
        @Override public WatermarksConfiguration getConfigurationAsWatermarks() { return config; }
        @Override public String getAbbr() { return "M"; }
        @Override public String getNodeName(NodeId node) { return ""+node; }
        @Override public boolean isInterestedIn(NodeId node) { return items.containsKey(node); }
        /**
         * Sums only positive node workrates, and released nodes are already gone from items.
         */
        @Override public double getPoolPredictedWorkrateTotal() {
            double result = 0;
            for (double w : makeWorkrateByNodeMap().values()) if (w > 0) result += w;
            return result;
        }
        /**
         * Counts the nodes held now, so it drops as nodes are released.
         */
        @Override public int getPoolPredictedSize() { return items.size(); }
        @Override public Set<NodeId> getPoolContents() {
            if (failure != null) throw failure;
            return new LinkedHashSet<NodeId>(items.keySet());
        }
        /**
         * Items at zero or below add nothing. A node not in the pool makes items.get return null
         * and throws.
         */
        @Override public double getWorkrateByNode(NodeId node) {
            double result = 0;
            for (double w : items.get(node).values()) if (w > 0) result += w;
            return result;
        }
        @Override public Map<NodeId, Double> makeWorkrateByNodeMap() {
            Map<NodeId, Double> result = new LinkedHashMap<NodeId, Double>();
            for (NodeId node : items.keySet()) result.put(node, getWorkrateByNode(node));
            return result;
        }
        @Override public Map<String, Double> makeWorkrateByItemMap(NodeId node) {
            // Returns a copy, so changes by the caller leave the pool's items untouched.
            return new LinkedHashMap<String, Double>(items.get(node));
        }
        @Override public NodeRecord getNodeRecord(NodeId nodeId) { return null; }
        @Override public MachineLoadData getMachineLoadData(NodeId nodeId) { return null; }
        @Override public WorkrateReport getWorkrateReport(NodeId nodeId) { return null; }
        @Override public void waitForAllTransitionsComplete() { }
        /**
         * Grants every request in full by returning the number asked for.
         */
        @Override public int requestMoreNodes(int total) {
            requests.add(total);
            return total;
        }
        /**
         * Removing the node takes it out of later totals, sizes and contents.
         */
        @Override public void releaseNode(NodeId node) {
            released.add(node);
            items.remove(node);
        }
        @Override public void releaseNodes(NodeId... nodes) {
            for (NodeId node : nodes) releaseNode(node);
        }
        @Override public boolean isItemMoveable(String item) { return true; }
        @Override public boolean isItemAllowedIn(String item, MontereyLocation loc) { return true; }
        /**
         * Moves the workrate entry between the node maps, so later workrates reflect the move; the
         * new node must still be in the pool or this throws.
         */
        @Override public void moveOver(String item, NodeId oldNode, NodeId newNode) {
            moves.add(item+":"+oldNode+">"+newNode);
            items.get(newNode).put(item, items.get(oldNode).remove(item));
        }
        /**
         * Runs the transaction at once on the calling thread, with no locking.
         */
        @Override public void runTransactionWithLockOnScope(String name, Object target, LegacyDmn1NetworkInfo.MutexScope scope, Runnable transaction) {
            transaction.run();
        }
    }
    }
