package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.node.api.NodeId;

/**
 * An internal interface, extending the typed message interface, to be
 * implemented by the provisioner.
 */
interface ManagementNodeProvisioner extends Dmn1ProvisionerInternalAsync {

    void release();

    /**
     * Node lifecycle notifications; the implementation matches them to provisioning requests in
     * whatever order they arrive.
     */
    void onNodeDown(NodeId nodeId);
    
    void onNodeAdded(NodeSummary nodeSummary);

    void onNodeRemoved(NodeId nodeId);

}
