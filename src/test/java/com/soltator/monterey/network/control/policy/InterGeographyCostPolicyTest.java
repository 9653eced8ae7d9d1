/*
 * Builds an InterGeographyCostPolicy over stubs with three mediators: m1 in london, m2 and m3 in
 * tokyo. A single segment, s1, sits on m1 with workrate 5, and each location's cost comes from the
 * parameters. The stubs record each move in moves and each candidate group passed to
 * findLeastLoadedMediator in leastLoadedAskedOf. runTransactionWithLockOnScope runs its Runnable
 * inline, so the policy acts synchronously within checkAndApplyOn. The tests check that s1 moves
 * to the least-loaded mediator in the cheaper location, and that it stays when the saving is small
 * or the cheaper location is excluded.
 */
package com.soltator.monterey.network.control.policy;

import static com.soltator.monterey.network.control.ControlTestStubs.location;
import static com.soltator.monterey.network.control.ControlTestStubs.nodeId;
import static com.soltator.monterey.network.control.ControlTestStubs.record;
import static com.soltator.monterey.network.control.ControlTestStubs.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.network.control.ControlTestStubs;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.plane.OptimalNodeUtil;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Lowest-cost geography: where a segment is moved to, and when it stays.
 */
public class InterGeographyCostPolicyTest {

    private final NodeId m1 = nodeId(40001), m2 = nodeId(40002), m3 = nodeId(40003);
    private final Map<NodeId, NodeRecord> records = new LinkedHashMap<NodeId, NodeRecord>();
    private final List<String> moves = new ArrayList<String>();
    private final List<Collection<?>> leastLoadedAskedOf = new ArrayList<Collection<?>>();
    
    /**
     * Records are put again on every call, and put replaces entries with the same key. Calling
     * this twice in one test is therefore fine, but moves and leastLoadedAskedOf keep adding
     * across both calls.
     */
    private InterGeographyCostPolicy newPolicy(InterGeographyCostPolicy.InterGeographyCostParameters params) {
        records.put(m1, record(m1, Dmn1NodeTypes.MEDIATOR, location("london")));
        records.put(m2, record(m2, Dmn1NodeTypes.MEDIATOR, location("tokyo")));
        records.put(m3, record(m3, Dmn1NodeTypes.MEDIATOR, location("tokyo")));
        // Answers shared as the base of two stubs; argument 3 of the locking call is the work to
        // run.
        ControlTestStubs.Answers runIt = new ControlTestStubs.Answers()
                .on("runTransactionWithLockOnScope", args -> { ((Runnable) args[3]).run(); return null; });
        
        CdmControlClientAspects.NodeListProvider nodeList = stub(CdmControlClientAspects.NodeListProvider.class, new ControlTestStubs.Answers()
                .on("lookup", args -> records.get(args[0])));
        Dmn1NetworkInfo networkInfo = stub(Dmn1NetworkInfo.class, new ControlTestStubs.Answers()
                .on("getAllSegments", args -> Arrays.asList("s1")));
        // Every segment is reported to live on m1, which is in london.
        LegacyDmn1NetworkInfo legacyNetworkInfo = stub(LegacyDmn1NetworkInfo.class, new ControlTestStubs.Answers(runIt)
                .on("getNodeForTopic", args -> m1));
        // The stub is created from the raw interface type and assigned to a String-typed variable.
        @SuppressWarnings("unchecked")
        LegacyPolicySourceAndActor<String> source = stub(LegacyPolicySourceAndActor.class, new ControlTestStubs.Answers(runIt)
                .on("getAbbr", args -> "M")
                .on("isItemMoveable", args -> true)
                .on("makeWorkrateByItemMap", args -> Collections.singletonMap("s1", 5d)));
        RecommendationActor actor = stub(RecommendationActor.class, new ControlTestStubs.Answers()
                .on("moveSegment", args -> {
                    // Each move is recorded as "segment to address" of the target node's record.
                    moves.add(args[0]+" to "+((NodeRecord) args[2]).getAddress());
                    return null; }));
        OptimalNodeUtil nodes = stub(OptimalNodeUtil.class, new ControlTestStubs.Answers()
                .on("getFilteredNodeSummaries", args -> Arrays.asList(summary(m1), summary(m2), summary(m3)))
                .on("findLeastLoadedMediator", args -> {
                    leastLoadedAskedOf.add((Collection<?>) args[0]);
                    // Always answers m3, whatever the candidates are; the candidates themselves
                    // are checked through leastLoadedAskedOf.
                    return m3; }));
        return new InterGeographyCostPolicy("cost", nodeList, networkInfo, legacyNetworkInfo, source, actor, nodes, params);
    }
    
    private NodeSummary summary(NodeId node) {
        // The summary takes its location from the node's record, so the policy sees london or
        // tokyo for each node.
        return new NodeSummary(node, Dmn1NodeType.M, records.get(node).getMontereyActiveLocation(), "name", "machine", "uid");
    }
    
    private static InterGeographyCostPolicy.InterGeographyCostParameters costs(double london, double tokyo) {
        // Starts from the default parameters and sets only the two location costs.
        InterGeographyCostPolicy.InterGeographyCostParameters result = InterGeographyCostPolicy.InterGeographyCostParameters.newDefault();
        result.costByLocationId.put("london", london);
        result.costByLocationId.put("tokyo", tokyo);
        return result;
    }

    @Test
    public void movesSegmentToLeastLoadedMediatorInCheapestLocation() {
        // With london costing 10 and tokyo 5, s1 on m1 is expected to move to m3, the mediator the
        // stub names as least loaded.
        newPolicy(costs(10, 5)).checkAndApplyOn(Collections.<NodeId>emptyList());
        assertEquals(Arrays.asList("s1 to "+m3), moves);
        // Exactly one lookup is made, and its candidates are only the tokyo mediators, m2 and m3,
        // in summary order.
        assertEquals(Arrays.asList(Arrays.asList(m2, m3)), leastLoadedAskedOf);
    }
    
    @Test
    public void keepsSegmentWhenSavingIsTooSmallOrCheapestIsExcluded() {
        // A saving from 10 to 9.5 is expected to be too small under the default parameters to move
        // s1.
        newPolicy(costs(10, 9.5)).checkAndApplyOn(Collections.<NodeId>emptyList());
        
        InterGeographyCostPolicy.InterGeographyCostParameters excluded = costs(10, 5);
        // Tokyo is cheaper at 5 but is excluded, so there is nowhere cheaper to move to.
        excluded.excludedLocationIds.add("tokyo");
        newPolicy(excluded).checkAndApplyOn(Collections.<NodeId>emptyList());
        
        // moves collects both runs, so an empty list shows that neither run moved s1.
        assertTrue(moves.toString(), moves.isEmpty());
    }
}
