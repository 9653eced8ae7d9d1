/*
 * Runs a whole control plane inside the current JVM for the simulator and exposes it as a control
 * client. initialize builds a node with socket communications and an embedded management node for
 * simulator locations, deploys a cloud environment on it and starts the node thread. It then
 * creates a delegate that reaches the management node either directly or through its web API. Most
 * interface methods forward to that delegate, returning null or doing nothing before it exists.
 * release disposes policies and releases nodes gracefully, then shuts down the delegate,
 * management node and control node. The two nested factories differ only in the web-API flag they
 * pass.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.apiinternal.CdmBotPlumber;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.apiinternal.GeographySupport;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.dsl.MontereyLocationsDsl;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.ManagementNodeConfig;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.node.basic.NoopBundleContext;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.io.FileUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A control plane client that connects to a control plane that is running in the same JVM.
 * 
 * It can be the case that a few different control clients are all running in that same JVM,
 * hence the class is not a singleton.
 */
public class LocalhostControlClient implements ControlPlaneClientApi, ControlPlaneClientApi.WithLocalNode {

    private static final Logger LOG = Loggers.getLogger(LocalhostControlClient.class);

	/**
	 * Network-info poll periods for the delegate config: the shorter one is used by the direct
	 * delegate and the longer one by the web delegate.
	 */
	private static final int NETWORK_INFO_DIRECT_POLL_PERIOD = 100;
	private static final int NETWORK_INFO_WEB_POLL_PERIOD = 500;

	/**
	 * Builds a client that calls the management node directly; the session must be an
	 * AbstractDmnControlClientSession or the casts throw ClassCastException.
	 */
	public static class Factory implements ControlPlaneFactory {
        /** The factory/extension ID. */
        public static final String EXTENSION_ID = "com.soltator.monterey.controlplane.localhost";

		@Override
		public LocalhostControlClient newControlPlane(ControlClientSession controlClient) {
			// With a preferred local address the socket address uses that address with port 0;
			// without one it stays null.
			InetAddress preferredAddress = ((AbstractDmnControlClientSession)controlClient).getPreferredLocalIpAddress();
			return new LocalhostControlClient(
					((AbstractDmnControlClientSession)controlClient).getControlClientTool(), 
					(preferredAddress != null) ? new SocketAddress(preferredAddress, 0) : null,
					null,
					((AbstractDmnControlClientSession)controlClient),
					false);
		}
	}

	/**
	 * Identical to Factory except that it passes true for the web-API flag, so the delegate goes
	 * through the management node's web API.
	 */
	public static class FactoryUsingWebApi implements ControlPlaneFactory {
        /** The factory/extension ID. */
        public static final String EXTENSION_ID = "com.soltator.monterey.controlplane.localhost.web";

		@Override
		public ControlPlaneClientApi newControlPlane(ControlClientSession controlClient) {
			InetAddress preferredAddress = ((AbstractDmnControlClientSession)controlClient).getPreferredLocalIpAddress();
			return new LocalhostControlClient(
					((AbstractDmnControlClientSession)controlClient).getControlClientTool(), 
					(preferredAddress != null) ? new SocketAddress(preferredAddress, 0) : null,
					null,
					((AbstractDmnControlClientSession)controlClient),
					true);
		}
	}
    

    /**
     * Null when the session had no preferred local address.
     */
    private final SocketAddress socketAddress;
    /**
     * Both factories pass null here, and the constructor is private, so this is null in every
     * instance built by the shown code.
     */
    private final PropertiesContext otherRuntimeProperties;
    private final AbstractDmnControlClientSession session;

    private final CdmControlClientTool cdmControlClientTool;
	/**
	 * Chosen by the factory; it selects the delegate type in initialize and the text returned by
	 * toString.
	 */
	private final boolean useWebApi;

	/**
	 * Stays null until initialize succeeds, which is why each forwarding method checks it.
	 */
	private ControlClientDelegate delegate;
    
    /**
     * Set in initialize; release checks both nodes for null, so it still runs if initialize failed
     * partway or never ran.
     */
    private BasicNode controlNode;
    private ManagementNode managementNode;

	/**
	 * @param socketAddress
	 * @param otherRuntimeProperties - e.g. cloud values
	 */
	private LocalhostControlClient(CdmControlClientTool cdmControlClientTool, SocketAddress socketAddress, PropertiesContext otherRuntimeProperties, AbstractDmnControlClientSession ctx, boolean useWebApi) {
        this.cdmControlClientTool = cdmControlClientTool;
        this.socketAddress = socketAddress;
        this.otherRuntimeProperties = otherRuntimeProperties;
        this.session = ctx;
        this.useWebApi = useWebApi;
	}

    @Override
    public void initialize() {
        LOG.info("Starting simulator: creating LocalhostControlClient and embedded management plane");
        // Outside OSGi the location registry and simulator provisioners come from the default context's own registry
        Activator.registerServicesOutsideOsgi();
		ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        ClassLoadingContext toothlessClassloadingContext = ClassLoadingContext.Defaults.newToothlessClassLoadingContext();
        // The authoritative manager, over the default class-loading context, serves location
        // lookup and the deployment listener; the toothless manager goes only to the control node.
        BundleManager authoritativeBundleManager = new BundleManager(classloadingContext);
        BundleManager toothlessBundleManager = new BundleManager(toothlessClassloadingContext);
        // Sharing the authoritative manager means bundles installed on deploy are uninstalled from
        // the same manager on undeploy.
        LocalhostBundleManagingDeploymentListener localhostBundleManagingDeploymentListener = new LocalhostBundleManagingDeploymentListener(authoritativeBundleManager);

		// The simulator provider covers exactly the locations getLocations found; an empty
		// collection still yields a provider and an environment.
		Collection<MontereyLocation> locations = getLocations(authoritativeBundleManager);
        CloudProviderSelectionDto simulatorProvider = new CloudProviderSelectionDto(
        		LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT,
        		locations, 
        		null);
        CloudEnvironmentDto cloudEnvironmentState = new CloudEnvironmentDto("localhostControlClientId", Collections.singleton(simulatorProvider));

        // Uses the preferred web API port system property when it is set, otherwise port 8080.
        int webApiPort = (CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.isAvailable()) ? CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.getValue() : 8080;
        
        PropertiesContext props = new PropertiesContext();
        // The communications and the control node share one fresh properties context, separate
        // from otherRuntimeProperties.
        Communications comms = new CommunicationsFactory.SocketCommsFactory().newComms(props);
        controlNode = new BasicNode(props, comms, true, toothlessBundleManager);
    	try {
    		// The user name and password written to this file are the ones the web delegate
    		// authenticates with below, so the two must be changed together.
    		String webUsers = "simulator:password,admin";
    		// Writing the file can throw IOException, which the second catch below turns into a
    		// runtime exception.
    		File webUsersFile = FileUtils.makeTempFileOnDisk("monterey-simulator-webusers", webUsers.getBytes());
    		// When the Activator has no bundle context, as happens outside OSGi, a
    		// NoopBundleContext is passed instead; the web address comes from the hostname
    		// property or is null.
    		managementNode = new ManagementNodeConfig.Dmn1ControlPlaneBuilder()
    	            .useWebApi(useWebApi)
    	            .webApiPort(webApiPort)
    	            .webApiAddress((CloudsoftSystemProperties.HOSTNAME.isAvailable()) ? CloudsoftSystemProperties.HOSTNAME.getValue() : null)
    	            .webUsersFile(webUsersFile)
    	            .controlNode(controlNode)
    	            .deploymentListener(localhostBundleManagingDeploymentListener)
    	            .bundleContext((Activator.getBundleContext() != null) ? Activator.getBundleContext() : new NoopBundleContext())
    	        .build();
    		managementNode.deployCloudEnvironment(cloudEnvironmentState);
    	} catch (UnknownHostException e) {
    		// UnknownHostException is caught before IOException, its superclass, so a bad hostname
    		// is reported as an invalid web address rather than a generic I/O failure.
    		throw ExceptionUtils.throwRuntime("Invalid web-address", e);
		} catch (IOException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
        // The thread starts only after the management node is built and its environment deployed;
        // if either step throws, the control node is never started.
        controlNode.startThread();

		// The web delegate receives the management node's web API URL and credentials, while the
		// direct delegate receives the management node object itself.
		if (useWebApi) {
			ControlClientDelegate.ControlClientConfig delegateConfig = new ControlClientDelegate.ControlClientConfig(NETWORK_INFO_WEB_POLL_PERIOD, true);
			CredentialsConfig credentialsConfig = new CredentialsConfig("simulator", "password", "monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD);
			delegate = ControlClientDelegate.newWebControlClient(cdmControlClientTool, socketAddress, otherRuntimeProperties, session, delegateConfig, managementNode.getWebApiUrl().toString(), credentialsConfig);
		} else {
			ControlClientDelegate.ControlClientConfig delegateConfig = new ControlClientDelegate.ControlClientConfig(NETWORK_INFO_DIRECT_POLL_PERIOD, true);
			delegate = ControlClientDelegate.newDirectControlClient(cdmControlClientTool, socketAddress, otherRuntimeProperties, session, delegateConfig, managementNode);
		}
		// The delegate is initialised last, once the management plane is already running.
		delegate.initialise();
    }

    /**
     * The locations to have, which could be loaded from system properties, or could be default hardcoded simulator locations.
     */
    private Collection<MontereyLocation> getLocations(BundleManager bundleManager) {
		// The registry may be null; each use below checks for that and only logs a warning.
		MontereyLocationRegistry locationRegistry = bundleManager.loadService(MontereyLocationRegistry.class, MontereyLocationRegistry.class.getName(), null, null);

		File locationsConfFile = null;
		// A missing or empty locations-config property leaves no file, so nothing is parsed or
		// registered.
		if (CloudsoftSystemProperties.SIMULATOR_LOCATIONS_CONF.isAvailable()) {
			String locationsConf = CloudsoftSystemProperties.SIMULATOR_LOCATIONS_CONF.getValue();
			
			if (locationsConf != null  &&  locationsConf.length() > 0) {
				locationsConfFile = new File(locationsConf);
			}
		}
		if (locationsConfFile != null) {
			Collection<MontereyLocation> locations;
			try {
				URL locationsConfUrl = locationsConfFile.toURI().toURL();
				// A read failure is logged and treated as an empty set instead of aborting
				// initialize.
				locations = MontereyLocationsDsl.parse(locationsConfUrl).values();
			} catch (IOException e) {
				LOG.log(Level.WARNING, "Exception reading "+locationsConfFile, e);
				locations = Collections.emptySet();
			}
			
			// Parsed locations are registered first so the ID lookup below can find them.
			if (locationRegistry != null) {
				locationRegistry.registerLocations(locations);
			} else {
				LOG.warning("Failed to find location-registry");
			}
		}

		String locationIds = null;
		if (CloudsoftSystemProperties.SIMULATOR_LOCATIONS.isAvailable()) {
			locationIds = CloudsoftSystemProperties.SIMULATOR_LOCATIONS.getValue();
		}
		// A missing or empty ID list falls back to three default simulator location IDs.
		if (locationIds == null  ||  locationIds.length() == 0) {
			locationIds = "simulator.london,simulator.new_york,simulator.tokyo";
		}
		
		Collection<MontereyLocation> result = new ArrayList<MontereyLocation>();
		if (locationRegistry != null) {
			// IDs are split on commas and trimmed, e.g. "simulator.london, simulator.tokyo" gives
			// "simulator.london" and "simulator.tokyo"; unknown IDs are logged and skipped, so the
			// result can be shorter than the list.
			for (String locationId : locationIds.split(",")) {
				locationId = locationId.trim();
		    	MontereyLocation location = locationRegistry.getLocation(locationId);
		    	if (location != null) {
		    		result.add(location);
		    	} else {
					LOG.warning("Failed to find location: id="+locationId);
		    	}
			}
		} else {
			LOG.warning("Failed to find location-registry");
		}
		
		// Without a registry the result is empty, whatever the properties say.
		return result;
    }

    @Override
    public void release() {
    	// The finally block shuts down the delegate, management node and control node even when
    	// the graceful steps throw.
    	try {
	    	if (managementNode != null) {
	    		// Policies are disposed and pre-shutdown is run before any nodes are released.
	    		managementNode.getPolicyManager().disposeAll();
	    		managementNode.preShutdown();
		    	if (managementNode.hasApplication()) {
		    		// Graceful node release is attempted only when the management node has an
		    		// application.
		    		DmnFuture<?> future = managementNode.getAsyncPlumber().releaseAllNodesGracefully();
		
		    		try {
		    			// Waits at most 5 seconds. On interruption the interrupt flag is restored
		    			// and shutdown continues; on timeout it logs and continues. An execution
		    			// failure is rethrown as a runtime exception once the finally block has
		    			// run.
		    			future.get(5 * 1000, TimeUnit.MILLISECONDS);
		    		} catch (RuntimeInterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (TimeoutException e) {
		    			LOG.info("Timeout shutting down nodes; continuing with shutdown");
		    		} catch (ExecutionException e) {
		    			throw ExceptionUtils.throwRuntime(e);
		    		}
		    	}
	    	}
    	} finally {
			// The delegate is released before the management and control nodes are shut down.
			if (delegate != null) delegate.release();
			if (managementNode != null) managementNode.shutdown();
			if (controlNode != null) controlNode.shutdown();
    	}
    }
    
    @Override
    public boolean isReleaseDestructive() {
    	// True only when the management node reports at least one node.
    	return (managementNode != null && managementNode.getNetworkInfo().getAllNodes().size() > 0);
    }
    
    @Override
    public String toString() {
    	// In web mode the text includes the management node's web API URL, read from the node
    	// built in initialize.
    	return useWebApi ? "local-web("+managementNode.getWebApiUrl()+")" : "local-direct";
    }
    
	@Override
	public BasicNode getNode() {
		// Null until initialize has created the control node.
		return controlNode;
	}

	@Override
	public DeploymentClientApi getDeploymentClient() {
		// Like the other delegate-based accessors, returns null before initialize has created the
		// delegate.
		return (delegate != null) ? delegate.getDeploymentClient() : null;
	}

	@Override
	public MenuItemContributions.CloudsoftMenuContributor getMenuContributor() {
		return (delegate != null) ? delegate.getMenuContributor() : null;
	}

	@Override
	public void addProcessorOnNodes(MessageProcessor processor) {
		if (delegate != null) delegate.addProcessorOnNodes(processor);
	}

	@Override
	public void deregisterListener(Object potentialListener) {
		if (delegate != null) delegate.deregisterListener(potentialListener);
	}

	@Override
	public NodeId[] getControlPlaneContactAddresses() {
		return (delegate != null) ? delegate.getControlPlaneContactAddresses() : null;
	}

	/**
	 * Unlike the delegate-based accessors, this and getLegacyNetworkInfo call the management node
	 * directly, so initialize must have run first.
	 */
	public LegacyDmn1Plumber getLegacyPlumber() {
		return managementNode.getLegacyPlumber();
	}

	public LegacyDmn1NetworkInfo getLegacyNetworkInfo() {
		return managementNode.getLegacyNetworkInfo();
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
		if (delegate != null) delegate.registerListener(potentialListener);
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
