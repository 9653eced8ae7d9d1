/*
 * Wraps a web control-plane client behind the ControlPlaneClientApi interface. The nested Factory
 * builds an instance from a session. A call to initialize then creates and starts a delegate,
 * using the URL and credentials passed in or read from the session. From then on, the accessor,
 * listener and processor methods forward to that delegate. Until initialize runs, the delegate is
 * null: getters return null and the other forwarding calls do nothing. The release method stops
 * the delegate and shuts down the local node if one is set.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.apiinternal.CdmBotPlumber;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.apiinternal.GeographySupport;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.web.client.CredentialsConfig;

import java.util.logging.Logger;

public class WebControlClient implements ControlPlaneClientApi {

    /**
     * Registered under EXTENSION_ID; the interfaces it implements mark this plane as needing an
     * address and a login.
     */
    public static class Factory implements ControlPlaneFactory, RequiresAddress, RequiresLogin {
        public static final String EXTENSION_ID = "com.soltator.monterey.controlplane.remote.web";
        
        @Override
        public WebControlClient newControlPlane(ControlClientSession controlClient) {
            // The session must be an AbstractDmnControlClientSession, or the cast throws
            // ClassCastException. The client gets the session's preferred local IP with port 0,
            // and a null runtime-properties context.
            return new WebControlClient(((AbstractDmnControlClientSession) controlClient).getControlClientTool(), new SocketAddress(((AbstractDmnControlClientSession) controlClient).getPreferredLocalIpAddress(), 0), (PropertiesContext) null, ((AbstractDmnControlClientSession) controlClient));
        }
    }
    
    private static final Logger LOG = Loggers.getLogger(WebControlClient.class);
    
    /**
     * Passed as the network-info poll period in the delegate config that initialize builds.
     */
    private final static int NETWORK_INFO_POLL_PERIOD = 1000;

    private final CdmControlClientTool cdmControlClientTool;
    private final SocketAddress preferredLocalAddress;
    private final PropertiesContext otherRuntimeProperties;
    private final AbstractDmnControlClientSession session;
    
    /**
     * Shut down by release when non-null.
     */
    private BasicNode localNode;
    /**
     * Set by initialize and null before it, which is why every forwarding method checks it first.
     */
    private ControlClientDelegate delegate;

    /**
     * Kept, together with the username, only so that toString can show which plane and user this
     * client is for.
     */
    private String remoteControlPlaneUrl;
    private String remoteControlPlaneUsername;

    private WebControlClient(CdmControlClientTool cdmControlClientTool, SocketAddress preferredLocalAddress, PropertiesContext otherRuntimeProperties, AbstractDmnControlClientSession session) {
        this.cdmControlClientTool = cdmControlClientTool;
        this.preferredLocalAddress = preferredLocalAddress;
        this.otherRuntimeProperties = otherRuntimeProperties;
        this.session = session;
    }
    
    @Override
	public void initialize() {
    	// Reads the URL and credentials from the session. The password goes straight to the
    	// delegate's credentials and is not stored in a field.
    	initialize(session.getRemoteControlPlaneUrl(), session.getRemoteControlPlaneUsername(), session.getRemoteControlPlanePassword());
    }
    
    /**
     * @param controlPlaneUrl URL of the remote web control plane
     */
    public void initialize(String controlPlaneUrl, String username, String password) {
        this.remoteControlPlaneUrl = controlPlaneUrl;
        this.remoteControlPlaneUsername = username;
        
        // The period feeds the delegate's polling of network info; the second flag is passed as
        // false.
        ControlClientDelegate.ControlClientConfig config = new ControlClientDelegate.ControlClientConfig(NETWORK_INFO_POLL_PERIOD, false);
        // Builds the HTTP credentials from the username and password, with the realm name
        // "monterey-management" and the auth method from the web constants.
        CredentialsConfig credentialsConfig = new CredentialsConfig(username, password, "monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD);
        // The delegate must be built and then initialised before any forwarding call returns real
        // data. Calling initialize again replaces the field with a new delegate.
        delegate = ControlClientDelegate.newWebControlClient(cdmControlClientTool, preferredLocalAddress, otherRuntimeProperties, session, config, controlPlaneUrl, credentialsConfig);
        delegate.initialise();
    }

    @Override
	public String toString() {
        // Before initialize runs, both fields are null, so this returns "null @ null".
        return remoteControlPlaneUsername+" @ "+remoteControlPlaneUrl;
    }
    
    @Override
	public void release() {
        // Each step is guarded separately, so release can be called before initialize or when no
        // local node is set.
        if (delegate != null) {
            delegate.release();
        }
        if (localNode != null) {
            localNode.shutdown();
        }
    }
    
    @Override
    public boolean isReleaseDestructive() { 
    	// Releasing this client only tears down local resources, so callers are told release is
    	// not destructive.
    	return false; 
    }

    @Override
	public DeploymentClientApi getDeploymentClient() {
        // Returns null until initialize has created the delegate; the getters below follow the
        // same pattern.
        return (delegate != null) ? delegate.getDeploymentClient() : null;
    }

    @Override
	public MenuItemContributions.CloudsoftMenuContributor getMenuContributor() {
        return (delegate != null) ? delegate.getMenuContributor() : null;
    }

    @Override
	public void addProcessorOnNodes(MessageProcessor processor) {
        // Silently does nothing before initialize; the processor is not queued for later.
        if (delegate != null) {
            delegate.addProcessorOnNodes(processor);
        }
    }
    
    @Override
	public NodeId[] getControlPlaneContactAddresses() {
        return (delegate != null) ? delegate.getControlPlaneContactAddresses() : null;
    }
    
    @Override
	public Dmn1ActivityInfo getActivityInfo() {
        return (delegate != null) ? delegate.getActivityInfo() : null;
    }

    @Override
	public DmnPolicyManager getPolicyManager() {
        return (delegate != null) ? delegate.getPolicyManager() : null;
    }

    @Override
	public GeographySupport getGeographySupport() {
        return (delegate != null) ? delegate.getGeographySupport() : null;
    }

    @Override
	public CdmNetworkInfo getNetworkInfo() {
        return (delegate != null) ? delegate.getNetworkInfo() : null;
    }

    @Override
	public void registerListener(Object potentialListener) {
        if (delegate != null) {
            delegate.registerListener(potentialListener);
        }
    }
    
    @Override
	public void deregisterListener(Object potentialListener) {
        if (delegate != null) {
            delegate.deregisterListener(potentialListener);
        }
    }
    
    @Override
	public CdmBotPlumber getBotPlumber() {
        return (delegate != null) ? delegate.getBotPlumber() : null;
    }
    
    @Override
	public Dmn1PlumberInternalAsync getPlumber() {
        return (delegate != null) ? delegate.getPlumber() : null;
    }

    @Override
	public Dmn1TopologyInfo getTopologyInfo() {
        return (delegate != null) ? delegate.getTopologyInfo() : null;
    }
}
