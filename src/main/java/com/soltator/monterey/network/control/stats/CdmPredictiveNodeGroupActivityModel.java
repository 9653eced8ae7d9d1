/*
 * Predicts a node group's membership and inbound message rate from the current members, each with
 * its own predicted activity, plus two maps of pending joins and leaves. adjustForExpectedAddition
 * and adjustForExpectedRemoval record expectations, and add and remove clear them when the change
 * happens. getExpected ages expectations out on each read. Every change calls dirty, which also
 * invalidates the message-rate averager. getNodes and the averager's recompute consult the maps
 * the same way, so they agree on which nodes count.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.stats.AbstractNodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeActivityModelSet;
import com.soltator.monterey.control.stats.SetAverager;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The predicted behaviour of a group of nodes: each member's predicted activity (see
 * {@link CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1}), plus the nodes expected to
 * join or leave the group.
 * <p>
 * A node expected to join counts as a member with no load until it is added to the group; a node
 * expected to leave stops counting as a member at once, though its activity stays available
 * until it is removed. An expectation that is not met within {@link #EXPECTATION_TIMEOUT_MILLIS}
 * is forgotten.
 */
public class CdmPredictiveNodeGroupActivityModel extends AbstractNodeGroupActivityModelSet.PredictiveNodeGroupActivityModelAbstract {

    private static final Logger LOG = Loggers.getLogger(CdmPredictiveNodeGroupActivityModel.class);

    /**
     * 2*60*1000 = 120000 ms, measured from when the expectation was created.
     */
    static final long EXPECTATION_TIMEOUT_MILLIS = 2*60*1000;
    
    private final CdmGlobalNodeGroupActivityModelSet global;
    
    /**
     * Keyed by node address; the adjust methods each clear the other map first, so through them a
     * node sits in at most one of the two.
     */
    private final Map<NodeId, Expectation> expectedAdditions = new ConcurrentHashMap<NodeId, Expectation>();
    private final Map<NodeId, Expectation> expectedRemovals = new ConcurrentHashMap<NodeId, Expectation>();
    
    /**
     * Inbound msgs/sec over the predicted members; recomputed on every request, as the members'
     * predictions change with their adjustments rather than only on reports.
     */
    private final SetAverager predictedMsgsPerSec;
    
    public CdmPredictiveNodeGroupActivityModel(AbstractNodeGroupActivityModelSet groupInfo, CdmGlobalNodeGroupActivityModelSet global) {
        super(groupInfo);
        this.global = global;
        this.predictedMsgsPerSec = new SetAverager("predicted msgs/sec of "+groupInfo) {
            @Override
            protected void recompute() {
                for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : getAllActivity().entrySet()) {
                    // getAllActivity still holds nodes expected to leave; skipping them here makes
                    // them stop counting at once.
                    if (isExpectedToLeave(entry.getKey())) continue;
                    add(entry.getKey(), msgsPerSecOf(entry.getValue()));
                }
                // Expected joiners not yet known to the group count with a rate of 0; once they
                // are added, the loop above covers them instead.
                for (NodeId expected : getExpected(expectedAdditions).keySet()) {
                    if (!CdmPredictiveNodeGroupActivityModel.this.groupInfo.knowsAddress(expected)) add(expected, 0);
                }
            }
        };
    }
    
    public CdmGlobalNodeGroupActivityModelSet getGlobalModelSet() {
        return global;
    }
    
    public void adjustForExpectedAddition(NodeRecord node) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("expecting "+node.getAddress()+" to join "+this);
        expectedRemovals.remove(node.getAddress());
        // A fresh Expectation restarts the timeout, so expecting the same node again extends its
        // window.
        expectedAdditions.put(node.getAddress(), new Expectation(node));
        dirty();
    }
    
    public void adjustForExpectedRemoval(NodeRecord node) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("expecting "+node.getAddress()+" to leave "+this);
        expectedAdditions.remove(node.getAddress());
        expectedRemovals.put(node.getAddress(), new Expectation(node));
        dirty();
    }
    
    /**
     * True if the node is a member now but is expected to leave.
     */
    public boolean isExpectedToLeave(NodeId node) {
        // Reading through getExpected prunes timed-out removals first, so a stale expectation
        // stops hiding the node.
        return getExpected(expectedRemovals).containsKey(node);
    }

    @Override
    protected synchronized void add(NodeRecord nodeRecord, NodeActivityModelSet blankActivity) {
        // The expected join has happened, so the node now counts through its real record and
        // activity rather than as an expectation.
        expectedAdditions.remove(nodeRecord.getAddress());
        super.add(nodeRecord, blankActivity);
        dirty();
    }
    
    @Override
    protected synchronized void remove(NodeActivityModelSet activity) {
        // Once removed, the node is no longer a member, so its removal expectation is cleared with
        // it.
        expectedRemovals.remove(activity.getNodeRecord().getAddress());
        super.remove(activity);
        dirty();
    }
    
    /**
     * The members as predicted: current members not expected to leave, then the nodes expected
     * to join.
     */
    @Override
    public Collection<NodeRecord> getNodes() {
        List<NodeRecord> result = new ArrayList<NodeRecord>();
        for (NodeRecord node : super.getNodes()) {
            if (!isExpectedToLeave(node.getAddress())) result.add(node);
        }
        for (Expectation expected : getExpected(expectedAdditions).values()) {
            // A joiner the group already knows is listed by super.getNodes, so this check keeps it
            // from appearing twice.
            if (!groupInfo.knowsAddress(expected.node.getAddress())) result.add(expected.node);
        }
        return result;
    }
    
    @Override
    public SetAverager getMsgsPerSecInbound() {
        predictedMsgsPerSec.invalidate();
        return predictedMsgsPerSec;
    }
    
    @Override
    public synchronized void dirty() {
        super.dirty();
        // The averager is this class's own field, so it is invalidated alongside the base state.
        predictedMsgsPerSec.invalidate();
    }
    
    private static double msgsPerSecOf(NodeActivityModel activity) {
        WorkrateReport report = activity.getNodeWorkrate();
        // A missing report or a non-positive period gives 0, which also keeps the division below
        // from dividing by zero.
        if (report == null || report.getReportPeriodDuration() <= 0) return 0;
        TotalMessageWorkrateItem item = (TotalMessageWorkrateItem) report.getWorkrateItem(TotalMessageWorkrateItem.NAME);
        if (item == null) return 0;
        // Count per millisecond scaled to per second: 500 messages over a 10000 ms period gives
        // 500*1000.0/10000 = 50 msgs/sec.
        return item.getReceivedMessageCount() * 1000.0 / report.getReportPeriodDuration();
    }
    
    /**
     * Drops the expectations that have timed out, and returns the map.
     */
    private Map<NodeId, Expectation> getExpected(Map<NodeId, Expectation> expectations) {
        long now = System.currentTimeMillis();
        for (Iterator<Expectation> iter = expectations.values().iterator(); iter.hasNext();) {
            Expectation expected = iter.next();
            // Strictly later: an expectation created at t is kept through t+120000 and dropped
            // after that. The iterator's remove acts on the live ConcurrentHashMap, so pruning
            // changes the field itself.
            if (now > expected.time + EXPECTATION_TIMEOUT_MILLIS) {
                LOG.info("forgetting expected change of "+expected.node.getAddress()+" in "+this+", not seen within "+EXPECTATION_TIMEOUT_MILLIS+"ms");
                iter.remove();
            }
        }
        return expectations;
    }
    
    private static class Expectation {
        final NodeRecord node;
        /**
         * Set when the expectation is built, which starts its timeout.
         */
        final long time = System.currentTimeMillis();
        
        Expectation(NodeRecord node) {
            this.node = node;
        }
    }
}
