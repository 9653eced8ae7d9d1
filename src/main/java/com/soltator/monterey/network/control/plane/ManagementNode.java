/*
 * Runs the management side of a control plane on one node: it keeps an observed and an expected
 * topology in step with the status messages network nodes send, detects failed nodes, and records
 * errors, warnings and node-queue events for later polling. A cloud environment can be set once
 * and supplies the provisioner. An application is then deployed or undeployed under one mutex.
 * Deployment installs bundles, sends bundle URLs to nodes through the optional web server, and
 * swaps the no-application placeholders for a real plumber and policy manager. The swap happens
 * behind delegator objects, so callers keep the same references. Message processors registered in
 * the constructor feed the topologies, the receipt handler, the down detector and the shared
 * ErrorStorer.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.apiinternal.CdmGeography;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.basic.CheckpointMessageProcessor;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.main.BasicCredential;
import com.soltator.monterey.network.control.plane.web.ControlPlaneWebHandler;
import com.soltator.monterey.network.control.plane.web.ControlPlaneWebServer;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategy;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategyFactory;
import com.soltator.monterey.network.control.wipapi.DeploymentListener;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.aggregator.AggregatingProvisioner;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.condition.Condition;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.executors.Callback;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.osgi.BundleRepository;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.resource.ResourceLocation;
import com.soltator.util.resource.basic.BasicResourceLocation;
import com.soltator.util.web.server.RealmSecurityHandlerFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Owns all control-plane state for one network. Deploy, undeploy and shutdown are serialised on
 * deploymentMutex. The message processors run without that lock and read fields such as plumber
 * and provisioner directly.
 */
public class ManagementNode {
	
    private static final Logger LOG = Loggers.getLogger(ManagementNode.class);
    
    private final ManagementNodeLocationInfo locationInfo;
    private final ManagementNodeSegmentInfo segmentInfo;
    /**
     * Built from what nodes report. It shares locationInfo and segmentInfo with the expected
     * topology, so segment data added on deploy is visible to both.
     */
    private final ManagementNodeObservedTopology observedTopology;
    /**
     * NODE_ONLINE adds a node here before adding it to the observed topology. NODE_OFFLINE checks
     * here whether the node was still expected. Active nodes here block deploy and undeploy.
     */
    private final ManagementNodeExpectedTopology expectedTopology;
    /**
     * Pending delivery receipts: completed by DELIVERY_RECEIPT messages, failed by
     * DELIVERY_RECEIPT_ERROR, and failed for a node on node-down or NODE_OFFLINE.
     */
    private final ReceiptHandler receiptHandler;
    private final SimpleNodeComms comms;
    /**
     * Nodes join on NODE_ONLINE, leave on NODE_OFFLINE, and are reported suspect from ERROR
     * messages. It is released on shutdown, on preShutdown and when the web server fails to start.
     */
    private final NodeDownDetector nodeDownDetector;
    private final DisasterListener disasterListener;
    /**
     * One store for errors, warnings and node-queue events. Their ids come from a single counter,
     * so an id is unique across all three kinds.
     */
    private final ErrorStorer errorStorer = new ErrorStorer();

    private final String networkId;
    
    private final BasicNode node;

    /**
     * Null until a cloud environment is deployed or injected. A non-null value makes any second
     * attempt throw.
     */
    private ResourceProvisioner resourceProvisioner;
	/**
	 * Starts as the no-cloud placeholder and is replaced, not delegated. getAsyncProvisioner
	 * therefore returns whichever instance is current at call time.
	 */
	private ManagementNodeProvisioner provisioner;
    /**
     * Non-null only while an application is deployed. hasApplication and the deployability checks
     * read it.
     */
    private MontereyDeploymentDescriptor deploymentDescriptor;
    private CloudEnvironmentDto cloudEnvironment;
    /**
     * Null while no application is deployed. Node-down handling, NODE_OFFLINE and AddSegment all
     * test for null before using it.
     */
    private ManagementNodePlumber plumber;
    private DmnPolicyManager policyManager;
    /**
     * These delegator fields are handed out by the getters and never replaced; only their
     * delegates change on deploy and undeploy. A reference taken before deployment therefore keeps
     * working after it.
     */
    private PolicyManagerDelegator policyManagerRef;
    private LegacyDmn1NetworkInfo legacyNetworkInfo;
    /**
     * Created with the plumber on deploy and passed to both async adapters. It is released on
     * undeploy and on shutdown.
     */
    private Dmn1FuturePlaceholder dmnFuturePlaceholder;
    /**
     * Held by deployApplication, undeployApplication and shutdown, so none of them interleave with
     * another.
     */
    private final Object deploymentMutex = new Object();
    private final ManagementNodePlumberDelegator plumberRef;
    private final AsyncPlumberDelegator asyncPlumberRef;
    private final AsyncBotPlumberDelegator asyncBotPlumberRef;
    private final ControlPlaneWebServer webServer;
    private final ControlPlaneWebHandler webHandler;
    /**
     * Sent inside bundle-update messages so network nodes can fetch bundles from the web server.
     * It stays unset when the web is disabled.
     */
    private BasicCredential webInternalUserCredentials;

    private final CdmClock clock;
    
    private ManagementNodeConfig controlPlaneConfig;

    /**
     * Collectors currently waiting for describe responses. Copy-on-write lets the message thread
     * iterate while collectNodeDescriptions adds and removes entries.
     */
    private Collection<NodeDescriptionCollector> nodeDescriptionCollectors = new CopyOnWriteArrayList<NodeDescriptionCollector>();
    private final BundleContext bundleContext;
    private final BundleRepository bundleRepository;
    private final BundleManager bundleManager;
    
    /**
     * Copy-on-write so listeners can be added or removed while a deploy or undeploy is iterating
     * over them.
     */
    private final Collection<DeploymentListener> deploymentListeners = new CopyOnWriteArrayList<DeploymentListener>();

    /**
     * Builds the no-application state: placeholder plumbers, provisioner and policy manager behind
     * delegators, plus registered message processors and an optional web server. The instance is
     * usable before any cloud environment or application exists.
     */
    public ManagementNode(ManagementNodeConfig controlPlaneConfig) {
        if (controlPlaneConfig == null) {
            // A null config falls back to the defaults rather than failing.
            controlPlaneConfig = ManagementNodeConfig.DEFAULT;
        }
        
        this.networkId = controlPlaneConfig.networkId;
        this.node = controlPlaneConfig.node;
        LOG.info("Management node running on node "+node);
        // Must be assigned before getControlNodeId is called below, because that method reads
        // controlPlaneConfig.nodeId.
        this.controlPlaneConfig = controlPlaneConfig;
        this.bundleContext = controlPlaneConfig.bundleContext;
        this.bundleManager = new BundleManager(node.getProperties().getClassloadingContext());
        this.bundleRepository = new BundleRepository();
        this.locationInfo = new ManagementNodeLocationInfo();
        this.segmentInfo = new ManagementNodeSegmentInfo();
        this.observedTopology = new ManagementNodeObservedTopology(locationInfo, segmentInfo);
        // Both id arguments are the control node id: the configured one when set, otherwise this
        // node's address.
        this.expectedTopology = new ManagementNodeExpectedTopology(segmentInfo, getControlNodeId(), getControlNodeId());
        this.clock = new CdmClock();
        this.receiptHandler = new ReceiptHandler();
        this.comms = new SimpleNodeComms(node.getCommunications(), receiptHandler);
        // Node failures reach NodeDownListenerImpl. It updates the provisioner, the observed
        // topology, the receipts and the plumber in that order.
        this.nodeDownDetector = new NodeDownDetectorImpl(
                node.getCommunications(),
                new NodeDownListenerImpl(),
                controlPlaneConfig.nodeDownDetectorConfig);
        
        // Placeholders used until deployApplication. undeployApplication puts fresh equivalents
        // back.
        this.policyManager = new NoAppPolicyManager();
        this.policyManagerRef = new PolicyManagerDelegator(policyManager);
        this.provisioner = new NoCloudProvisionerAsync();
        this.plumber = null;
        this.plumberRef = new ManagementNodePlumberDelegator(new NoAppPlumber(clock));
        final Dmn1PlumberInternalAsync asyncPlumber = new NoAppPlumberAsync();
		this.asyncPlumberRef = new AsyncPlumberDelegator(asyncPlumber);
        final Dmn1BotPlumberInternalAsync asyncBotPlumber = new NoAppBotPlumberAsync(clock);
        this.asyncBotPlumberRef = new AsyncBotPlumberDelegator(asyncBotPlumber);
        
        // Disaster events go to a retriever combining a constant one, which always yields the
        // reporting listener that logs and stores each event, with one built on the bundle
        // context.
        ReportingDisasterListener reportingDisasterListener = new ReportingDisasterListener();
        DelegatingDisasterListener.DisasterListenerRetriever disasterListenerRetriever = new DelegatingDisasterListener.AggregatingDisasterListenerRetriever(
                new DelegatingDisasterListener.ConstantDisasterListenerRetriever(reportingDisasterListener),
                new DelegatingDisasterListener.OsgiDisasterListenerRetriever(bundleContext));
        this.disasterListener = new DelegatingDisasterListener(disasterListenerRetriever);
        
        // Registers handlers for lifecycle and status messages, ERROR reports, node-queue events,
        // segment requests and checkpoint messages.
        node.addProcessor(new LifecycleMessageProcessor());
        node.addProcessor(new ErrorMessageProcessor());
        node.addProcessor(new NodeQueueEventProcessor());
        node.addProcessor(new SegmentSupportControlProcessor());
        node.addProcessor(new CheckpointMessageProcessor());
        
        if (controlPlaneConfig.webConfig.hasWeb) {
            // The handler starts with the no-application plumbers, the placeholder policy manager
            // and a fresh no-app provisioner. deployApplication and undeployApplication inject
            // replacements later.
            webHandler = new ControlPlaneWebHandler(observedTopology, asyncPlumber, asyncBotPlumber, policyManager, new NoAppProvisionerAsync(), this, node.getCommunications(), node.getProperties().getClassloadingContext());
            if (controlPlaneConfig.webCredentialsFile != null) {
                // With a credentials file, a random internal user is added to the realm alongside
                // the file's users. It has the name "internal_" plus 4 random characters, an
                // 8-character password and role internal. Its credentials are kept for
                // bundle-update messages.
                RealmSecurityHandlerFactory.AdditionalUser additionalUser = new RealmSecurityHandlerFactory.AdditionalUser("internal_"+StringUtils.makeRandomId(4), StringUtils.makeRandomId(8), new String[] {"internal"});
                webInternalUserCredentials = new BasicCredential(additionalUser.username, additionalUser.password);
                webServer = new ControlPlaneWebServer(webHandler, controlPlaneConfig.webConfig, controlPlaneConfig.webCredentialsFile, Collections.singleton(additionalUser));
            } else {
                // Otherwise the first configured credential doubles as the internal one.
                // webCredentials must therefore hold at least one entry whenever the web is
                // enabled.
                webInternalUserCredentials = controlPlaneConfig.webCredentials.get(0);
                webServer = new ControlPlaneWebServer(webHandler, controlPlaneConfig.webConfig, controlPlaneConfig.webCredentials);
            }
            try {
                webServer.start();
            } catch (Exception e) {
                // nothing else is left running (its thread would keep the program alive)
                nodeDownDetector.release();
                throw ExceptionUtils.throwRuntime("Failed to start web-server", e);
            }
        } else {
            webHandler = null;
            webServer = null;
        }
        
        // Listeners from the config are added last. They see only deploys and undeploys made after
        // construction.
        for (DeploymentListener listener : controlPlaneConfig.deploymentListeners) {
            deploymentListeners.add(listener);
        }
    }
    
    public void addDeploymentListener(DeploymentListener listener) {
        // A listener added twice is called twice per event. removeDeploymentListener removes one
        // occurrence per call.
        deploymentListeners.add(listener);
    }
    
    public void removeDeploymentListener(DeploymentListener listener) {
        deploymentListeners.remove(listener);
    }
    
    /**
     * Returns the control's node address (i.e. either the configured address, or the address
     * of the node it is running on).
     */
    public NodeId getControlNodeId() {
        if (controlPlaneConfig.nodeId != null) {
            return controlPlaneConfig.nodeId;
        } else {
            return node.getAddress();
        }
    }

    public NodeCommunications getCommunications() {
        return node.getCommunications();
    }
    
    public URL getWebApiUrl() {
        // Null when the web is disabled, since webServer is then never created.
        if (webServer == null) return null;
        return webServer.getBaseUrl();
    }
    
    public CdmControlClientAspects.CdmEventDispatcher getEventDispatcher() {
        return observedTopology.getEventDispatcher();
    }
    
    public MontereyDeploymentDescriptor getDeploymentDescriptor() {
        return deploymentDescriptor;
    }
    
    public void syncClock(CdmClock newClock) {
        // The same clock object is shared by the placeholder plumbers, the real plumber and the
        // policy factory, so syncing here affects all of them.
        clock.sync(newClock);
    }
    
    public boolean hasApplication() {
        return deploymentDescriptor != null;
    }

    @Deprecated
    public void injectProvisioner(ResourceProvisioner injectedProvisioner) {
        // Same one-time rule as deployCloudEnvironment. This path leaves cloudEnvironment unset,
        // and isCloudEnvironmentDeployable reads only that field.
        if (resourceProvisioner != null) {
            throw new IllegalStateException("Cannot deploy cloud-environment because a cloud-environment already exists");
        }

        this.resourceProvisioner = injectedProvisioner;
        locationInfo.injectProvisioner(resourceProvisioner);
        // The async provisioner shares errorStorer and the config's default node properties.
        // Policies and the web handler pick it up only at the next deployApplication.
        this.provisioner = new ManagementNodeProvisionerAsyncImpl(resourceProvisioner, controlPlaneConfig.getDefaultNodeProperties(), errorStorer);
    }
    
    /**
     * Builds an aggregating provisioner over the bundle manager for this network and wires it into
     * locationInfo and a new async provisioner. It returns true on every path that does not throw.
     * It must run before deployApplication for the application's policies to receive it.
     */
    public boolean deployCloudEnvironment(CloudEnvironmentDto newCloudEnvironment) {
        if (resourceProvisioner != null) {
            throw new IllegalStateException("Cannot deploy cloud-environment because a cloud-environment already exists");
        }

        LOG.info("Control plane applying cloud-environment: "+newCloudEnvironment);
        this.cloudEnvironment = newCloudEnvironment;
        this.resourceProvisioner = new AggregatingProvisioner(bundleManager, newCloudEnvironment, networkId);
        locationInfo.injectProvisioner(resourceProvisioner);
        this.provisioner = new ManagementNodeProvisionerAsyncImpl(resourceProvisioner, controlPlaneConfig.getDefaultNodeProperties(), errorStorer);
        
        return true;
    }

    /**
     * Deploys the given deployment descriptor, with no bundles.
     */
    public boolean deployApplication(MontereyDeploymentDescriptor newDeploymentDescriptor) {
        // BundleSet.EMPTY leaves the repository empty. No bundle-update messages go to nodes in
        // that case.
        return deployApplication(newDeploymentDescriptor, BundleSet.EMPTY);
    }
    
    /**
     * Deploys the given deployment descriptor and bundles.
     * 
     * @return true if this was successful; false if some bundle failed to install
     */
    public boolean deployApplication(MontereyDeploymentDescriptor newDeploymentDescriptor, BundleSet bundles) {
        // The preconditions are checked in order: no application deployed, no active node in
        // either topology, and a non-null descriptor. Each failure throws before any listener or
        // state is touched.
        synchronized (deploymentMutex) {
            if (deploymentDescriptor != null) {
                throw new IllegalStateException("Cannot deploy application because an application already exists");
            }
            if (observedTopology.getAllActiveNodes().size() > 0 || expectedTopology.getAllActiveNodes().size() > 0) {
                throw new IllegalStateException("Cannot deploy application while nodes are active");
            }
            if (newDeploymentDescriptor == null) {
                throw new NullPointerException("Deployment descriptor must not be null");
            }
            // Checked only when assertions are enabled. It states that the no-application
            // placeholders are in place at this point.
            assert plumber == null && policyManager instanceof NoAppPolicyManager : "plumber="+plumber+"; policyManager="+policyManager;
            LOG.info("Control plane applying deployment descriptor: "+newDeploymentDescriptor+"; bundles="+bundles);
    
            for (DeploymentListener listener : deploymentListeners) {
                // preDeploy runs before any state changes, so an exception from a listener leaves
                // nothing deployed.
                listener.preDeploy(newDeploymentDescriptor, bundles);
            }
            // Set before newPlumber below, which reads the descriptor's resilience settings.
            this.deploymentDescriptor = newDeploymentDescriptor;
            
            // Install all the bundles
            bundleRepository.addBundles(bundles);
            
            // Bundles were added to the repository first so that deployApplicationAtNetworkNode,
            // which sends nothing for an empty repository, can offer them. Install failures are
            // collected per bundle key instead of aborting deployment.
            Map<String, Throwable> errors = new HashMap<String, Throwable>();
            bundleManager.installBundles(bundles, errors);
            for (Map.Entry<String, Throwable> error : errors.entrySet()) {
                // IOException failures are recorded as read errors and all others as install
                // errors. Both go to errorStorer and the log, and any entry makes the method
                // return false while deployment still completes.
                if (error.getValue() instanceof IOException) {
                    errorStorer.addError(new BasicControlMessageFactory.ErrorReport("Exception trying to read bundle: "+error.getKey(), error.getValue()));
                    LOG.log(Level.SEVERE, "Exception trying to read bundle: "+error.getKey(), error.getValue());
                } else {
                    errorStorer.addError(new BasicControlMessageFactory.ErrorReport("Exception trying to install bundle: "+error.getKey(), error.getValue()));
                    LOG.log(Level.SEVERE, "Exception trying to install bundle: "+error.getKey(), error.getValue());
                }
            }
            
            // Only the descriptor's management bundles are started on this node.
            bundleManager.startBundles(newDeploymentDescriptor.getManagementBundles());
            
            // Deploy each network node 
            try {
				// Each node already known gets a bundle-update message; nodes that come online
				// later get one from the NODE_ONLINE handler. A MalformedURLException ends this
				// loop, is reported through node.error, and deployment continues.
				for (NodeId node : observedTopology.getAllNodes()) {
				    deployApplicationAtNetworkNode(node);
				}
			} catch (MalformedURLException e) {
				this.node.error(e);
			}
            
            // Create the plumber for managing state of deployment
            LOG.info("Creating new plumber");
            this.plumber = newPlumber();
            // The future placeholder wraps the new plumber and is shared by both async adapters
            // created below.
            this.dmnFuturePlaceholder = new Dmn1FuturePlaceholder(plumber);

            // All adapters wrap the same plumber. Setting the delegates routes getLegacyPlumber,
            // getAsyncPlumber and getBotPlumber to it.
            LegacyDmn1Plumber legacyPlumber = new Dmn1PlumberClientSimpleAdapter(plumber);
            plumberRef.setDelegate(legacyPlumber);
            // Must be assigned before newPolicyManager, which passes legacyNetworkInfo into the
            // PolicyFactory.
            legacyNetworkInfo = new LegacyNetworkInfoAdapter(observedTopology, legacyPlumber, plumber.getTransitionMutexHandler());
            final Dmn1PlumberInternalAsync asyncPlumber = new AsyncPlumberAdapter(plumber, dmnFuturePlaceholder, locationInfo);
            asyncPlumberRef.setDelegator(asyncPlumber);
            final Dmn1BotPlumberInternalAsync asyncBotPlumber = new AsyncBotPlumberAdapter(plumber, clock, dmnFuturePlaceholder, locationInfo);
            asyncBotPlumberRef.setDelegator(asyncBotPlumber);
            // The policy manager gets whichever provisioner is current now: the cloud one if a
            // cloud environment was set, otherwise the no-cloud placeholder.
            policyManager = newPolicyManager(legacyPlumber, asyncPlumber, provisioner);
            policyManagerRef.setDelegate(policyManager);
            if (webHandler != null) {
                // The web handler is switched to the same real plumbers, policy manager and
                // provisioner as the delegators.
                webHandler.injectDependencies(asyncPlumber, asyncBotPlumber, policyManager, provisioner);
            }
            
            // Add the segments to the observed topology
            for (SegmentSummary segment : newDeploymentDescriptor.getInitialSegments()) {
                // Initial segments go into segmentInfo, which both topologies share.
                segmentInfo.segmentAdded(segment);
            }
        
            for (DeploymentListener listener : deploymentListeners) {
                // postDeploy runs even when some bundles failed to install.
                listener.postDeploy(newDeploymentDescriptor, bundles);
            }
            
            // True only when every bundle installed without error.
            return errors.isEmpty();
        }
    }

    /**
     * Chains factory, strategy, resilience manager and plumber. The strategy is looked up by the
     * descriptor's resilience strategy name and built over the expected topology. The resilience
     * manager and the plumber share the disaster listener, comms and expected topology.
     * deploymentDescriptor must already be set.
     */
    private ManagementNodePlumber newPlumber() {
        ResilienceStrategyFactory resilienceStrategyFactory = loadResilienceStrategyFactory(deploymentDescriptor.getResilience().strategy);
        ResilienceStrategy resilienceStrategy = resilienceStrategyFactory.newInstance(expectedTopology, deploymentDescriptor.getResilience());
        ResilienceManager resilienceManager = new ResilienceManager(this.node, expectedTopology, deploymentDescriptor.getResilience(), comms, resilienceStrategy, disasterListener);
        return new ManagementNodePlumber(node, segmentInfo, observedTopology, expectedTopology, nodeDownDetector, resilienceManager, disasterListener, clock, comms, controlPlaneConfig.transitionConfig, deploymentDescriptor);
    }
    
    private ResilienceStrategyFactory loadResilienceStrategyFactory(String serviceId) {
        // A null or blank id uses the built-in factory. Otherwise an OSGi service is looked up by
        // component name; for example, id "x" gives the filter "(component.name=x)".
        if (serviceId == null || serviceId.trim().length() == 0) {
            return new ResilienceStrategyImpl.Factory();
        } else {
            String filter = "(component.name=" + serviceId + ")";
            return bundleManager.loadService(ResilienceStrategyFactory.class, ResilienceStrategyFactory.class.getName(), filter, serviceId);
        }
    }
    
    private DmnPolicyManager newPolicyManager(LegacyDmn1Plumber legacyPlumber, Dmn1PlumberInternalAsync plumberAsync, Dmn1ProvisionerInternalAsync provisioner) {
        // Every collaborator comes from the current topology, plumbers and provisioner. The
        // plumber field and legacyNetworkInfo must already be set by deployApplication.
        NodeGroupActivityModelSet.WithSubGroups activityModel = observedTopology.getNodeGroupActivityModelSet();
        CdmControlClientAspects.CdmEventDispatcher controller = observedTopology.getEventDispatcher();
        PolicyFactory policyFactory = new PolicyFactory(activityModel, controller, legacyPlumber, observedTopology.getNodeListProvider(), legacyNetworkInfo, observedTopology, clock, plumber, plumberAsync, provisioner);
        return new PolicyManagerServerSideImpl(policyFactory, bundleContext);
    }

    /**
     * @returns whether a cloud-environment may be deployed to this control plane; 
     * if false then the reason is given by the CheckResult
     */
    public CheckResult isCloudEnvironmentDeployable() {
        // Reads only cloudEnvironment, which deployCloudEnvironment sets.
        if (cloudEnvironment != null) {
            return new CheckResult(false, "There is already a cloud-environment deployed.");
        } else {
            return new CheckResult(true, null);
        }
    }
    
    /**
     * @returns whether an application may be deployed to this control plane; 
     * if false then the reason is given by the CheckResult
     */
    public CheckResult isApplicationDeployable() {
        // Mirrors deployApplication's first two preconditions. A true result can be outdated if
        // another thread deploys or a node comes online before the call.
        if (deploymentDescriptor != null) {
            return new CheckResult(false, "There is already an application deployed.");
        } else if (observedTopology.getAllActiveNodes().size() > 0 || expectedTopology.getAllActiveNodes().size() > 0) {
            return new CheckResult(false, "There are active nodes in the network.");
        } else {
            return new CheckResult(true, null);
        }
    }
    
    /**
     * @returns whether an application may be undeployed from this control plane; 
     * if false then the reason is given by the CheckResult
     */
    public CheckResult isApplicationUndeployable() {
        // Stricter than undeployApplication itself. That method refuses only on active nodes and
        // otherwise runs even with nothing deployed.
        if (deploymentDescriptor == null) {
            return new CheckResult(false, "There is no application deployed.");
        } else if (observedTopology.getAllActiveNodes().size() > 0 || expectedTopology.getAllActiveNodes().size() > 0) {
            return new CheckResult(false, "There are active nodes in the network.");
        } else {
            return new CheckResult(true, null);
        }
    }
    
    /**
     * Pairs a yes/no answer with a reason. A true result must have a null reason; a false one may
     * carry a reason or null.
     */
    public static class CheckResult {
        private final boolean ok;
        private final String reason;
        
        public CheckResult(boolean ok, String reason) {
            // Rejects a reason on a successful result. A false result with a null reason is still
            // accepted.
            if (ok && reason != null) throw new IllegalStateException("If it is OK, reason must be null");
            this.ok = ok;
            this.reason = reason;
        }

        public boolean isOK() {
            return ok;
        }

        public String getReason() {
            return reason;
        }
    }
    
    /**
     * Tear-down the application; remove all observed- and expected-nodes, segments;
     * unset the deployment descriptor.
     */
    public void undeployApplication() {
        synchronized (deploymentMutex) {
            // Only active nodes block undeploy. An absent application is logged and the teardown
            // runs anyway.
            if (observedTopology.getAllActiveNodes().size() > 0 || expectedTopology.getAllActiveNodes().size() > 0) {
                throw new IllegalStateException("Cannot undeploy application while nodes are active");
            }
            if (this.deploymentDescriptor == null) {
                LOG.info("Doing undeploy when no application is deployed; going through the motions...");
            }
            LOG.info("Undeploying application, previous="+this.deploymentDescriptor);
    
            for (DeploymentListener listener : deploymentListeners) {
                // preUndeploy receives the descriptor being removed, which is null when nothing
                // was deployed.
                listener.preUndeploy(deploymentDescriptor);
            }

            // Cleared before disposal, so every postUndeploy call below receives null.
            deploymentDescriptor = null;
            // The real plumber and all policies are disposed before their placeholders replace
            // them.
            if (plumber != null) plumber.dispose();
            if (policyManager != null) policyManager.disposeAll();
            plumber = null;
            policyManager = new NoAppPolicyManager();
            legacyNetworkInfo = null;
            // Delegators get fresh placeholders. References handed out earlier keep working but
            // fall back to no-application behaviour.
            plumberRef.setDelegate(new NoAppPlumber(clock));
            final Dmn1PlumberInternalAsync asyncPlumber = new NoAppPlumberAsync();
            asyncPlumberRef.setDelegator(asyncPlumber);
            final Dmn1BotPlumberInternalAsync asyncBotPlumber = new NoAppBotPlumberAsync(clock);
            asyncBotPlumberRef.setDelegator(asyncBotPlumber);
            policyManagerRef.setDelegate(policyManager);
            // Released and dropped, so a later shutdown does not release it a second time.
            if (dmnFuturePlaceholder != null) {
                dmnFuturePlaceholder.release();
                dmnFuturePlaceholder = null;
            }
            if (webHandler != null) {
                // The web handler gets a new no-app provisioner. The field provisioner, and any
                // cloud environment, stay in place.
                webHandler.injectDependencies(asyncPlumber, asyncBotPlumber, policyManager, new NoAppProvisionerAsync());
            }
    
            // Segment info and both topologies are told the application is gone before bundles are
            // removed.
            segmentInfo.undeployed();
            observedTopology.undeployed();
            expectedTopology.undeployed();
            // Local bundles are stopped, then uninstalled, and the repository cleared.
            // deployApplicationAtNetworkNode then sends nothing until a new deploy adds bundles.
            this.bundleManager.stopAllBundles();
            this.bundleManager.uninstallAllBundles();
            this.bundleRepository.clearBundles();
           
            // now tell each network node to uninstall its bundles
            for (NodeId node : observedTopology.getAllNodes()) {
                // Each node still listed by the observed topology after its undeployed() call gets
                // an uninstall message.
                undeployApplicationAtNetworkNode(node);
            }
    
            for (DeploymentListener listener : deploymentListeners) {
                // postUndeploy runs after the network nodes have been messaged.
                listener.postUndeploy(deploymentDescriptor);
            }
        }
    }
    
    /**
     * Releases the node-down detector, ahead of shutdown.
     */
    public void preShutdown() {
        // shutdown releases the detector again, so callers may use this ahead of it.
        nodeDownDetector.release();
    }
    
    /**
     * All operations will cease to be valid once this method is called.
     */
    public void shutdown() {
        // Taken under the deployment mutex so shutdown cannot interleave with a deploy or
        // undeploy. The delegators and policy manager are left as they are.
        synchronized (deploymentMutex) {
            provisioner.release();
            nodeDownDetector.release();
            if (dmnFuturePlaceholder != null) dmnFuturePlaceholder.release();
            if (plumber != null) plumber.dispose();

            if (webServer != null) {
	            try {
	                webServer.stop();
	            } catch (Exception e) {
	                // A failure to stop the web server is only logged, so the bundles below are
	                // still stopped and uninstalled.
	                LOG.log(Level.WARNING, "Error stopping web server for control plane", e);
	            }
            }
            
            this.bundleManager.stopAllBundles();
            this.bundleManager.uninstallAllBundles();
            this.bundleRepository.clearBundles();
        }
    }
    
    @Deprecated
    public LegacyDmn1NetworkInfo getLegacyNetworkInfo() {
        // Null whenever no application is deployed.
        return legacyNetworkInfo;
    }
    
    public Dmn1NetworkInfo getNetworkInfo() {
        // Returns the observed topology itself, not a copy or delegator.
        return observedTopology;
    }
    
    public LegacyDmn1Plumber getLegacyPlumber() {
        // Delegators are returned, so callers keep a valid reference across deploy and undeploy.
        return plumberRef;
    }
    
    public Dmn1PlumberInternalAsync getAsyncPlumber() {
    	return asyncPlumberRef;
    }
    
    public Dmn1BotPlumberInternalAsync getBotPlumber() {
    	return asyncBotPlumberRef;
    }
    
    public Dmn1ProvisionerInternalAsync getAsyncProvisioner() {
    	// Returns the provisioner current at call time. A reference taken before
    	// deployCloudEnvironment keeps the no-cloud placeholder.
    	return provisioner;
    }
    
    public DmnPolicyManager getPolicyManager() {
        return policyManagerRef;
    }

    /**
     * Each kind has its own cursor, set from the newest stored id when the iterator is created, so
     * only entries added afterwards are returned. With errors 4 and 6 stored the cursor starts at
     * 6; if errors 9 and 11 arrive, getNextErrors returns both and moves to 11, and the next call
     * returns none. Entries evicted beyond the storer's limit before a poll are not seen.
     */
    public Dmn1ErrorInfo.Dmn1ErrorInfoIterator newErrorInfoIterator() {
        final ManagementNode managementNode = this;
        return new Dmn1ErrorInfo.Dmn1ErrorInfoIterator() {
            // Volatile so a cursor advanced on one thread is visible to the next poll on another.
            private volatile int lastErrorId = errorStorer.getLastErrorId();
            private volatile int lastWarningId = errorStorer.getLastWarningId();
            private volatile int lastNodeQueueEventId = errorStorer.getLastNodeQueueEventId();
            
            @Override public List<Dmn1ErrorInfo.NodeQueueEvent> getNextNodeQueueEvents() {
                List<Dmn1ErrorInfo.NodeQueueEvent> result = managementNode.getErrorInfo().getNodeQueueEvents(lastNodeQueueEventId);
                for (Dmn1ErrorInfo.NodeQueueEvent nodeQueueEvent : result) {
                    // Advances to the highest id returned. An empty result leaves the cursor
                    // unchanged.
                    lastNodeQueueEventId = Math.max(lastNodeQueueEventId, nodeQueueEvent.id);
                }
                return result;
            }
            
            @Override public List<Dmn1ErrorInfo.ControlSideErrorReport> getNextErrors() {
                List<Dmn1ErrorInfo.ControlSideErrorReport> result = managementNode.getErrorInfo().getErrors(lastErrorId);
                for (Dmn1ErrorInfo.ControlSideErrorReport error : result) {
                    lastErrorId = Math.max(lastErrorId, error.id);
                }
                return result;
            }
            
            @Override public List<Dmn1ErrorInfo.ControlSideErrorReport> getNextWarnings() {
                List<Dmn1ErrorInfo.ControlSideErrorReport> result = managementNode.getErrorInfo().getWarnings(lastWarningId);
                for (Dmn1ErrorInfo.ControlSideErrorReport error : result) {
                    lastWarningId = Math.max(lastWarningId, error.id);
                }
                return result;
            }
        };    
    }
    
    public Dmn1ErrorInfo getErrorInfo() {
        // Each call returns a new view holding no state; every query reads errorStorer afresh. A
        // since of 0 returns everything stored.
        return new Dmn1ErrorInfo() {
            @Override
            public List<Dmn1ErrorInfo.ControlSideErrorReport> getErrors(int since) {
                List<Dmn1ErrorInfo.ControlSideErrorReport> result = errorStorer.getErrors(since);
                // At FINER the count and id range are logged, for example "Retrieving 2 errors
                // since 5, 7 to 9".
                if (LOG.isLoggable(Level.FINER)) LOG.finer("Retrieving "+result.size()+" errors since "+since+(result.isEmpty() ? "" : ", "+result.get(0).id+" to "+result.get(result.size()-1).id));
                return result;
            }
            
            @Override
            public List<Dmn1ErrorInfo.ControlSideErrorReport> getWarnings(int since) {
                List<Dmn1ErrorInfo.ControlSideErrorReport> result = errorStorer.getWarnings(since);
                if (LOG.isLoggable(Level.FINER)) LOG.finer("Retrieving "+result.size()+" warnings since "+since+(result.isEmpty() ? "" : ", "+result.get(0).id+" to "+result.get(result.size()-1).id));
                return result;
            }
            
            @Override
            public List<Dmn1ErrorInfo.NodeQueueEvent> getNodeQueueEvents(int since) {
                List<Dmn1ErrorInfo.NodeQueueEvent> result = errorStorer.getNodeQueueEvents(since);
                if (LOG.isLoggable(Level.FINER)) LOG.finer("Retrieving "+result.size()+" node-queue-events since "+since+(result.isEmpty() ? "" : ", "+result.get(0).id+" to "+result.get(result.size()-1).id));
                return result;
            }
        };    
    }

    /**
     * Registers the collector before sending requests so a fast reply is not missed, then waits up
     * to timeout milliseconds. The boolean from waitForAll is not checked, so the result may lack
     * slow nodes. Every registered collector receives every describe response, so the map may also
     * include nodes that were not asked.
     */
    public Map<NodeId, Dmn1MessageFactory.NodeDescription> collectNodeDescriptions(Collection<NodeId> nodes, int timeout) {
        NodeDescriptionCollector collector = new NodeDescriptionCollector(node.getCommunications(), nodes);
        nodeDescriptionCollectors.add(collector);
        try {
            collector.collect();
            collector.waitForAll(timeout);
            return collector.getDescriptions();
        } finally {
            // Removal happens even on timeout or exception, so later describe responses stop
            // reaching this collector.
            nodeDescriptionCollectors.remove(collector);
        }
    }

    /**
     * Offer a PubSubBroker to a control plane, and declare its location.
     * 
     * @deprecated use {@link #injectPubSubBroker(PubSubBroker, MontereyActiveLocation)} instead
     */
    @Deprecated
    public void injectPubSubBroker(PubSubBroker broker, CdmGeography geo) {
        injectPubSubBroker(broker, BasicResourceLocation.NOWHERE, geo);
    }

    /**
     * Offer a PubSubBroker to a control plane, and declare its location.
     * 
     * @deprecated use {@link #injectPubSubBroker(PubSubBroker, MontereyActiveLocation)} instead
     */
    @Deprecated
    public void injectPubSubBroker(PubSubBroker broker, ResourceLocation location, CdmGeography geo) {
        throw new WorkInProgressException();
    }
    
    /**
     * Offer a PubSubBroker to a control plane, and declare its location.
     */
    public void injectPubSubBroker(PubSubBroker broker, MontereyActiveLocation location) {
        NodeId nodeId = new BasicNodeId(broker.getAddress());
        Dmn1NodeType nodeType = Dmn1NodeType.JMS_BROKER;
        String machine = null;
        String creationUid = StringUtils.makeRandomId(16);
        
        observedTopology.nodeAdded(nodeId, location, nodeType, machine, creationUid);
    }

    public void removePubSubBroker(PubSubBroker broker) {
        NodeId nodeId = new BasicNodeId(broker.getAddress());
        observedTopology.nodeRemoved(nodeId);
    }
    
    /**
     * Sends nothing when no bundles are stored or no web server exists. Otherwise one message maps
     * each bundle symbolic name to its URL under the web server's bundle-manager path, with the
     * internal user's credentials so the node can download.
     */
    private void deployApplicationAtNetworkNode(NodeId nodeId) throws MalformedURLException {
        if (!bundleRepository.isEmpty()) {
            Collection<String> bundleSymbolicNames = bundleRepository.getBundleSymbolicNames();
            LOG.info("Control plane updating bundles of node "+nodeId+" with "+bundleSymbolicNames);
            if (webServer != null) {
                final Map<String, URL> bundleUrls = new HashMap<String, URL>();
                for (String bundleSymbolicName : bundleSymbolicNames) {
                    bundleUrls.put(bundleSymbolicName, ControlPlaneWebConstants.BUNDLE_MANAGER.appendUrlForBundle(webServer.getBaseUrl(), bundleSymbolicName));
                }
                String username = "";
                String password = "";
                // The internal credentials are used when set; otherwise the username and password
                // stay as initialised above.
                if (webInternalUserCredentials != null) {
                    username = webInternalUserCredentials.getName();
                    password = webInternalUserCredentials.getPassword();
                }
                node.getCommunications().sendMessage(BasicControlMessageFactory.INSTANCE.newBundleUpdateMessage(bundleUrls, username, password), nodeId);
            }
        }
    }

    /**
     * Sent unconditionally, whether or not the node ever received bundles.
     */
    private void undeployApplicationAtNetworkNode(NodeId nodeId) {
        LOG.info("Control plane uninstalling bundles at node "+nodeId);
        node.getCommunications().sendMessage(BasicControlMessageFactory.INSTANCE.newBundleUninstallMessage(), nodeId);
    }

    /**
     * Reacts to a failure found by the down detector, updating every consumer of node state in a
     * fixed order.
     */
    private class NodeDownListenerImpl implements NodeDownDetector.NodeDownListener {
        
        @Override
        public void onNodeDown(NodeId node, String description) {
            // The type is read before nodeDown changes the topology. It is null for a node the
            // topology does not hold.
            Dmn1NodeType type = observedTopology.contains(node) ? observedTopology.getType(node) : null;
            
            try {
                // Provisioner failures are logged and skipped so topology, receipts and plumber
                // still learn of the failure. An interrupt is rethrown instead.
                provisioner.onNodeDown(node);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Error when provisioner releasing node, continuing...", e);
            }
            
            observedTopology.nodeDown(node);
            receiptHandler.onNodeDown(node);
            if (plumber != null) plumber.onNodeDown(node);
            // Recorded as an error such as "Control plane detected node-down for <long label>
            // <node>: <description>". The label part is omitted when the type is unknown.
            errorStorer.addError(new BasicControlMessageFactory.ErrorReport("Control plane detected node-down for "+(type != null ? type.getLongLabel()+" " : "")+node+": "+description, null));
        }
        
    }
    
    /**
     * Handles node lifecycle, status, monitoring, receipt and describe messages. Every type in the
     * accepted list has its own branch, and SegmentDeparted is accepted but ignored.
     */
    private class LifecycleMessageProcessor implements MessageProcessor {
        private final List<String> ACCEPTED_MESSAGE_TYPES = Arrays.asList(
                "NODE_ONLINE", 
                "NODE_OFFLINE", 
                "cloudsoft.dmn.status.NodeTypeGained", 
                "cloudsoft.dmn.status.NodeTypeLost",
                "cloudsoft.dmn.status.SegmentAdded",
                "cloudsoft.dmn.status.SegmentArrived",
                "cloudsoft.dmn.status.SegmentDeparted",
                "cloudsoft.dmn.status.RouterChanged",
                "cloudsoft.dmn.status.BackupsChanged", 
                "cloudsoft.dmn.status.noLongerBackup", 
                "cloudsoft.dmn.status.LppMasterChanged", 
                "cloudsoft.monterey.appmonitor",
                "WORKRATE_REPORT",
                "MACHINE_LOAD",
                "DELIVERY_RECEIPT",
                "DELIVERY_RECEIPT_ERROR",
                "cloudsoft.dmn1.describereponse");
        
        @Override
        public boolean acceptsMessage(Message msg) {
            return ACCEPTED_MESSAGE_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }
        
        @Override
        public void processMessage(Message msg) {
            // Any exception, including a bad payload or a failed cast, is reported through
            // node.error, so one bad message does not escape the processor.
            try {
                String type = BasicControlMessageFactory.INSTANCE.getType(msg);
    
                if ("cloudsoft.dmn1.describereponse".equals(type)) {
                    for (NodeDescriptionCollector collector : nodeDescriptionCollectors) {
                        // The payload is instantiated once per registered collector, so each gets
                        // its own object.
                        Dmn1MessageFactory.NodeDescription description = (Dmn1MessageFactory.NodeDescription) node.getProperties().instantiate(msg.getPayload());
                        collector.onDescription(description);
                    }
                    
                } else if ("NODE_ONLINE".equals(type)) {
                    // The node's address, creation uid, machine, location and account are read
                    // from its announced properties.
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    String creationUid = p.getProperty("cdm.node.creation.uid");
                    String machineName = p.getProperty("cdm.node.machine");
                    String locationId = p.getProperty("cdm.node.location");
                    String accountId = p.getProperty("cdm.node.account");
                    MontereyActiveLocation location = locationInfo.getActiveLocation(locationId, accountId);
                    // An unknown location is logged as a warning and the node is still registered,
                    // at the null location.
                    if (location == null) {
                        LOG.warning("No location for node-online: node="+nodeId+"; locationId="+locationId);
                        location = MontereyActiveLocationImpl.NULL_LOCATION;
                    }
                    // New nodes always start as SPARE. NodeTypeGained messages change that later.
                    Dmn1NodeType nodeType = Dmn1NodeType.SPARE;
                    
                    // Down-detection starts before the node enters either topology or receives
                    // bundles.
                    nodeDownDetector.addNode(nodeId);
                    
                    deployApplicationAtNetworkNode(nodeId);
                    // Added to the expected topology first, then to the observed one. The summary
                    // the observed topology returns goes to the provisioner.
                    expectedTopology.expectNodeAdded(nodeId, location, nodeType, machineName, creationUid);
                    NodeSummary nodeSummary = observedTopology.nodeAdded(nodeId, location, nodeType, machineName, creationUid);
                    provisioner.onNodeAdded(nodeSummary);
                    
                    ManagementNodeConfig.NodeQueueConfig q = controlPlaneConfig.nodeQueueConfig;
                    // Queue monitoring settings from the config go to the new node: period, spike
                    // warning, error and cleared levels, and whether to drop on a spike error.
                    Message queueMonitorConfigMsg = BasicControlMessageFactory.NodeQueue.newMonitoringControlMessage(q.periodMillis, q.spikeWarningLevel, q.spikeErrorLevel, q.spikeClearedLevel, q.dropOnSpikeError);
                    node.getCommunications().sendMessage(queueMonitorConfigMsg, nodeId);
                    
                } else if ("NODE_OFFLINE".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    
                    // The node is removed from down-detection first, so a planned shutdown is not
                    // reported as a node-down. Its receipts still pending will never come, so
                    // they fail now, as down-detection would have failed them.
                    nodeDownDetector.removeNode(nodeId);
                    receiptHandler.onNodeDown(nodeId);
                    // A node still expected (not released by the plumber) went offline of its own accord
                    if (expectedTopology.contains(nodeId)) {
                        if (plumber != null) plumber.onNodeDown(nodeId); else expectedTopology.expectNodeRemoving(nodeId);
                    }
                    // The node leaves the observed topology and the provisioner whether or not it
                    // was still expected.
                    observedTopology.nodeRemoved(nodeId);
                    provisioner.onNodeRemoved(nodeId);
                    
                } else if ("cloudsoft.dmn.status.NodeTypeGained".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    // valueOf throws on an unrecognised type name. The outer catch then reports it
                    // through node.error.
                    Dmn1NodeType nodeType = Dmn1NodeType.valueOf(p.getProperty("node.Type"));
                    
                    observedTopology.nodeTypeChanged(nodeId, nodeType);
                    
                } else if ("cloudsoft.dmn.status.NodeTypeLost".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    
                    // Losing a type returns the node to SPARE; a node already removed (an
                    // unregistered external LPP shutting down) is not brought back.
                    if (observedTopology.contains(nodeId)) observedTopology.nodeTypeChanged(nodeId, Dmn1NodeType.SPARE);
                    
                } else if ("cloudsoft.dmn.status.BackupsChanged".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    NodeId[] backups = (NodeId[]) p.instantiateFromKey("backups");
                    
                    // The backups array is wrapped as a list. A missing array fails here and is
                    // reported by the outer catch.
                    observedTopology.backupsChanged(nodeId, Arrays.asList(backups));
                    
                } else if ("cloudsoft.dmn.status.noLongerBackup".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    
                    observedTopology.noLongerBackup(nodeId);
                    
                } else if ("cloudsoft.dmn.status.LppMasterChanged".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    SourceId lppId = (SourceId) p.instantiateFromKey("masterId");
                    
                    observedTopology.lppMasterChanged(lppId, nodeId);
                    
                } else if ("cloudsoft.dmn.status.SegmentAdded".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId mediator = (NodeId) p.instantiateFromKey("newMediator");
                    // Every segmentName value in the payload is allocated to the single
                    // newMediator.
                    for (String segment : p.getProperties().getAll("segmentName")) {
                        observedTopology.segmentAllocated(segment, mediator);
                    }
                    
                } else if ("cloudsoft.dmn.status.SegmentArrived".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    String segment = p.getProperty("segmentName");
                    NodeId oldM = (NodeId) p.instantiateFromKey("oldMediator");
                    NodeId newM = (NodeId) p.instantiateFromKey("newMediator");
                    
                    // Records a segment's move from the old mediator to the new one.
                    observedTopology.segmentMoved(segment, oldM, newM);
                    
                } else if ("cloudsoft.dmn.status.SegmentDeparted".equals(type)) {
                    // do nothing
                    
                } else if ("cloudsoft.dmn.status.RouterChanged".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId source = (NodeId) p.instantiateFromKey("node.Address");
                    NodeId oldTarget = (NodeId) p.instantiateFromKey("oldTarget");
                    NodeId newTarget = (NodeId) p.instantiateFromKey("newTarget");
                    
                    // Records a change in the node's output target from oldTarget to newTarget.
                    observedTopology.outputConnectionChanged(source, oldTarget, newTarget);
                } else if ("cloudsoft.monterey.appmonitor".equals(type)) {
                    Object rawpayload = node.getProperties().instantiate(msg.getPayload());
                    String senderStr = msg.getHeader("SourceAddress");
                    // The sender comes from the SourceAddress header, not from the payload.
                    NodeId sender = (NodeId) node.getProperties().instantiate(senderStr);
                    
                    if (rawpayload instanceof StringKeyValuePairList) {
                        PropertiesContext payload = new PropertiesContext((StringKeyValuePairList) rawpayload);
                        Object monitorType = payload.getProperty("MessageType");
                        
                        if ("cloudsoft.monterey.user.online".equals(monitorType)) {
                            String id = payload.getProperty("userId");
                            // Anything other than "true", ignoring case and including a missing
                            // value, counts as not a bot.
                            boolean isBot = Boolean.parseBoolean(payload.getProperty("isBot"));
                            observedTopology.userOnline(id, isBot, sender);
                            
                        } else {
                            node.error("Unknown app-monitor-message type "+monitorType+" from "+sender+" ("+payload+")");
                        }
                    } else {
                        node.error("Unknown app-monitor-message payload type from "+sender+" ("+rawpayload+")");
                    }
                    
                } else if ("WORKRATE_REPORT".equals(type)) {
                    WorkrateReport report = (WorkrateReport) node.getProperties().instantiate(msg.getPayload());
                    ((BasicWorkrateReport)report).setReportReceiptTime(System.currentTimeMillis());
                    observedTopology.workrateReported(report);
                    
                } else if ("MACHINE_LOAD".equals(type)) {
                    MachineLoadReport report = (MachineLoadReport) node.getProperties().instantiate(msg.getPayload());
                    // Stamped on arrival with this node's clock before the report reaches the
                    // topology.
                    report.setReportReceiptTime(System.currentTimeMillis());
                    observedTopology.machineLoadReported(report);
                    
                } else if ("DELIVERY_RECEIPT".equals(type)) {
                    String receiptId = msg.getHeader("responseReceiptId"); 
                    // The receipt is matched by the responseReceiptId header, not by anything in
                    // the payload.
                    receiptHandler.onDeliveryReceipt(receiptId);
                    
                } else if ("DELIVERY_RECEIPT_ERROR".equals(type)) {
                    String receiptId = msg.getHeader("responseReceiptId"); 
                    Throwable cause = (Throwable) node.getProperties().instantiate(msg.getPayload());
                    // The payload carries the failure cause passed to whoever waits on that
                    // receipt.
                    receiptHandler.onDeliveryReceiptError(receiptId, cause);
                    
                } else {
                    // Reached only when processMessage is called for a message acceptsMessage
                    // would reject, since each accepted type has a branch.
                    node.error("Control plane received unknown message type "+type+" ("+msg+")");
                }
            } catch (Exception e) {
                node.error(e);
            }
        }
    }

    /**
     * Answers AddSegment and GetSegments requests. Replies go to the node.Address in the payload
     * and carry the request's message.uid so the requester can match them.
     */
    private class SegmentSupportControlProcessor implements MessageProcessor.ControlMessageProcessor {
        private final List<String> acceptedMessageTypes = Arrays.asList(
                "cloudsoft.dmn1.AddSegment",
                "cloudsoft.dmn1.GetSegments");
        
        @Override
        public boolean acceptsMessage(Message msg) {
            return acceptedMessageTypes.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
        }
        
        @Override
        public void processMessage(Message msg) {
            try {
                String type = BasicControlMessageFactory.INSTANCE.getType(msg);
                
                if ("cloudsoft.dmn1.AddSegment".equals(type)) {
                    // TODO use the "type" factory parsing
                    final PropertiesContext propertiesContext = node.getProperties().instantiateProperties(msg.getPayload());
                    final String messageUid = msg.getHeader("message.uid");
                    final SegmentSummary segmentSummary = 
                        (SegmentSummary)propertiesContext.instantiateFromKey("segmentSummary");
                    final NodeId senderAddress = 
                        (NodeId)propertiesContext.instantiateFromKey("node.Address");
                    LOG.info("Adding new segment: segment="+segmentSummary.getUid()+"; requester="+senderAddress);
                    // Without an application this throws. The outer catch reports it, and the
                    // requester gets no reply.
                    if (plumber == null) {
                        throw new IllegalStateException("No application deployed");
                    }
                    // Adds one segment through the plumber. An acknowledgement is sent only on
                    // success; on failure the outcome is only logged.
                    plumber.addSegments(Collections.singleton(segmentSummary), new Callback() {
                        @Override public void onSuccess() {
                            // TODO if this throws an exception?
                            Message ackMessage = 
                                Dmn1MessageFactory.INSTANCE.newAddSegmentAckMessage(messageUid);
                            node.getCommunications().sendMessage(ackMessage, senderAddress);
                        }
                        @Override
                        public void onFailure(Throwable error) {
                            LOG.severe("Failed to add new segment: segment="+segmentSummary.getUid()+"; requester="+senderAddress);
                        }
                    });
                } else if ("cloudsoft.dmn1.GetSegments".equals(type)) {
                    final PropertiesContext propertiesContext = node.getProperties().instantiateProperties(msg.getPayload());
                    final String messageUid = msg.getHeader("message.uid");
                    final NodeId senderAddress = 
                        (NodeId)propertiesContext.instantiateFromKey("node.Address");
                    Message ackMessage = 
                        Dmn1MessageFactory.INSTANCE.newGetSegmentAckMessage(observedTopology.getSegmentSummaries().values(), messageUid);
                    node.getCommunications().sendMessage(ackMessage, senderAddress);
                    
                } else {
                    node.error("Control plane's segment-support received unknown message type "+type+" ("+msg+")");
                }
            } catch (Exception e) {
                node.error(e);
            }
        }
    }

    
    /**
     * Stores node-queue events in errorStorer. Unlike the other processors, unpacking failures are
     * rethrown as unchecked exceptions instead of reported through node.error.
     */
    private class NodeQueueEventProcessor extends ControlMessageProcessorForType {
        
        public NodeQueueEventProcessor() {
            super("node.queue.event");
        }
        
        @Override
        public void processMessage(Message msg) {
            try {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                String severity = props.getProperty("severity");
                NodeId sender = (NodeId) props.instantiateFromKey("node.Address");
                String description = props.getProperty("text");
                
                LOG.log(Level.WARNING, "Node queue event received at "+this+": '"+severity+" "+description+"' from "+ManagementNode.this.node);
                // Stored with an id from the shared counter, then returned by getNodeQueueEvents
                // and the error-info iterators.
                errorStorer.addNodeQueueEvent(severity, sender, description);
                
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            } catch (ClassNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    /**
     * Stores ERROR reports from nodes and turns communication failures into node-down suspicions.
     */
    private class ErrorMessageProcessor extends ControlMessageProcessorForType {
        
        public ErrorMessageProcessor() {
            super("ERROR");
        }
        
        @Override
        public void processMessage(Message msg) {
            BasicControlMessageFactory.ErrorReport report;
            try {
                report = (BasicControlMessageFactory.ErrorReport) node.getProperties().instantiate(msg.getPayload());
                errorStorer.addError(report);
                LOG.log(Level.SEVERE, "Control plane received error from node "+report.nodeAddress+": "+report.summary, report.error);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Exception unpacking error report message: "+msg, e);
                // A report that cannot be unpacked is logged and dropped, with no suspicion
                // raised.
                return;
            }
            
            // The error is unwrapped first, so a CommsException nested inside another exception
            // still leads to its remote node being reported suspect.
            Throwable unwrapped = report.error != null ? ExceptionUtils.unwrapThrowable(report.error) : null;
            if (unwrapped instanceof CommsException && ((CommsException)unwrapped).couldBeNodeRemoteNodeFailure()) {
                nodeDownDetector.reportSuspect(((CommsException)unwrapped).getRemoteNode());
            }
        }
    }

    /**
     * Sends describe requests and gathers the replies. Replies arrive on the message thread, while
     * the caller blocks in waitForAll.
     */
    private static class NodeDescriptionCollector {
        private final NodeCommunications comms;
        private final Collection<NodeId> nodes;
        /**
         * Keyed by the node in each description. A later reply from the same node replaces the
         * earlier one.
         */
        private final Map<NodeId, Dmn1MessageFactory.NodeDescription> descriptions = new ConcurrentHashMap<NodeId, Dmn1MessageFactory.NodeDescription>();
        private final Object mutex = new Object();
        
        NodeDescriptionCollector(NodeCommunications comms, Collection<NodeId> nodes) {
            this.comms = comms;
            this.nodes = nodes;
        }
        
        void collect() {
            // One request per entry in nodes, so a node listed twice is asked twice.
            for (NodeId destination : nodes) {
                Message msg = Dmn1MessageFactory.INSTANCE.newDescribeMesage();
                comms.sendMessage(msg, destination);
            }
        }
        
        void onDescription(Dmn1MessageFactory.NodeDescription description) {
            // Stored and signalled under the mutex, so waitForAll rechecks after each arrival.
            synchronized (mutex) {
                descriptions.put(description.node, description);
                mutex.notifyAll();
            }
        }
        
        /**
         * Waits until every requested node has answered or timeout milliseconds pass. With timeout
         * 1000 and a reply after 400 ms, the remaining time becomes 600 and the wait resumes. A
         * timeout of 0 or less returns at once. An interrupt surfaces as an unchecked exception.
         */
        boolean waitForAll(int timeout) {
            long startTime = System.currentTimeMillis();
            long timeRemaining = timeout;
            
            synchronized (mutex) {
                // wait(0) would block indefinitely, so stop once no time remains
                while (!descriptions.keySet().containsAll(nodes) && timeRemaining > 0) {
                    try {
                        mutex.wait(timeRemaining);
                    } catch (InterruptedException e) {
                        throw ExceptionUtils.throwRuntime(e);
                    }
                    // Recomputed from the start time rather than decremented, so early wake-ups do
                    // not stretch the total wait.
                    timeRemaining = TimeUtils.timeRemaining(startTime, timeout);
                }
            }
            
            // True only when every requested node has a description.
            return descriptions.keySet().containsAll(nodes);
        }
        
        Map<NodeId, Dmn1MessageFactory.NodeDescription> getDescriptions() {
            // Returns the live concurrent map, not a copy. Replies still arriving keep appearing
            // in it.
            return descriptions;
        }
    }

    /**
     * Keeps three bounded lists ordered by id. A query returns entries newer than a given id, so
     * pollers can fetch only what they have not yet seen.
     */
    static class ErrorStorer {
        
        /**
         * Each list holds at most this many newest entries. Adding the 201st drops the oldest.
         */
        private static final int MAX_SIZE = 200;

        private final List<Dmn1ErrorInfo.ControlSideErrorReport> errors = Collections.synchronizedList(new LinkedList<Dmn1ErrorInfo.ControlSideErrorReport>());
        private final List<Dmn1ErrorInfo.ControlSideErrorReport> warnings = Collections.synchronizedList(new LinkedList<Dmn1ErrorInfo.ControlSideErrorReport>());
        private final List<Dmn1ErrorInfo.NodeQueueEvent> nodeQueueEvents = Collections.synchronizedList(new LinkedList<Dmn1ErrorInfo.NodeQueueEvent>());
        /**
         * Starts at 1, so 0 never names an entry. getLast* returns 0 for an empty list, and a
         * since of 0 returns every entry.
         */
        private final AtomicInteger nextId = new AtomicInteger(1);

        public List<Dmn1ErrorInfo.ControlSideErrorReport> getErrors(final int since) {
            synchronized (errors) {
                // Runs under the list's lock so no add interleaves. With error ids 1, 3 and 8
                // stored, since 3 yields only 8. Because ids are shared, gaps in one list are
                // expected.
                if (since == 0) return new ArrayList<Dmn1ErrorInfo.ControlSideErrorReport>(errors);
                return CollectionsUtils.filter(errors, new Condition.ParametrisedCondition<Dmn1ErrorInfo.ControlSideErrorReport>() {
                    @Override
                    public Boolean evaluate(Dmn1ErrorInfo.ControlSideErrorReport item) {
                        return item.id > since;
                    }
                });
            }
        }

        public List<Dmn1ErrorInfo.ControlSideErrorReport> getWarnings(final int since) {
            synchronized (warnings) {
                if (since == 0) return new ArrayList<Dmn1ErrorInfo.ControlSideErrorReport>(warnings);
                return CollectionsUtils.filter(warnings, new Condition.ParametrisedCondition<Dmn1ErrorInfo.ControlSideErrorReport>() {
                    @Override
                    public Boolean evaluate(Dmn1ErrorInfo.ControlSideErrorReport item) {
                        return item.id > since;
                    }
                });
            }
        }

        public int getLastErrorId() {
            synchronized (errors) {
                // The last entry has the highest id, since each id is taken inside the list's lock
                // when the entry is appended.
                return errors.isEmpty() ? 0 : errors.get(errors.size()-1).id;
            }
        }
        
        public int getLastWarningId() {
            synchronized (warnings) {
                return warnings.isEmpty() ? 0 : warnings.get(warnings.size()-1).id;
            }
        }

        public int getLastNodeQueueEventId() {
            // Returns 0 when no event is stored, otherwise the newest event's id.
            return nodeQueueEvents.isEmpty() ? 0 : nodeQueueEvents.get(nodeQueueEvents.size()-1).id;
        }

        public List<Dmn1ErrorInfo.NodeQueueEvent> getNodeQueueEvents(final int since) {
            synchronized (nodeQueueEvents) {
                // Same rule as getErrors: 0 returns a copy of all events, and any other value
                // returns those with a larger id.
                if (since == 0) return new ArrayList<Dmn1ErrorInfo.NodeQueueEvent>(nodeQueueEvents);
                return CollectionsUtils.filter(nodeQueueEvents, new Condition.ParametrisedCondition<Dmn1ErrorInfo.NodeQueueEvent>() {
                    @Override
                    public Boolean evaluate(Dmn1ErrorInfo.NodeQueueEvent item) {
                        return item.id > since;
                    }
                });
            }
        }

        public void addNodeQueueEvent(String severity, NodeId sender, String description) {
            synchronized (nodeQueueEvents) {
                // The id is taken and trimming done inside the lock, so the list stays in
                // ascending id order and never exceeds the limit.
                nodeQueueEvents.add(new Dmn1ErrorInfo.NodeQueueEvent(nextId.getAndIncrement(), severity, sender, description));
                if (nodeQueueEvents.size() > MAX_SIZE) nodeQueueEvents.remove(0);
            }
        }

        public void addError(BasicControlMessageFactory.ErrorReport error) {
            synchronized (errors) {
                // The error report is wrapped with a new shared id. The oldest error is dropped
                // once there are more than 200.
                errors.add(Dmn1ErrorInfo.ControlSideErrorReport.newError(nextId.getAndIncrement(), error));
                if (errors.size() > MAX_SIZE) errors.remove(0);
            }
        }

        public void addWarning(BasicControlMessageFactory.ErrorReport warning) {
            synchronized (warnings) {
                // Warnings use their own list but draw ids from the same counter as errors and
                // events.
                warnings.add(Dmn1ErrorInfo.ControlSideErrorReport.newWarning(nextId.getAndIncrement(), warning));
                if (warnings.size() > MAX_SIZE) warnings.remove(0);
            }
        }
    }
    
    /**
     * Splits disaster events into two kinds. Constraint violations, insufficient resilience and
     * recoveries become warnings. Unsatisfiable constraints, lost state and unrecoverable failures
     * become errors.
     */
    private class ReportingDisasterListener implements DisasterListener {
        private void onErrorImpl(String msg, Throwable cause) {
            // Logged at SEVERE and stored with its cause. Most callers pass a null cause.
            LOG.log(Level.SEVERE, msg, cause);
            errorStorer.addError(new BasicControlMessageFactory.ErrorReport(msg, cause));
        }
        
        private void onWarningImpl(String msg) {
            // Warnings are logged and stored without a cause.
            LOG.warning(msg);
            errorStorer.addWarning(new BasicControlMessageFactory.ErrorReport(msg, null));
        }
        
        @Override
        public void onSegmentLocationConstraintViolation(SegmentSummary segment, String description) {
            onWarningImpl("Control plane detected location-constraint violation: segment="+segment.getUid()+"; constraint="+segment.getLocationConstraint()+"; description="+description);
        }

        @Override
        public void onSegmentLocationConstraintUnsatisfiable(SegmentSummary segment, String description) {
            onErrorImpl("Control plane detected location-constraint unsatisfiable: segment="+segment.getUid()+"; constraint="+segment.getLocationConstraint()+"; description="+description, null);
        }
        
        @Override
        public void onInsufficientLppResilience(NodeId master, int replicas, int numDesired) {
            onWarningImpl("Control plane detected insufficient LPP resilience: master="+master+"; replicas-available="+replicas+"; replicas-desired="+numDesired);
        }
        
        @Override
        public void onInsufficientMediatorResilience(NodeId master, int replicas, int numDesired) {
            onWarningImpl("Control plane detected insufficient mediator resilience: master="+master+"; replicas-available="+replicas+"; replicas-desired="+numDesired);
        }
        
        @Override
        public void onRecoveredFromNodeFailed(NodeId failedNode, Dmn1NodeType nodeType) {
            onWarningImpl("Control plane recovered from node-failure: failed-node="+failedNode+"; type="+nodeType);
        }
        
        @Override
        public void onLppRecovered(NodeId failedNode, NodeId replacementNode) {
            onWarningImpl("Control plane recovered LPP: failed-node="+failedNode+"; replacement-node="+replacementNode);
        }
        
        @Override
        public void onMediatorRecovered(NodeId failedNode, Map<String, NodeId> replacementSegmentAllocation) {
            onWarningImpl("Control plane recovered mediator: failed-node="+failedNode+"; replacement-mediators="+replacementSegmentAllocation);
        }
        
        @Override
        public void onSegmentsStatePartiallyLost(Collection<String> segments) {
            onErrorImpl("Control plane detected segment-state partially lost: segments="+segments, null);
        }
        
        @Override
        public void onSegmentsStateLost(Collection<String> segments) {
            onErrorImpl("Control plane detected segment-state entirely lost: segments="+segments, null);
        }
        
        @Override
        public void onLppStateLost(NodeId failedNode) {
            onErrorImpl("Control plane detected LPP state lost: failedNode="+failedNode, null);
        }
        
        @Override
        public void onUnrecoverableNodeDown(NodeId failedNode, Dmn1NodeType nodeType, Throwable e) {
            onErrorImpl("Control plane could not recover from node failure: failedNode="+failedNode+"; type="+nodeType, e);
        }
        
        @Override
        public void onUnrecoverableTransition(TransitionDescriptors.TransitionDescriptor transition, Throwable e) {
            // Stored as an error with the transition's description and the failure that ended it.
            onErrorImpl("Control plane could not recover transition failure: "+transition, e);
        }
    }
    
    public ManagementNodeConfig getConfig() {
        return controlPlaneConfig;
    }
    
    public BundleRepository getBundleRepository() {
    	// Returns the live repository whose bundle names deployApplicationAtNetworkNode sends to
    	// nodes.
    	return bundleRepository;
    }
}
