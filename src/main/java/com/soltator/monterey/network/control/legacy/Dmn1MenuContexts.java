/*
 * Carries the data a nodes menu is set up with: the current geography, the selected nodes and
 * locations, and an optional actor that runs custom provisioning over a set of locations. The two
 * string keys name the quick-menu and context-menu setups. The context object and the actor
 * interface are plain holders with no behaviour of their own.
 */
package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

public class Dmn1MenuContexts {

    public static final String NODES_QUICK = "nodes-quick-menu-setup";
    public static final String NODES_CONTEXT = "nodes-context-menu-setup";
    
    public static class NodesMenuContext {
        public MontereyActiveLocation currentGeography;
        public Collection<NodeId> selectedNodes;
        public Collection<MontereyActiveLocation> selectedLocations;
        public CustomProvisioningActor customProvisioningActor;

        /**
         * Delegates with a null actor, so code reading customProvisioningActor must allow for
         * null.
         */
        public NodesMenuContext(MontereyActiveLocation currentGeography, Collection<NodeId> selectedNodes, Collection<MontereyActiveLocation> selectedLocations) {
            this(currentGeography, selectedNodes, selectedLocations, null);
        }
        public NodesMenuContext(MontereyActiveLocation currentGeography, Collection<NodeId> selectedNodes, Collection<MontereyActiveLocation> selectedLocations, CustomProvisioningActor customProvisioningController) {
            // The collections are stored by reference, not copied, so later changes by the caller
            // show through here.
            this.currentGeography = currentGeography;
            this.selectedNodes = selectedNodes;
            this.selectedLocations = selectedLocations;
            this.customProvisioningActor = customProvisioningController;
        }
    }

    public interface CustomProvisioningActor {
    	public void performCustomProvisioning(Dmn1ProvisionerInternalAsync provAsync, Collection<MontereyActiveLocation> locations, ControlClientSession.CdmProgressMonitor mon);
    }
}
