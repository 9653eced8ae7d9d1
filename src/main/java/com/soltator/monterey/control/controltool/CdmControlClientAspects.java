/*
 * Groups the control client's callback and lookup interfaces in one holder that cannot be
 * instantiated. Listener interfaces receive events about nodes, segments, handovers, switchovers,
 * load, policies and errors. CdmEventDispatcher pairs add and remove methods for six of those
 * listener types. The two provider interfaces answer lookups of node and segment records.
 * CdmControlClientTool extends most of these, so a single object can both receive the events and
 * serve the lookups.
 */
package com.soltator.monterey.control.controltool;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;

import java.util.List;
import java.util.Map;

public class CdmControlClientAspects {

    /**
     * Private, so the class serves only as a namespace for its nested types.
     */
    private CdmControlClientAspects() {
    }

    public interface NodeLifecycleListener {
        public void onNodeProvisioned(NodeRecord machine);

        public void onNodeRolledOut(NodeRecord machine);

        public void onNodeReverted(NodeRecord machine);

        public void onNodeReleased(NodeRecord machine);

        /**
         * Empty implementation for callers that must pass a listener but want no reaction; its
         * bodies are identical to NodeLifecycleAdapter's.
         */
        public static class Noop implements NodeLifecycleListener {
            @Override
            public void onNodeProvisioned(NodeRecord machine) {
            }

            @Override
            public void onNodeReleased(NodeRecord machine) {
            }

            @Override
            public void onNodeReverted(NodeRecord machine) {
            }

            @Override
            public void onNodeRolledOut(NodeRecord machine) {
            }
        }
    }

    /**
     * Every callback has an empty body, so a subclass overrides only the lifecycle events it
     * needs.
     */
    public static class NodeLifecycleAdapter implements NodeLifecycleListener {
        @Override
        public void onNodeProvisioned(NodeRecord machine) {
        }

        @Override
        public void onNodeReleased(NodeRecord machine) {
        }

        @Override
        public void onNodeReverted(NodeRecord machine) {
        }

        @Override
        public void onNodeRolledOut(NodeRecord machine) {
        }
    }

    public interface RolloutListener {
        public void onRolloutCompleted();
    }

    /**
     * The six types with add and remove pairs are node lifecycle, policies, load, handover,
     * switchover and segment change; other listeners in this class, such as NodeErrorListener,
     * have no register methods here.
     */
    public interface CdmEventDispatcher {
        public void addNodeLifecycleListener(NodeLifecycleListener listener);

        public void removeNodeLifecycleListener(NodeLifecycleListener listener);

        public void addPoliciesChangeListener(PoliciesChangeListener listener);

        public void removePoliciesChangeListener(PoliciesChangeListener listener);

        public void addLoadListener(NodeLoadListener listener);

        public void removeLoadListener(NodeLoadListener listener);

        public void addHandoverListener(HandoverListener listener);

        public void removeHandoverListener(HandoverListener listener);

        public void addSwitchoverListener(SwitchoverListener listener);

        public void removeSwitchoverListener(SwitchoverListener listener);

        public void addSegmentChangeListener(SegmentChangeListener listener);

        public void removeSegmentChangeListener(SegmentChangeListener listener);
    }

    public interface SegmentListProvider {
        /**
         * Keyed by the same string that getSegmentRecord takes.
         */
        public Map<String, SegmentRecord> getAllSegmentRecords();

        public SegmentRecord getSegmentRecord(String segmentId);
    }

    public interface NodeListProvider {
        public List<NodeRecord> getAllNodes();

        public NodeRecord lookup(NodeId nodeId);

        /**
         * Returns the nested WithSubGroups type of NodeGroupActivityModelSet, not the outer type.
         */
        public NodeGroupActivityModelSet.WithSubGroups getNetworkActivityModelSet();

        public List<NodeRecord> getNodesInLocation(MontereyActiveLocation loc);
    }

    public interface ApplicationChangeListener {
        public void onApplicationChanged();
    }

    public interface ControlPlaneChangeListener {
        public void onControlPlaneChanged();
    }

    public interface LocationTreeChangeListener {
        public void onLocationTreeChanged();
    }

    public interface PoliciesChangeListener {
        /**
         * Raw Map with no key or value types, so callers must cast whatever they read from it.
         */
        public void onPoliciesChanged(Map policies);
    }

    public interface NodeLifecycleChangeListener {
        public void onNodesChanged();
    }

    public interface SegmentChangeListener {
        /**
         * Takes an array, so several segments added together arrive in a single call.
         */
        public void onSegmentsAdded(SegmentRecord[] segmentRecords);

        public void onSegmentChangeMediator(SegmentRecord segmentRecord);

        public void onSegmentChangeColour(SegmentRecord segmentRecord);

        public void onSegmentChanged(SegmentRecord segmentRecord);
    }

    public interface SwitchoverListener {
        /**
         * Only the start call carries the source, target and mediator node IDs; complete and
         * failure carry just the segment ID.
         */
        void onSwitchoverStart(String segmentId, NodeId sourceNodeId, NodeId targetNodeId, NodeId mediatorNodeId);

        public void onSwitchoverComplete(String segmentId);

        public void onSwitchoverFailure(String segmentId, String reason);

        /**
         * Carries the ID of the superseded switchover together with source, target and mediator
         * node IDs.
         */
        public void onSwitchoverSuperseded(String segmentId, String supersededSwitchoverId, NodeId sourceNodeId,
                NodeId targetNodeId, NodeId mediatorNodeId);
    }

    public interface HandoverListener {
        /**
         * Start carries both the segment and handover IDs, but complete and failure carry only
         * handoverId, so a listener that needs the segment must keep the mapping from the start
         * call.
         */
        public void onHandoverStart(String segmentId, String handoverId, NodeId sourceNodeId, NodeId targetNodeId);

        public void onHandoverComplete(String handoverId);

        public void onHandoverFailure(String handoverId, String reason);

        public void onHandoverSuperseded(String segmentId, String handoverRef, String supersedingHandoverId,
                NodeId sourceNodeId, NodeId targetNodeId);
    }

    public interface NodeLoadListener {
        /**
         * Notifies topology viewers of updates to the workrate being exhibited on a node.
         */
        public void onWorkrateReport(WorkrateReport report);

        /**
         * Companion to onWorkrateReport, receiving machine-level load reports.
         */
        public void onMachineLoadReport(MachineLoadReport report);
    }

    public interface UserOnlineListener {
        /**
         * One method covers both directions; isOnline false reports a user going offline.
         */
        public void onUserOnline(String userId, boolean isOnline, NodeId residentNode);
    }

    public interface NodeQueueEventListener {
        public void onNodeQueueEvent(String queueName, NodeId nodeId, String details);
    }

    /**
     * Listener interface fired when a status change occurs on a node.
     */
    public interface NodeErrorListener {
        /**
         * Both methods take a message and a Throwable cause; the severity is told only by which
         * method is called.
         */
        void onNodeError(String message, Throwable cause);

        void onNodeWarning(String message, Throwable cause);
    }

}
