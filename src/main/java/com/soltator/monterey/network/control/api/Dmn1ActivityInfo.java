/*
 * Read access to per-node activity: workrate and machine-load reports, looked up one NodeId at a
 * time or as maps for all nodes. It also gives summarisers that aggregate load, queue length and
 * inbound message rates over a named group of nodes picked by a filter.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.condition.Filter;

import java.util.Collection;
import java.util.Map;

public interface Dmn1ActivityInfo extends CdmActivityInfo {

    WorkrateReport getWorkrateReport(NodeId id);
    MachineLoadReport getMachineLoadReport(NodeId id);
    
    Map<NodeId, WorkrateReport> getAllWorkrateReports();
    Map<NodeId, MachineLoadReport> getAllMachineLoadReports();
    
    /**
     * The filter decides which NodeRecords form the group; the name labels the returned
     * summariser.
     */
    NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> filter);
    
    /**
     * A separate single-method filter; getGroupSummariser takes the generic Filter<NodeRecord>
     * rather than this type.
     */
    public static interface NodeRecordFilter {
        boolean accepts(NodeRecord node);
    }
    
    public static interface NodeGroupActivitySummariser {
        int getNodeCount();
        Collection<NodeId> getNodes();
        double getAveageMachineLoad();
        double getMaxCommsQueueLength();
        double getTotalMsgsPerSecInbound();
        /**
         * The average here sits alongside the total above, so it is per node in the group.
         */
        double getAverageMsgsPerSecInbound();
    }
}
