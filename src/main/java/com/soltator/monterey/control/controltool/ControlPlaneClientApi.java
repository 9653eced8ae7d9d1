/*
 * Client-side view of a control plane. It lists contact node addresses, takes listener
 * registrations and adds message processors on nodes. It also hands out the plumber, policy,
 * activity, topology, network and geography accessors, plus a DeploymentClientApi for deploying
 * and undeploying applications. Nested marker interfaces let an implementation declare that it
 * needs a login or an address, and ControlPlaneFactory builds an instance for a given
 * ControlClientSession.
 */
package com.soltator.monterey.control.controltool;

import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.apiinternal.CdmBotPlumber;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.control.apiinternal.CdmTopologyInfo;
import com.soltator.monterey.control.apiinternal.GeographySupport;
import com.soltator.monterey.control.basic.MontereyDeploymentDescriptorMarker;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.osgi.BundleSet;

public interface ControlPlaneClientApi {

    public CdmNetworkInfo getNetworkInfo();

    public NodeId[] getControlPlaneContactAddresses();

    /**
     * Typed as Object, so any value compiles; the signature does not restrict which listener
     * interfaces are accepted.
     */
    public void registerListener(final Object listener);

    public void deregisterListener(final Object listener);

    public void initialize();

    public void release();

    public boolean isReleaseDestructive();

    public void addProcessorOnNodes(final MessageProcessor handover);

    public CdmPlumber getPlumber();

    public CdmBotPlumber getBotPlumber();

    public CdmActivityInfo getActivityInfo();

    public CdmPolicyManager getPolicyManager();

    /**
     * Null when the control plane contributes no menu items, so callers must check before use.
     */
    public @Nullable("if does not contribute menu items") MenuItemContributions.CloudsoftMenuContributor getMenuContributor();
    
    public GeographySupport getGeographySupport();

    public DeploymentClientApi getDeploymentClient();
    
    public CdmTopologyInfo getTopologyInfo();

    /**
     * Marker for control planes that require a login.
     */
    public static interface RequiresLogin {
    }

    /**
     * Marker for control planes that require an address.
     */
    public static interface RequiresAddress {
    }

    public interface DeploymentClientApi {
        public MontereyDeploymentDescriptorMarker getDeployedApplication();

        /**
         * Returns a boolean outcome; the overload below also passes a BundleSet along with the
         * descriptor.
         */
        public boolean deployApplication(MontereyDeploymentDescriptorMarker app);

        public boolean deployApplication(MontereyDeploymentDescriptorMarker app, BundleSet bundleSet);

        public void undeploy();

        public boolean isDeployable();

        public boolean isUndeployable();

        public String getReasonCannotUndeployApplication();

        public String getReasonCannotDeployApplication();
    }

    /**
     * Unlike the two markers above, this interface declares a method, getNode, which returns a
     * BasicNode.
     */
    public static interface WithLocalNode {
        public BasicNode getNode();
    }

    /**
     * Being nested in an interface, it is implicitly public despite having no access modifier. It
     * builds a control plane from a session, whose getControlPlaneAccessor returns the same
     * ControlPlaneClientApi type.
     */
    static interface ControlPlaneFactory {
        ControlPlaneClientApi newControlPlane(ControlClientSession session);
    }

}
