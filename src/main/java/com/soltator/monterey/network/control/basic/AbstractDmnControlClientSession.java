/*
 * Holds a client session's view of one control plane and of the application deployed through it.
 * initialize creates a BundleManager, connects to the control plane and then resolves the
 * application descriptor; configureControlPlaneOnInitialization requires an accessor and caches
 * DMN1-typed network info, plumbers and topology info from it. Descriptor resolution in
 * newApplicationAccessor loads the descriptor at the subclass-supplied path and tries to deploy it
 * with the given bundles, falling back to whatever application is already deployed. It then
 * installs and starts bundles, picks the BOT setup and rebuilds the BOT set configuration.
 * Subclasses supply the descriptor and bundle paths and decide how deployment warnings and errors
 * are shown.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.bot.BotSetup;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.GeographySupport;
import com.soltator.monterey.control.basic.AbstractControlClientSession;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.network.bot.BotSetConfiguration;
import com.soltator.monterey.network.bot.DefaultBotSetup;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.deployment.DescriptorLoader;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.InvalidConnectionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates a set of state that represents a MS client's communication with a control plane: e.g. network info, network
 * activity, etc.
 */
public abstract class AbstractDmnControlClientSession extends AbstractControlClientSession implements BotSetup.HasBotSetup {

	private static final Logger LOG = Loggers.getLogger(AbstractDmnControlClientSession.class);

	/**
	 * Set only by configureControlPlaneOnInitialization, like the plumbers and topology info
	 * below, so all four stay null while no control plane is configured.
	 */
	private LegacyDmn1NetworkInfo legacyNetworkInfo;
	private Dmn1PlumberInternalAsync asyncPlumber;
	private Dmn1BotPlumberInternalAsync botPlumber;
	private Dmn1TopologyInfo topologyInfo;
	/**
	 * Registered as a node lifecycle listener with the control client tool; null until the first
	 * descriptor resolution calls reinitializeBotSetConfiguration.
	 */
	private BotSetConfiguration<Object, Object> botSetConfiguration = null;
	/**
	 * Chosen during descriptor resolution from the descriptor's BOT setup service, or a
	 * DefaultBotSetup; getBotSetup also fills it lazily.
	 */
	private BotSetup botSetup;

	/**
	 * Result of the latest newApplicationAccessor call; null when not connected or when no
	 * application is deployed.
	 */
	private MontereyDeploymentDescriptor appDescriptor;
	
	/**
	 * Installs and starts application bundles and looks up the BotSetupFactory service;
	 * undeployApplication stops all its bundles.
	 */
	private BundleManager bundleManager;
	
	public AbstractDmnControlClientSession() {
		super();
	}

	@Override
	public void initialize(String name, CdmControlClientTool controller) {
		super.initialize(name, controller);
		
		// Must exist before initApplicationAccessor below, because newApplicationAccessor installs
		// bundles through it.
		bundleManager = new BundleManager(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
		
		boolean retry = true;
		// Loops again only when the subclass says it has started a retry; any other failure is
		// reported once and the loop ends, so the application accessor is still initialised, with
		// no connection.
		while (retry) {
			retry = false;
			try {
				initControlPlaneAccessor();
			} catch (InvalidConnectionException e) {
				// For example, a refused connection lets a subclass ask for other details and
				// return true, and the loop tries initControlPlaneAccessor again.
				if (requestAlternativeControlPlaneConnectionDetails(e.getMessage())) {
					retry = true;
					continue; 
				} else {
					getControlClientTool().onError("Error connecting to control plane", e.getClass().getSimpleName(), e);
				}
			} catch (IllegalStateException e) {
	            LOG.log(Level.SEVERE, "error initialising session control plane accessor", e);
	            getControlClientTool().onError("Error initialising control plane", e.getClass().getSimpleName(), e);
			}
		}
		
		// Runs even after a failed connection; with no accessor newApplicationAccessor yields a
		// null descriptor. Failures here are only logged.
		try {
			initApplicationAccessor();
		} catch (IllegalStateException e) {
            LOG.log(Level.SEVERE, "error initialising session application accessor", e);
		}
	}

	/**
	 * Called on failure to initialize the session now. If it can provide a means for retrying, then it should initiate this retry and return
	 * <code>true</code>.
	 * 
	 * @param reason - describing the reason for the failure to initialise.
	 */
	protected boolean requestAlternativeControlPlaneConnectionDetails(String reason) {
		// By default no alternative is offered, so initialize gives up after one failed attempt.
		return false;
	}
	
	public void reset() {
		// The application is reset only after the control plane reset succeeds, because descriptor
		// resolution reads the deployed application through the accessor; a failure in either step
		// is reported under its own title.
		try {
			// Resets the control plane accessor 
			resetControlPlaneAccessor();
			
			// Resets application accessor
			try {
				resetApplicationAccessor();
			} catch (IllegalStateException e) {
				LOG.log(Level.SEVERE, "error initialising session application accessor", e);
				getControlClientTool().onError("Error resetting application", e.getClass().getSimpleName(), e);
			}
		} catch (IllegalStateException e) {
			LOG.log(Level.SEVERE, "error initialising session control plane accessor", e);
        	getControlClientTool().onError("Error resetting control plane", e.getClass().getSimpleName(), e);
		} catch (InvalidConnectionException e) {
			getControlClientTool().onError("Error connecting to control plane", e.getClass().getSimpleName(), e);
		} 
	}

	@Override
	public boolean isResetDestructive() {
		ControlPlaneClientApi cp = getControlPlaneAccessor();
		// Without a connection a reset is never destructive.
		return (cp != null) ? cp.isReleaseDestructive() : false;
	}

	public void release() {
		super.release();
	}
	
	public void shutdown() {
		super.shutdown();
	}

	@Override
	protected void configureControlPlaneOnInitialization() {
		super.configureControlPlaneOnInitialization();
		
		// The casts below need an accessor; this exception is what initialize reports as a control
		// plane initialisation error.
		if (getControlPlaneAccessor() == null) {
			throw new IllegalStateException("session being initialised with no valid control plane accessor");
		}
		// The accessor must supply the DMN1 implementations, otherwise these casts throw
		// ClassCastException.
		legacyNetworkInfo = (LegacyDmn1NetworkInfo) getControlPlaneAccessor().getNetworkInfo();
		asyncPlumber = (Dmn1PlumberInternalAsync) getControlPlaneAccessor().getPlumber();
		botPlumber = (Dmn1BotPlumberInternalAsync) getControlPlaneAccessor().getBotPlumber();
		topologyInfo = (Dmn1TopologyInfo) getControlPlaneAccessor().getTopologyInfo();
	}
	
	/**
	 * Replaces the BOT set configuration and registers it as a node lifecycle listener
	 */
	protected void reinitializeBotSetConfiguration() {

		// The old configuration is unregistered first so it stops receiving node lifecycle events
		// once replaced.
		if (botSetConfiguration != null) {
            getControlClientTool().removeNodeLifecycleListener(botSetConfiguration);
        }

		botSetConfiguration = new BotSetConfiguration<Object, Object>(this, getBotSetup());
		getControlClientTool().addNodeLifecycleListener(botSetConfiguration);
		
		// Runs only after registration with the tool is done.
		botSetConfiguration.postListenerRegistration();
	}
	
	public Dmn1TopologyInfo getTopologyInfo() {
		return topologyInfo;
	}
	
	public Dmn1BotPlumberInternalAsync getBotPlumber() {
		return botPlumber;
	}
	
	@Override
	public Dmn1PlumberInternalAsync getPlumber() {
		return asyncPlumber;
	}

	@Override
	public LegacyDmn1NetworkInfo getNetworkInfo() {
		return legacyNetworkInfo;
	}

	@Override
	public GeographySupport getGeographySupport() {
		throw new UnsupportedOperationException("getGeographySupport is obsolete");
	}
	
	@Override
	public boolean isValid() {
		return getControlPlaneAccessor() != null;
	}

	public abstract String getDeploymentDescriptorPath();
	
	public abstract String getAppBundlePaths();
	abstract protected void setDeploymentDescriptorPath(String descriptorPath);

	abstract protected void setAppBundlePaths(String bundlePaths);
	
	@Override
	public MontereyDeploymentDescriptor getDeploymentDescriptor() {
		return appDescriptor;
	}
	
	/**
	 * Implementation of BotSetup.HasBotSetup: return whatever we have now or build a default BOT setup
	 */
	@Override
	public BotSetup getBotSetup() {
		// Falls back to a default setup when descriptor resolution has not set one.
		if (botSetup == null) {
			botSetup = new DefaultBotSetup();
		}
		return botSetup;
	}
	
	@Override
	public boolean getUsesHubLpps() {
		MontereyDeploymentDescriptor descriptor = getDeploymentDescriptor();
		// No descriptor means hub LPPs are not used.
		return (descriptor != null) ? descriptor.getUseHubLpps() : false;
	}

	@Override
	public DmnPolicyManager getPolicyManager() {
		// Returns null when not connected; otherwise the accessor's policy manager must be a
		// DmnPolicyManager.
		ControlPlaneClientApi cpca = getControlPlaneAccessor();
		if (cpca != null) {
			return (DmnPolicyManager) cpca.getPolicyManager();
		} else {
			return null;
		}
	}
	
	public Dmn1ActivityInfo getActivityInfo() {
		return (Dmn1ActivityInfo) getControlPlaneAccessor().getActivityInfo();
	}
	
	public BotSetConfiguration<Object, Object> getBotSetConfiguration() {
		return botSetConfiguration;
	}
	
	public synchronized void initApplicationAccessor() {
		// Reads the subclass's descriptor path and comma-separated bundle paths; an IOException
		// building the bundle set becomes a runtime exception, which initialize treats like other
		// failures.
		String descriptorPath = getDeploymentDescriptorPath();
		String bundlePaths = getAppBundlePaths();
		BundleSet bundles;
		try {
			bundles = BundleSet.fromFiles(bundlePathsToFiles(bundlePaths));
		} catch (IOException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
		appDescriptor = newApplicationAccessor(descriptorPath, bundles);
	}
	
	@Override
	public synchronized void resetApplicationAccessor() {
		// Repeats initApplicationAccessor's steps, so a reset redeploys or re-reads using the
		// currently stored paths.
		String descriptorPath = getDeploymentDescriptorPath();
		String bundlePaths = getAppBundlePaths();
		BundleSet bundles;
		try {
			bundles = BundleSet.fromFiles(bundlePathsToFiles(bundlePaths));
		} catch (IOException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
		appDescriptor = newApplicationAccessor(descriptorPath, bundles);
		
	}
	
	/**
	 * Splits on commas without trimming: "a.jar,b.jar" gives files a.jar and b.jar, while "a.jar,
	 * b.jar" keeps the leading space in " b.jar". A null or blank string gives an empty
	 * collection.
	 */
	private Collection<File> bundlePathsToFiles(String bundlePaths) {
		if (bundlePaths == null || bundlePaths.trim().length() == 0) {
			return Collections.emptySet();
		} else {
			Collection<File> result = new ArrayList<File>();
			String[] parts = bundlePaths.split(",");
			for (String part : parts) {
				result.add(new File(part));
			}
			return result;
		}
	}

	@Override
	public synchronized String getReasonCannotUndeployApplication() {
		// Returns a readable reason when not connected or when the check fails; otherwise it
		// passes on the deployment client's own answer.
		ControlPlaneClientApi controlPlane = getControlPlaneAccessor();
		if (controlPlane == null) {
			return "Not connected to control plane; cannot undeploy";
		} else {
			try {
				return controlPlane.getDeploymentClient().getReasonCannotUndeployApplication();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Error checking if reason cannot undeploy application", e);
				return "Error checking if reason cannot undeploy application: "+e.getMessage();
			}
		}
	}
	
	@Override
	public synchronized String getReasonCannotDeployApplication() {
		ControlPlaneClientApi controlPlane = getControlPlaneAccessor();
		if (controlPlane == null) {
			return "Not connected to control plane; cannot deploy";
		} else {
			try {
				return controlPlane.getDeploymentClient().getReasonCannotDeployApplication();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Error checking if reason cannot deploy application", e);
				return "Error checking if reason cannot deploy application: "+e.getMessage();
			}
		}
	}

	@Override
	public synchronized void undeployApplication() {
		// Not being connected is thrown to the caller, but a failure during undeployment is only
		// logged and shown through reportDeploymentError.
		ControlPlaneClientApi controlPlane = getControlPlaneAccessor();
		if (controlPlane == null) {
			throw new IllegalStateException("Not connected to control plane; cannot undeploy");
		} else {
			try {
				controlPlane.getDeploymentClient().undeploy();
				
				// Clearing the recorded properties and descriptor path keeps a later reset from
				// reloading the application just removed.
				System.clearProperty(CloudsoftSystemProperties.APP_DESCRIPTOR.getPropertyName()); // now nothing is loaded
				System.clearProperty(CloudsoftSystemProperties.APP_BUNDLE_PATHS.getPropertyName()); // now nothing is loaded
				setDeploymentDescriptorPath(null);
				bundleManager.stopAllBundles();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Error undeploying application", e);

				Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
				reportDeploymentError("Undeployment Failure", "Failed to undeploy application: "+unwrapped.getMessage());
			}
		}
	}

	@Override
	public synchronized void resetApplicationAccessor(String newDescriptorPath) {
		resetApplicationAccessor(newDescriptorPath, BundleSet.EMPTY);
	}
	
	@Override
	public synchronized void resetApplicationAccessor(String newDescriptorPath, BundleSet bundles) {
	
		// Joins the bundle files' paths with commas in the map's iteration order, e.g.
		// "/x/a.jar,/x/b.jar". This is the same format that bundlePathsToFiles splits, so a
		// recorded value can be read back into the same files.
		StringBuilder bundlePaths = new StringBuilder();
		
		Iterator<VirtualResource> iter = bundles.getBundles().values().iterator();
		while (iter.hasNext()) {
			VirtualResource bundle = iter.next();
			try {
				bundlePaths.append(bundle.getAsFile().getPath());
				if (iter.hasNext()) {
					bundlePaths.append(",");
				}
			} catch (IOException e) {
				throw ExceptionUtils.throwRuntime(e);
			}
		}
		
		// The path is stored before resolution, so later argument-free resets reuse it.
		setDeploymentDescriptorPath(newDescriptorPath);
		appDescriptor = newApplicationAccessor(newDescriptorPath, bundles);
		
		// Record the deployed descriptor and bundle paths as system properties
		System.setProperty(CloudsoftSystemProperties.APP_DESCRIPTOR.getPropertyName(), newDescriptorPath);
		System.setProperty(CloudsoftSystemProperties.APP_BUNDLE_PATHS.getPropertyName(), bundlePaths.toString());
	}

	private MontereyDeploymentDescriptor newApplicationAccessor(String descriptorPath) {
		return newApplicationAccessor(descriptorPath, BundleSet.EMPTY);
	}
	
	private MontereyDeploymentDescriptor newApplicationAccessor(String descriptorPath, BundleSet bundleResources) {
		ControlPlaneClientApi cp = getControlPlaneAccessor();
		// The deployed application is read before loading so the error message can say whether a
		// fallback exists.
		MontereyDeploymentDescriptor existingDescriptor = (cp == null) ? null : (MontereyDeploymentDescriptor) cp.getDeploymentClient().getDeployedApplication();
		MontereyDeploymentDescriptor newDescriptor;
		MontereyDeploymentDescriptor finalDescriptor;
		
		try {
			// A load failure is reported but not thrown; resolution then continues with no new
			// descriptor.
			newDescriptor = loadDeploymentDescriptor(descriptorPath);
		} catch (Exception e) {
			newDescriptor = null;
			
			LOG.log(Level.WARNING, "Failed to load application descriptor from "+descriptorPath, e);
			reportDeploymentError(
					"Application Descriptor Error", 
					"Failed to load application descriptor from "+descriptorPath+": "+e.getMessage()+"\n"+
					"Abandoning deployment"+(existingDescriptor != null ? " and using existing application already deployed on this network" : "")+".");
		}
		
		// Cases in order: no connection gives null; a loaded descriptor is deployed; otherwise the
		// existing deployment is used if any; otherwise null.
		if (cp == null) {
			finalDescriptor = null;
			LOG.info("Management console could not connect to control plane; no application descriptor");
		} else if (newDescriptor != null) {
			try {
				LOG.info("Management console deploying application: descriptor="+newDescriptor+"; bundles="+bundleResources.getBundleIds());
				cp.getDeploymentClient().deployApplication(newDescriptor, bundleResources);
				finalDescriptor = newDescriptor;
			} catch (DeploymentException e) {
				LOG.log(
						Level.SEVERE, 
						"Management console cannot deploy; defaulting to pre-deployed application descriptor: attempted="+newDescriptor+"; existing="+existingDescriptor,
						e);
				
				reportDeploymentWarning(
						"Application Already Running", 
						"An application is already deployed on this network and will not be redeployed. "+
						"To run a new application, all nodes must be released and the current application must be undeployed. "+
						"For details of the current application, see the menu Deployment->Describe Current Application.");
				finalDescriptor = existingDescriptor;
			}
		} else if (existingDescriptor != null) {
			LOG.info("Management console loading pre-deployed application descriptor: "+existingDescriptor);
			finalDescriptor = existingDescriptor;
		} else {
			assert existingDescriptor == null;
			LOG.info("Management console connected to control plane with no application deployed");
			finalDescriptor = null;
		}
		// Bundles are installed and started only when some application is in effect; the bundles
		// started are those named by the descriptor.
		if(finalDescriptor != null) {
			Collection<String> appBundles = finalDescriptor.getApplicationDescriptor().getBundles();
			String botSetupSvc = finalDescriptor.getBotSetupService();
			bundleManager.installBundles(bundleResources);
			bundleManager.startBundles(appBundles);
			// A null or empty service name selects the default setup.
			if(botSetupSvc != null && botSetupSvc.length() > 0) {
				LOG.info("loading BotSetup "+botSetupSvc);
				// For a service named mySetup the filter is "(component.name=mySetup)".
				String filter = "(component.name="+botSetupSvc+")"; 
				BotSetup.BotSetupFactory botSetupFactory = bundleManager.loadService(BotSetup.BotSetupFactory.class, BotSetup.BotSetupFactory.class.getName(), filter);
				// If no factory is found, the previous BOT setup stays in place.
				if(botSetupFactory != null) {
					botSetup = botSetupFactory.newBotSetupInstance();
				}
				else {
					LOG.warning("Failed to find BOT setup as an OSGi service: "+botSetupSvc);
				}
			}
			else {
				botSetup = new DefaultBotSetup();
			}
		}
		
		// Runs for every outcome, including a null descriptor, so listeners always see the current
		// BOT setup.
		reinitializeBotSetConfiguration();
		getControlClientTool().onApplicationChanged();

		return finalDescriptor;
	}

	/**
	 * Overridable so subclasses can load descriptors another way; any exception thrown is caught
	 * and reported by newApplicationAccessor.
	 */
	protected MontereyDeploymentDescriptor loadDeploymentDescriptor(String descriptorPath) throws IOException {
		return DescriptorLoader.loadDescriptor(descriptorPath);
	}
	
	protected abstract void reportDeploymentWarning(String title, String message);
	
    protected abstract void reportDeploymentError(String title, String message);
	
	public long getWorkrateReportPeriod() {
		return 500L;
	}
	
	@Override
	public void onUserOnline(String userId, boolean isBot, NodeId contactAddress) {
		super.onUserOnline(userId, isBot, contactAddress);
		// The bot is added only once a BOT set configuration exists, which is after the first
		// descriptor resolution.
		NodeRecord nr = getControlClientTool().lookup(contactAddress);
		BotSetConfiguration<Object, Object> botSetConfig = getBotSetConfiguration();
        if (botSetConfig != null) {
            botSetConfig.addBot(userId, isBot, contactAddress, nr);
        }
	}

	@Override
	public void syncClock() {
		// Pushes the session's demo clock to the BOT plumber, which is set only once a control
		// plane has been configured.
		getBotPlumber().setTime(getCurrentDemoClock());
	}

}
