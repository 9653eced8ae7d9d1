/*
 * Connects the console to one management node, either the one running in this JVM or one reached
 * through its web API, and hands the session the views, plumbers, policy manager and deployment
 * client built for that mode. The static factories choose the mode, the constructor wires the
 * parts, initialise connects and starts one daemon poller, and release stops it and detaches every
 * registered listener. Each poll holds pollMutex and compares what the network info reports now
 * with the maps of what the last poll saw, raising only the differences as events. The session is
 * always a user-online listener, so it keeps hearing of users whatever other listeners come and
 * go.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.apiinternal.CdmBotPlumber;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.apiinternal.GeographySupport;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.control.basic.MontereyDeploymentDescriptorMarker;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.GeographyCatalogue;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.web.BotPlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.PolicyManagerWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.plane.web.SenderWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.stats.CdmGlobalNodeGroupActivityModelSet;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.web.UrlUnreachableException;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine shared by the console's control-plane clients (LocalhostControlClient and
 * WebControlClient). It gives the session the network info, plumbers, policy manager and
 * deployment client of one management node, and passes the network's events to the listeners
 * registered with it (the session's tool).
 * <p>
 * In direct mode it reads the parts of a ManagementNode running in this JVM, and listeners are
 * registered with the management node's event dispatcher. In web mode every part is a web proxy
 * of the management node's web API, and the network info is polled every poll period: nodes
 * added, removed or changing type, segments added or moving, and new workrate and machine-load
 * reports are turned into the events the tool would get in direct mode. In both modes the users
 * online and the errors, warnings and node-queue events are polled, and passed on to the session
 * (so it records its bots) and to the listeners.
 */
public class ControlClientDelegate {

    private static final Logger LOG = Loggers.getLogger(ControlClientDelegate.class);

    /**
     * How long a client waits for the web API of a network it started itself to answer.
     */
    private static final long LOCAL_WEB_API_WAIT = 30*1000;

    /**
     * Settings of a delegate.
     */
    public static class ControlClientConfig {
        /** Milliseconds between two polls of the network info. */
        public final int networkInfoPollPeriod;
        /**
         * True when the client started the network itself (the simulator), so its web API may
         * still be coming up and is waited for; false for a remote network, whose web API must
         * answer at once (otherwise initialise fails with the unreachable or invalid-credentials
         * error).
         */
        public final boolean localNetwork;

        /**
         * The values are taken as given: the period goes unchanged to the poller's thread factory
         * and to the join timeout in release.
         */
        public ControlClientConfig(int networkInfoPollPeriod, boolean localNetwork) {
            this.networkInfoPollPeriod = networkInfoPollPeriod;
            this.localNetwork = localNetwork;
        }

        @Override
        public String toString() {
            return "ControlClientConfig[poll="+networkInfoPollPeriod+"ms; local="+localNetwork+"]";
        }
    }

    /**
     * A delegate talking to the management node at the given URL through its web API.
     * 
     * @param preferredLocalAddress not used: the delegate opens no connection other than its HTTP
     *        requests
     * @param otherRuntimeProperties node properties for nodes created through the menu; may be
     *        null
     */
    public static ControlClientDelegate newWebControlClient(CdmControlClientTool tool, SocketAddress preferredLocalAddress, PropertiesContext otherRuntimeProperties,
            AbstractDmnControlClientSession session, ControlClientConfig config, String url, CredentialsConfig credentials) {
        // Checked here because the web branch of the constructor builds every proxy from the URL
        // and credentials; preferredLocalAddress is dropped.
        if (url == null) throw new NullPointerException("Control plane URL must not be null");
        if (credentials == null) throw new NullPointerException("Credentials must not be null");
        // A null management node is what makes the constructor choose web mode.
        return new ControlClientDelegate(tool, otherRuntimeProperties, session, config, null, url, credentials);
    }

    /**
     * A delegate reading the given management node, which runs in this JVM.
     * 
     * @see #newWebControlClient
     */
    public static ControlClientDelegate newDirectControlClient(CdmControlClientTool tool, SocketAddress preferredLocalAddress, PropertiesContext otherRuntimeProperties,
            AbstractDmnControlClientSession session, ControlClientConfig config, ManagementNode managementNode) {
        if (managementNode == null) throw new NullPointerException("Management node must not be null");
        // Null URL and credentials, because in direct mode nothing is fetched over HTTP.
        return new ControlClientDelegate(tool, otherRuntimeProperties, session, config, managementNode, null, null);
    }

    private final CdmControlClientTool tool;
    private final PropertiesContext otherRuntimeProperties;
    private final AbstractDmnControlClientSession session;
    private final ControlClientConfig config;

    /** Null in web mode. */
    private final ManagementNode managementNode;
    /** Null in direct mode. */
    private final String url;
    /**
     * Null in direct mode; in web mode shared by every proxy and by the ping.
     */
    private final CredentialsConfig credentials;

    /**
     * The management node's own network info in direct mode, a web proxy in web mode; the legacy,
     * topology and polling code all read through this one object.
     */
    private final Dmn1NetworkInfo networkInfo;
    /**
     * Wraps networkInfo and is what getNetworkInfo returns and what the web activity model reads.
     */
    private final LegacyNetworkInfoView legacyNetworkInfo;
    private final Dmn1TopologyInfo topologyInfo;
    private final Dmn1PlumberInternalAsync plumber;
    private final Dmn1BotPlumberInternalAsync botPlumber;
    private final DmnPolicyManager policyManager;
    private final ControlPlaneClientApi.DeploymentClientApi deploymentClient;
    private final NodeMessageWriter sender;
    /**
     * In direct mode the management node's dispatcher; in web mode the same object as
     * webDispatcher, so registerListener always goes through this field.
     */
    private final CdmControlClientAspects.CdmEventDispatcher dispatcher;
    private final GeographySupport geographySupport = new GeographyCatalogue.SimpleGeographySupport();
    /**
     * Built at field initialisation, but its actions read the provisioner, plumber and tool only
     * when run.
     */
    private final MenuItemContributions.CloudsoftMenuContributor menuContributor = new CloudsoftMenuContributor();

    /** Web mode only: fed by the poller. */
    private final WebEventDispatcher webDispatcher;
    /**
     * Null in direct mode, where getProvisioner asks the management node each time instead.
     */
    private final Dmn1ProvisionerInternalAsync webProvisioner;
    /**
     * Held with its own type besides plumber because initialise needs its getControlNodeId.
     */
    private final PlumberWebProxy plumberWebProxy;
    /**
     * Null in direct mode, where getActivityInfo asks the network info for its own model.
     */
    private final CdmGlobalNodeGroupActivityModelSet webActivityModel;

    /**
     * Copy-on-write sets: the console thread registers while the poller iterates, and a listener
     * registered twice is held once.
     */
    private final Set<CdmControlClientAspects.NodeErrorListener> errorListeners = new CopyOnWriteArraySet<CdmControlClientAspects.NodeErrorListener>();
    private final Set<CdmControlClientAspects.NodeQueueEventListener> nodeQueueListeners = new CopyOnWriteArraySet<CdmControlClientAspects.NodeQueueEventListener>();
    private final Set<CdmControlClientAspects.UserOnlineListener> userOnlineListeners = new CopyOnWriteArraySet<CdmControlClientAspects.UserOnlineListener>();
    /**
     * Everything passed to registerListener, so release can undo each registration.
     */
    private final Set<Object> registeredListeners = new CopyOnWriteArraySet<Object>();

    /**
     * Set by the constructor in web mode but only by initialise in direct mode, so polling
     * requires initialise to have run first.
     */
    private Dmn1ErrorInfo.Dmn1ErrorInfoIterator errorIterator;
    /**
     * Written by initialise and read from other threads by getControlPlaneContactAddresses, hence
     * volatile.
     */
    private volatile NodeId controlNodeId;
    /**
     * Swapped to null by release, so a second release neither interrupts nor joins again.
     */
    private volatile Thread poller;
    /**
     * Once true, the poller's runnable stops calling poll and a failing poll is no longer logged.
     */
    private volatile boolean released;

    /** What the last poll saw; guarded by pollMutex. */
    private final Object pollMutex = new Object();
    /**
     * Per node, the users already announced; a node's set only grows while the node stays listed.
     */
    private final Map<NodeId, Set<String>> knownUsers = new HashMap<NodeId, Set<String>>();
    /**
     * The last summary seen per node; its type is compared with the next poll's to detect reverts.
     */
    private final Map<NodeId, NodeSummary> knownNodes = new LinkedHashMap<NodeId, NodeSummary>();
    /**
     * The single record handed to listeners per node, updated in place each poll.
     */
    private final Map<NodeId, NodeRecord> nodeRecords = new LinkedHashMap<NodeId, NodeRecord>();
    /**
     * Per segment, the record that holds the mediator last announced.
     */
    private final Map<String, BasicSegmentRecord> segmentRecords = new LinkedHashMap<String, BasicSegmentRecord>();
    /**
     * The newest report time already passed on per node; a report must be strictly newer to be
     * sent.
     */
    private final Map<NodeId, Long> lastWorkrateTimes = new HashMap<NodeId, Long>();
    private final Map<NodeId, Long> lastMachineLoadTimes = new HashMap<NodeId, Long>();
    /**
     * True after a failed poll, so a run of failures logs one warning and the first success after
     * it logs once.
     */
    private boolean pollFailing;

    private ControlClientDelegate(CdmControlClientTool tool, PropertiesContext otherRuntimeProperties, AbstractDmnControlClientSession session,
            ControlClientConfig config, ManagementNode managementNode, String url, CredentialsConfig credentials) {
        // Checked first, as initialise and release both read its period.
        if (config == null) throw new NullPointerException("Config must not be null");
        this.tool = tool;
        this.otherRuntimeProperties = otherRuntimeProperties;
        this.session = session;
        this.config = config;
        this.managementNode = managementNode;
        this.url = url;
        this.credentials = credentials;
        // Added before any registerListener call, and deregisterListener never removes it, so the
        // session records every user.
        if (session != null) userOnlineListeners.add(session);

        if (managementNode != null) {
            // Direct mode uses the management node's own objects, so events come from its
            // dispatcher as they happen rather than by polling.
            networkInfo = managementNode.getNetworkInfo();
            plumber = managementNode.getAsyncPlumber();
            botPlumber = managementNode.getBotPlumber();
            policyManager = managementNode.getPolicyManager();
            // Deploy calls go straight to the management node and its checks.
            deploymentClient = new DirectDeploymentClient();
            sender = managementNode.getCommunications();
            dispatcher = managementNode.getEventDispatcher();
            webDispatcher = null;
            webProvisioner = null;
            plumberWebProxy = null;
        } else {
            // The Gson used by every proxy gets the session's class-loader context, or the tool's
            // when there is no session, so in web mode one of the two must be present.
            Gson gson = new GsonSerializer(session != null ? session.getClassLoaderContext() : tool.getClassLoaderContext()).getGson();
            networkInfo = new Dmn1NetworkInfoWebProxy(url, gson, credentials);
            plumberWebProxy = new PlumberWebProxy(url, gson, credentials);
            plumber = plumberWebProxy;
            botPlumber = new BotPlumberWebProxy(url, gson, credentials);
            policyManager = new PolicyManagerWebProxy(url, gson, credentials);
            deploymentClient = new WebDeploymentClient(new DeploymentWebProxy(url, gson, credentials));
            sender = new SenderWebProxy(url, gson, credentials);
            webProvisioner = new ProvisionerWebProxy(url, gson, credentials);
            // The same dispatcher is stored twice: as webDispatcher for the poller to feed, and as
            // dispatcher for registration.
            webDispatcher = new WebEventDispatcher();
            dispatcher = webDispatcher;
            // Created with its cursors at zero; initialise calls skipExisting before the first
            // poll reads it.
            errorIterator = new WebErrorInfoIterator(url, gson, credentials);
        }
        // Receives the management node, null in web mode, so the lock and transition queries can
        // be delegated only in direct mode.
        legacyNetworkInfo = new LegacyNetworkInfoView(networkInfo, managementNode);
        topologyInfo = new TopologyInfoView(networkInfo);
        if (webDispatcher != null) {
            // In web mode the activity model is built here, from the polled events.
            webActivityModel = new CdmGlobalNodeGroupActivityModelSet("ControlClient");
            // The model reads the network through the legacy view.
            webActivityModel.setCdmNetworkInfo(legacyNetworkInfo);
            webDispatcher.addNodeLifecycleListener(webActivityModel);
            webDispatcher.addLoadListener(webActivityModel);
        } else {
            webActivityModel = null;
        }
    }

    /**
     * Connects: in web mode checks that the web API answers (throwing UrlUnreachableException or
     * InvalidCredentialsException if not) and reads the network as it is now, so the listeners
     * hear of the nodes and segments already there. Then starts polling.
     */
    public void initialise() {
        if (managementNode != null) {
            // Direct mode takes the control node and a fresh error iterator from the management
            // node itself.
            controlNodeId = managementNode.getControlNodeId();
            errorIterator = managementNode.newErrorInfoIterator();
        } else {
            PingWebProxy ping = new PingWebProxy(url, credentials);
            // A network started here may still be starting, so its web API is waited for up to
            // LOCAL_WEB_API_WAIT, 30 seconds; a remote network gets one ping, whose failure
            // propagates from initialise.
            if (config.localNetwork) {
                // A false result, the web API not answering within the wait, ends initialise with
                // UrlUnreachableException before any poller exists.
                if (!ping.waitForReachable(LOCAL_WEB_API_WAIT)) {
                    throw new UrlUnreachableException(url);
                }
            } else {
                ping.ping();
            }
            // After reading the control node, skipExisting moves the error cursors past what the
            // management node already holds, so old errors are not reported as new.
            controlNodeId = plumberWebProxy.getControlNodeId();
            ((WebErrorInfoIterator) errorIterator).skipExisting();
        }
        LOG.info("Control client connected to "+this+"; control node "+controlNodeId);
        
        // The first poll runs on the caller's thread before the poller starts, so listeners
        // registered before initialise hear of the existing nodes and segments at once; its
        // failure is logged by poll, not thrown.
        poll();
        // The periodic runnable checks released before each call; poll also takes pollMutex, so
        // the first poll and the periodic ones never overlap.
        Thread thread = CloudsoftThreadFactory.createThreadRunningPeriodically("ControlClientDelegate-poller-"+this, new Runnable() {
                @Override public void run() {
                    if (!released) poll();
                }}, config.networkInfoPollPeriod, false, false);
        // A daemon thread, so a delegate that is never released does not keep the JVM running.
        thread.setDaemon(true);
        poller = thread;
        thread.start();
    }

    /**
     * Stops polling and detaches the listeners; leaves the network as it is.
     */
    public void release() {
        // Set before the interrupt, so a poll that then fails is dropped without a warning.
        released = true;
        Thread thread = poller;
        poller = null;
        if (thread != null) {
            // Interrupting wakes the poller from its wait between polls, or interrupts a poll in
            // progress.
            thread.interrupt();
            // When release is called from the poller itself, for instance by a listener, joining
            // would only wait out the timeout.
            if (thread != Thread.currentThread()) {
                try {
                    // Waits at most one period plus 5 seconds; with a 2000 ms period that is 7000
                    // ms, after which release carries on anyway.
                    thread.join(config.networkInfoPollPeriod + 5000L);
                } catch (InterruptedException e) {
                    // The interrupt is restored for the caller; the listeners are still detached
                    // below.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Removing from the copy-on-write set while iterating it is allowed; the session remains a
        // user-online listener.
        for (Object listener : registeredListeners) {
            deregisterListener(listener);
        }
        LOG.info("Control client released: "+this);
    }

    public ControlPlaneClientApi.DeploymentClientApi getDeploymentClient() {
        return deploymentClient;
    }

    public MenuItemContributions.CloudsoftMenuContributor getMenuContributor() {
        return menuContributor;
    }

    /**
     * Has every node of the network add a processor of the given processor's class (made there
     * with its no-arg constructor); the given instance itself stays here.
     */
    public void addProcessorOnNodes(MessageProcessor processor) {
        for (NodeId node : networkInfo.getAllNodes()) {
            // One add-processor message per node listed now; nodes that join later get none, and
            // only the processor's class is sent, never its state.
            sender.sendMessage(BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(BasicControlMessageFactory.NULL_TRANSITION_ID, processor.getClass()), node);
        }
    }

    /**
     * Registers the object for each of the listener aspects it implements.
     */
    public void registerListener(Object listener) {
        // A null listener is ignored, as in deregisterListener.
        if (listener == null) return;
        // Recorded even if it implements no aspect, so release calls deregisterListener for it.
        registeredListeners.add(listener);
        // Each aspect is tested separately, so an object implementing several is registered for
        // each of them.
        if (listener instanceof CdmControlClientAspects.NodeLifecycleListener) dispatcher.addNodeLifecycleListener((CdmControlClientAspects.NodeLifecycleListener) listener);
        if (listener instanceof CdmControlClientAspects.NodeLoadListener) dispatcher.addLoadListener((CdmControlClientAspects.NodeLoadListener) listener);
        if (listener instanceof CdmControlClientAspects.HandoverListener) dispatcher.addHandoverListener((CdmControlClientAspects.HandoverListener) listener);
        if (listener instanceof CdmControlClientAspects.SwitchoverListener) dispatcher.addSwitchoverListener((CdmControlClientAspects.SwitchoverListener) listener);
        if (listener instanceof CdmControlClientAspects.SegmentChangeListener) dispatcher.addSegmentChangeListener((CdmControlClientAspects.SegmentChangeListener) listener);
        if (listener instanceof CdmControlClientAspects.PoliciesChangeListener) dispatcher.addPoliciesChangeListener((CdmControlClientAspects.PoliciesChangeListener) listener);
        // Errors, node-queue events and users are not dispatcher events; poll delivers them to
        // these sets itself.
        if (listener instanceof CdmControlClientAspects.NodeErrorListener) errorListeners.add((CdmControlClientAspects.NodeErrorListener) listener);
        if (listener instanceof CdmControlClientAspects.NodeQueueEventListener) nodeQueueListeners.add((CdmControlClientAspects.NodeQueueEventListener) listener);
        if (listener instanceof CdmControlClientAspects.UserOnlineListener) userOnlineListeners.add((CdmControlClientAspects.UserOnlineListener) listener);
    }

    public void deregisterListener(Object listener) {
        if (listener == null) return;
        registeredListeners.remove(listener);
        if (listener instanceof CdmControlClientAspects.NodeLifecycleListener) dispatcher.removeNodeLifecycleListener((CdmControlClientAspects.NodeLifecycleListener) listener);
        if (listener instanceof CdmControlClientAspects.NodeLoadListener) dispatcher.removeLoadListener((CdmControlClientAspects.NodeLoadListener) listener);
        if (listener instanceof CdmControlClientAspects.HandoverListener) dispatcher.removeHandoverListener((CdmControlClientAspects.HandoverListener) listener);
        if (listener instanceof CdmControlClientAspects.SwitchoverListener) dispatcher.removeSwitchoverListener((CdmControlClientAspects.SwitchoverListener) listener);
        if (listener instanceof CdmControlClientAspects.SegmentChangeListener) dispatcher.removeSegmentChangeListener((CdmControlClientAspects.SegmentChangeListener) listener);
        if (listener instanceof CdmControlClientAspects.PoliciesChangeListener) dispatcher.removePoliciesChangeListener((CdmControlClientAspects.PoliciesChangeListener) listener);
        // Removed without a type test; removing an object that is not there changes nothing.
        errorListeners.remove(listener);
        nodeQueueListeners.remove(listener);
        // The session added in the constructor stays, so it keeps recording users after being
        // deregistered.
        if (listener != session) userOnlineListeners.remove(listener);
    }

    public NodeId[] getControlPlaneContactAddresses() {
        NodeId result = controlNodeId;
        // Empty before initialise has set the control node, never an array holding null.
        return (result != null) ? new NodeId[] {result} : new NodeId[0];
    }

    public Dmn1ActivityInfo getActivityInfo() {
        // A new wrapper on each call, over the one model fed by the poller.
        if (webActivityModel != null) {
            return new Dmn1ActivityInfoFromNetworkActivityModelSet(webActivityModel);
        } else {
            return networkInfo.getActivityModel();
        }
    }

    public DmnPolicyManager getPolicyManager() {
        return policyManager;
    }

    public GeographySupport getGeographySupport() {
        return geographySupport;
    }

    /**
     * A LegacyDmn1NetworkInfo, as the session casts it to one.
     */
    public CdmNetworkInfo getNetworkInfo() {
        return legacyNetworkInfo;
    }

    public CdmBotPlumber getBotPlumber() {
        return botPlumber;
    }

    public Dmn1PlumberInternalAsync getPlumber() {
        return plumber;
    }

    public Dmn1TopologyInfo getTopologyInfo() {
        return topologyInfo;
    }

    /**
     * Looked up at each menu action rather than cached, so a swapped provisioner is picked up.
     */
    private Dmn1ProvisionerInternalAsync getProvisioner() {
        // The management node swaps its provisioner when a cloud environment is deployed.
        return (managementNode != null) ? managementNode.getAsyncProvisioner() : webProvisioner;
    }

    @Override
    public String toString() {
        // Used in the log lines and in the poller's thread name: "direct", or the URL in web mode.
        return (managementNode != null) ? "direct" : url;
    }

    // Polling
    
    /**
     * One poll: in web mode the nodes, segments and load reports; in both modes the users and
     * errors. A failed poll is logged (once until polls succeed again) and tried again next time.
     */
    void poll() {
        // pollMutex both serialises polls and guards the maps of what was last seen.
        synchronized (pollMutex) {
            try {
                // Nodes come before segments and loads, so within one poll listeners hear of a
                // node before segments move to it or its reports arrive.
                if (webDispatcher != null) {
                    pollNodes();
                    pollSegments();
                    pollLoad();
                }
                pollUsers();
                pollErrors();
                // The first success after a run of failures logs once and resets the flag.
                if (pollFailing) {
                    LOG.info("Control client polling "+this+" again");
                    pollFailing = false;
                }
            } catch (RuntimeException e) {
                // Once released, a failure is not logged at all.
                if (released) return;
                // Only RuntimeExceptions are caught; changes recorded before the failure stay, so
                // their events are not raised again on the next poll.
                if (!pollFailing) {
                    LOG.log(Level.WARNING, "Control client failed to poll "+this+" (continuing)", e);
                    pollFailing = true;
                } else if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Control client failed to poll "+this, e);
                }
            }
        }
    }

    /**
     * As the management node's dispatcher: a new node is provisioned (and rolled out unless
     * spare), a changed type is a revert (then a roll-out unless now spare), a node gone is
     * released.
     */
    private void pollNodes() {
        // Summaries keyed by node id; a node absent from this map is treated as gone below.
        Map<NodeId, NodeSummary> summaries = networkInfo.getNodeSummaries();
        for (NodeSummary summary : summaries.values()) {
            // The old summary is read before being overwritten, so its type can be compared.
            NodeSummary old = knownNodes.get(summary.getNodeId());
            // The shared record is refreshed before any event, so listeners see the new name, type
            // and transition.
            NodeRecord record = recordFor(summary);
            knownNodes.put(summary.getNodeId(), summary);
            if (old == null) {
                // A node never seen is provisioned and, unless spare, rolled out.
                webDispatcher.nodeAdded(record, summary.getType());
            } else if (old.getType() != summary.getType()) {
                webDispatcher.nodeTypeChanged(record, summary.getType());
            }
        }
        // Iterates a copy of the keys so nodes can be removed from knownNodes inside the loop.
        for (NodeId gone : new ArrayList<NodeId>(knownNodes.keySet())) {
            if (!summaries.containsKey(gone)) {
                knownNodes.remove(gone);
                // Every per-node entry is dropped, so a node that reappears with the same id gets
                // a fresh record and a new added event.
                NodeRecord record = nodeRecords.remove(gone);
                lastWorkrateTimes.remove(gone);
                lastMachineLoadTimes.remove(gone);
                webDispatcher.nodeRemoved(record);
            }
        }
    }

    /**
     * One record per node, refreshed from each summary, so listeners holding it see its changes.
     */
    private NodeRecord recordFor(NodeSummary summary) {
        // A fresh record is built every poll but kept only for a node seen for the first time.
        NodeRecord record = nodeRecords.get(summary.getNodeId());
        NodeRecord fresh = summary.toNodeRecord();
        if (record == null) {
            nodeRecords.put(summary.getNodeId(), fresh);
            return fresh;
        }
        // Only name, type and transition info are copied; other fields keep the values of the
        // node's first summary.
        record.setName(fresh.getName());
        record.setNodeType(fresh.getNodeType());
        record.setTransitionInfo(fresh.getTransitionInfo());
        return record;
    }

    /**
     * New segments are added (unallocated), then each segment whose mediator differs from the one
     * last seen changes mediator.
     */
    private void pollSegments() {
        // Segment names come from the summaries, mediators from the allocations map.
        Map<String, SegmentSummary> segments = networkInfo.getSegmentSummaries();
        Map<String, NodeId> allocations = networkInfo.getSegmentAllocations();
        List<SegmentRecord> added = new ArrayList<SegmentRecord>();
        for (String segment : segments.keySet()) {
            if (!segmentRecords.containsKey(segment)) {
                // Each new segment gets a record built from its name alone, and one poll's new
                // segments go to listeners in a single segmentsAdded call.
                BasicSegmentRecord record = new BasicSegmentRecord(segment);
                segmentRecords.put(segment, record);
                added.add(record);
            }
        }
        if (!added.isEmpty()) {
            webDispatcher.segmentsAdded(added.toArray(new SegmentRecord[added.size()]));
        }
        // Walks every segment ever seen; one with no allocation, or no longer listed, keeps its
        // last mediator and raises nothing.
        for (Map.Entry<String, BasicSegmentRecord> entry : segmentRecords.entrySet()) {
            NodeId mediator = allocations.get(entry.getKey());
            BasicSegmentRecord record = entry.getValue();
            // Example: a record at n1 with allocation n2 is set to n2 and one mediator change is
            // raised; n2 again next poll raises nothing.
            if (mediator != null && !mediator.equals(record.getNode())) {
                record.setNode(mediator);
                webDispatcher.segmentChangedMediator(record);
            }
        }
    }

    /**
     * Each report newer than the last one seen from its node.
     */
    private void pollLoad() {
        // One activity model is read per poll and both report maps come from it.
        Dmn1ActivityInfo activity = networkInfo.getActivityModel();
        for (WorkrateReport report : activity.getAllWorkrateReports().values()) {
            // Reports without a source node cannot be tracked per node and are skipped.
            if (report == null || report.getSourceNodeAddress() == null) continue;
            Long last = lastWorkrateTimes.get(report.getSourceNodeAddress());
            // Strictly newer only: with last 1000, a report at 1000 is skipped and one at 1500 is
            // passed on and stored.
            if (last == null || report.getReportTime() > last) {
                lastWorkrateTimes.put(report.getSourceNodeAddress(), report.getReportTime());
                webDispatcher.workrateReported(report);
            }
        }
        for (MachineLoadReport report : activity.getAllMachineLoadReports().values()) {
            if (report == null || report.getSourceNodeAddress() == null) continue;
            Long last = lastMachineLoadTimes.get(report.getSourceNodeAddress());
            // Machine-load reports are compared by receipt time, not report time.
            if (last == null || report.getReportReceiptTime() > last) {
                lastMachineLoadTimes.put(report.getSourceNodeAddress(), report.getReportReceiptTime());
                webDispatcher.machineLoadReported(report);
            }
        }
    }

    /**
     * Users not seen before at their node are online. Users of a node no longer listed are
     * forgotten, so they are announced again if they come back.
     */
    private void pollUsers() {
        // Per node, each online user's name mapped to whether it is a bot.
        Map<NodeId, Map<String, Boolean>> users = networkInfo.getAllUsers();
        // Nodes no longer listed lose their known users here; a user who leaves a still-listed
        // node stays known and is not announced again.
        knownUsers.keySet().retainAll(users.keySet());
        for (Map.Entry<NodeId, Map<String, Boolean>> entry : users.entrySet()) {
            Set<String> known = knownUsers.get(entry.getKey());
            if (known == null) {
                known = new LinkedHashSet<String>();
                knownUsers.put(entry.getKey(), known);
            }
            for (Map.Entry<String, Boolean> user : entry.getValue().entrySet()) {
                // add is true only the first time the user is seen at this node, so each user is
                // announced once per node.
                if (known.add(user.getKey())) {
                    // A null or false flag counts as not a bot.
                    boolean isBot = Boolean.TRUE.equals(user.getValue());
                    for (CdmControlClientAspects.UserOnlineListener listener : userOnlineListeners) {
                        // Each listener is isolated: one that throws is logged and the others, and
                        // the poll, continue; the user stays known anyway.
                        try {
                            listener.onUserOnline(user.getKey(), isBot, entry.getKey());
                        } catch (RuntimeException e) {
                            LOG.log(Level.WARNING, "Error notifying "+listener+" of user "+user.getKey()+" online", e);
                        }
                    }
                }
            }
        }
    }

    private void pollErrors() {
        // Errors, then warnings, then node-queue events; a listener exception here is not caught
        // per listener and ends the poll through poll's catch.
        for (Dmn1ErrorInfo.ControlSideErrorReport error : errorIterator.getNextErrors()) {
            for (CdmControlClientAspects.NodeErrorListener listener : errorListeners) {
                listener.onNodeError(describe(error), error.error);
            }
        }
        for (Dmn1ErrorInfo.ControlSideErrorReport warning : errorIterator.getNextWarnings()) {
            for (CdmControlClientAspects.NodeErrorListener listener : errorListeners) {
                listener.onNodeWarning(describe(warning), warning.error);
            }
        }
        for (Dmn1ErrorInfo.NodeQueueEvent event : errorIterator.getNextNodeQueueEvents()) {
            for (CdmControlClientAspects.NodeQueueEventListener listener : nodeQueueListeners) {
                listener.onNodeQueueEvent(event.severity, event.sender, event.description);
            }
        }
    }

    private static String describe(Dmn1ErrorInfo.ControlSideErrorReport report) {
        // Example: summary "disk full" from node n3 gives "disk full (node n3)"; with no node the
        // summary alone.
        return (report.nodeAddress != null) ? report.summary+" (node "+report.nodeAddress+")" : report.summary;
    }

    /**
     * Reads ROOT/status/errors and ROOT/status/nodeQueueEvents, keeping a cursor per list.
     */
    private static class WebErrorInfoIterator implements Dmn1ErrorInfo.Dmn1ErrorInfoIterator {
        /**
         * The TypeTokens keep the generic list types that Gson needs to decode the replies.
         */
        private final Type errorsType = new TypeToken<List<Dmn1ErrorInfo.ControlSideErrorReport>>(){}.getType();
        private final Type nodeQueueEventsType = new TypeToken<List<Dmn1ErrorInfo.NodeQueueEvent>>(){}.getType();
        private final WebProxyUtil util;
        private final Gson gson;
        /**
         * Each cursor holds the highest id returned so far and is sent as the starting point of
         * the next query.
         */
        private int lastErrorId;
        private int lastWarningId;
        private int lastNodeQueueEventId;

        WebErrorInfoIterator(String url, Gson gson, CredentialsConfig credentials) {
            this.util = new WebProxyUtil(url, gson, credentials);
            this.gson = gson;
        }

        /**
         * Moves the cursors past what the management node already holds, as the management
         * node's own iterator starts.
         */
        void skipExisting() {
            // Each list is asked from id 0 with a mostRecent of 1; the cursor becomes the highest
            // id in the reply, or stays 0 when it is empty.
            lastErrorId = maxId(queryErrors(Dmn1ErrorInfo.ErrorSeverity.ERROR, 0, 1), 0);
            lastWarningId = maxId(queryErrors(Dmn1ErrorInfo.ErrorSeverity.WARNING, 0, 1), 0);
            for (Dmn1ErrorInfo.NodeQueueEvent event : queryNodeQueueEvents(0, 1)) {
                lastNodeQueueEventId = Math.max(lastNodeQueueEventId, event.id);
            }
        }

        @Override
        public List<Dmn1ErrorInfo.ControlSideErrorReport> getNextErrors() {
            // A mostRecent of -1 leaves the parameter out; example: cursor 7 and reply ids 8 and 9
            // move the cursor to 9.
            List<Dmn1ErrorInfo.ControlSideErrorReport> result = queryErrors(Dmn1ErrorInfo.ErrorSeverity.ERROR, lastErrorId, -1);
            lastErrorId = maxId(result, lastErrorId);
            return result;
        }

        @Override
        public List<Dmn1ErrorInfo.ControlSideErrorReport> getNextWarnings() {
            List<Dmn1ErrorInfo.ControlSideErrorReport> result = queryErrors(Dmn1ErrorInfo.ErrorSeverity.WARNING, lastWarningId, -1);
            lastWarningId = maxId(result, lastWarningId);
            return result;
        }

        @Override
        public List<Dmn1ErrorInfo.NodeQueueEvent> getNextNodeQueueEvents() {
            List<Dmn1ErrorInfo.NodeQueueEvent> result = queryNodeQueueEvents(lastNodeQueueEventId, -1);
            for (Dmn1ErrorInfo.NodeQueueEvent event : result) {
                lastNodeQueueEventId = Math.max(lastNodeQueueEventId, event.id);
            }
            return result;
        }

        private List<Dmn1ErrorInfo.ControlSideErrorReport> queryErrors(Dmn1ErrorInfo.ErrorSeverity severity, int since, int mostRecent) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            // Every parameter value is JSON-encoded by Gson, so since 7 is sent as 7 and the
            // severity in Gson's form.
            params.put(ControlPlaneWebConstants.ERRORS.SINCE, gson.toJson(since));
            params.put(ControlPlaneWebConstants.ERRORS.SEVERITY, gson.toJson(severity));
            // A negative count sends no limit at all.
            if (mostRecent >= 0) params.put(ControlPlaneWebConstants.ERRORS.MOST_RECENT, gson.toJson(mostRecent));
            List<Dmn1ErrorInfo.ControlSideErrorReport> result = util.query(ControlPlaneWebConstants.ERRORS.URL, params, errorsType);
            // A null reply becomes an empty list, so the callers' loops simply run zero times.
            return (result != null) ? result : Collections.<Dmn1ErrorInfo.ControlSideErrorReport>emptyList();
        }

        private List<Dmn1ErrorInfo.NodeQueueEvent> queryNodeQueueEvents(int since, int mostRecent) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put(ControlPlaneWebConstants.NODE_QUEUE_EVENTS.SINCE, gson.toJson(since));
            if (mostRecent >= 0) params.put(ControlPlaneWebConstants.NODE_QUEUE_EVENTS.MOST_RECENT, gson.toJson(mostRecent));
            List<Dmn1ErrorInfo.NodeQueueEvent> result = util.query(ControlPlaneWebConstants.NODE_QUEUE_EVENTS.URL, params, nodeQueueEventsType);
            return (result != null) ? result : Collections.<Dmn1ErrorInfo.NodeQueueEvent>emptyList();
        }

        /**
         * Returns start unchanged for an empty list, so a cursor never moves backwards.
         */
        private static int maxId(List<Dmn1ErrorInfo.ControlSideErrorReport> reports, int start) {
            int result = start;
            for (Dmn1ErrorInfo.ControlSideErrorReport report : reports) {
                result = Math.max(result, report.id);
            }
            return result;
        }
    }

    /**
     * The event dispatcher of web mode, fed by the poller.
     */
    private static class WebEventDispatcher implements CdmControlClientAspects.CdmEventDispatcher {
        /**
         * Copy-on-write sets: listeners are added from the console thread while the poller
         * iterates them.
         */
        private final Collection<CdmControlClientAspects.NodeLifecycleListener> nodeLifecycleListeners = new CopyOnWriteArraySet<CdmControlClientAspects.NodeLifecycleListener>();
        private final Collection<CdmControlClientAspects.NodeLoadListener> loadListeners = new CopyOnWriteArraySet<CdmControlClientAspects.NodeLoadListener>();
        private final Collection<CdmControlClientAspects.SegmentChangeListener> segmentChangeListeners = new CopyOnWriteArraySet<CdmControlClientAspects.SegmentChangeListener>();
        private final Collection<CdmControlClientAspects.HandoverListener> handoverListeners = new CopyOnWriteArraySet<CdmControlClientAspects.HandoverListener>();
        private final Collection<CdmControlClientAspects.SwitchoverListener> switchoverListeners = new CopyOnWriteArraySet<CdmControlClientAspects.SwitchoverListener>();
        private final Collection<CdmControlClientAspects.PoliciesChangeListener> policiesChangeListeners = new CopyOnWriteArraySet<CdmControlClientAspects.PoliciesChangeListener>();

        @Override public void addNodeLifecycleListener(CdmControlClientAspects.NodeLifecycleListener listener) { nodeLifecycleListeners.add(listener); }
        @Override public void removeNodeLifecycleListener(CdmControlClientAspects.NodeLifecycleListener listener) { nodeLifecycleListeners.remove(listener); }
        @Override public void addPoliciesChangeListener(CdmControlClientAspects.PoliciesChangeListener listener) { policiesChangeListeners.add(listener); }
        @Override public void removePoliciesChangeListener(CdmControlClientAspects.PoliciesChangeListener listener) { policiesChangeListeners.remove(listener); }
        @Override public void addLoadListener(CdmControlClientAspects.NodeLoadListener listener) { loadListeners.add(listener); }
        @Override public void removeLoadListener(CdmControlClientAspects.NodeLoadListener listener) { loadListeners.remove(listener); }
        @Override public void addHandoverListener(CdmControlClientAspects.HandoverListener listener) { handoverListeners.add(listener); }
        @Override public void removeHandoverListener(CdmControlClientAspects.HandoverListener listener) { handoverListeners.remove(listener); }
        @Override public void addSwitchoverListener(CdmControlClientAspects.SwitchoverListener listener) { switchoverListeners.add(listener); }
        @Override public void removeSwitchoverListener(CdmControlClientAspects.SwitchoverListener listener) { switchoverListeners.remove(listener); }
        @Override public void addSegmentChangeListener(CdmControlClientAspects.SegmentChangeListener listener) { segmentChangeListeners.add(listener); }
        @Override public void removeSegmentChangeListener(CdmControlClientAspects.SegmentChangeListener listener) { segmentChangeListeners.remove(listener); }

        /**
         * Each listener gets provisioned and then rolled out before the next listener is called.
         */
        void nodeAdded(NodeRecord record, Dmn1NodeType type) {
            for (CdmControlClientAspects.NodeLifecycleListener listener : nodeLifecycleListeners) {
                listener.onNodeProvisioned(record);
                // A spare node is only provisioned.
                if (type != Dmn1NodeType.SPARE) listener.onNodeRolledOut(record);
            }
        }

        /**
         * Every type change is a revert first; the roll-out follows unless the new type is spare.
         */
        void nodeTypeChanged(NodeRecord record, Dmn1NodeType newType) {
            for (CdmControlClientAspects.NodeLifecycleListener listener : nodeLifecycleListeners) {
                listener.onNodeReverted(record);
                if (newType != Dmn1NodeType.SPARE) listener.onNodeRolledOut(record);
            }
        }

        void nodeRemoved(NodeRecord record) {
            for (CdmControlClientAspects.NodeLifecycleListener listener : nodeLifecycleListeners) {
                listener.onNodeReleased(record);
            }
        }

        /**
         * All listeners receive the same array.
         */
        void segmentsAdded(SegmentRecord[] records) {
            for (CdmControlClientAspects.SegmentChangeListener listener : segmentChangeListeners) {
                listener.onSegmentsAdded(records);
            }
        }

        void segmentChangedMediator(SegmentRecord record) {
            for (CdmControlClientAspects.SegmentChangeListener listener : segmentChangeListeners) {
                listener.onSegmentChangeMediator(record);
            }
        }

        void workrateReported(WorkrateReport report) {
            for (CdmControlClientAspects.NodeLoadListener listener : loadListeners) {
                listener.onWorkrateReport(report);
            }
        }

        void machineLoadReported(MachineLoadReport report) {
            for (CdmControlClientAspects.NodeLoadListener listener : loadListeners) {
                listener.onMachineLoadReport(report);
            }
        }
    }

    /**
     * The legacy (NodeType-based) view the session casts the network info to, read from the
     * network info. No transaction lock is reachable from a client: in direct mode the lock and the
     * transition queries go to the management node's own legacy info once an application is
     * deployed; otherwise a transaction simply runs.
     */
    private static class LegacyNetworkInfoView implements LegacyDmn1NetworkInfo {
        private final Dmn1NetworkInfo info;
        private final ManagementNode managementNode;

        LegacyNetworkInfoView(Dmn1NetworkInfo info, ManagementNode managementNode) {
            this.info = info;
            this.managementNode = managementNode;
        }

        /**
         * Null in web mode; in direct mode asked again on each call, so delegation starts as soon
         * as the management node has legacy info.
         */
        private LegacyDmn1NetworkInfo managementNodeInfo() {
            return (managementNode != null) ? managementNode.getLegacyNetworkInfo() : null;
        }

        @Override
        public Collection<MontereyActiveLocation> getActiveLocations() {
            return info.getActiveLocations();
        }

        @Override
        public boolean hasActiveMigration(String traceId) {
            LegacyDmn1NetworkInfo real = managementNodeInfo();
            // Without the management node's info no migration is reported.
            return real != null && real.hasActiveMigration(traceId);
        }

        @Override
        public boolean hasActiveTransition(NodeId nodeId) {
            LegacyDmn1NetworkInfo real = managementNodeInfo();
            // Otherwise a node has a transition when its summary carries transition info; an
            // unknown node has none.
            if (real != null) return real.hasActiveTransition(nodeId);
            NodeSummary summary = info.getNodeSummaries().get(nodeId);
            return summary != null && summary.getTransitionInfo() != null;
        }

        @Override
        public void runTransactionWithLockOnScope(String id, Object mutexValue, MutexScope mutexScope, Runnable run) {
            LegacyDmn1NetworkInfo real = managementNodeInfo();
            if (real != null) {
                real.runTransactionWithLockOnScope(id, mutexValue, mutexScope, run);
            } else {
                // With no lock to take, the transaction runs at once on the caller's thread.
                run.run();
            }
        }

        /**
         * Null for a node not in the network.
         */
        @Override
        public NodeType getType(NodeId node) {
            NodeSummary summary = info.getNodeSummaries().get(node);
            // The node's type is converted with toLegacyType.
            return (summary != null) ? summary.getType().toLegacyType() : null;
        }

        @Override
        public Map<NodeId, Map<String, Boolean>> getAllUsers() {
            return info.getAllUsers();
        }

        @Override
        public Collection<NodeId> getBackupsOf(NodeId nodeId) {
            return info.getBackupsOf(nodeId);
        }

        @Override
        public Collection<NodeId> getAllNodes() {
            return info.getAllNodes();
        }

        @Override
        public Collection<NodeId> getNodesOfType(NodeType type) {
            Dmn1NodeType dmn1Type;
            try {
                // A legacy type with no counterpart has no nodes, so the conversion failure gives
                // an empty list.
                dmn1Type = Dmn1NodeType.valueOf(type);
            } catch (IllegalArgumentException e) {
                return Collections.emptyList();
            }
            return info.getAllOfType(dmn1Type);
        }

        @Override
        public List<NodeId> getNodesOfTypeInOrder(NodeType type) {
            // In the order getAllOfType returns them.
            return new ArrayList<NodeId>(getNodesOfType(type));
        }

        /**
         * Null if the node is not a router.
         */
        @Override
        public Set<NodeId> getInputsToRouter(NodeId router) {
            NodeSummary summary = info.getNodeSummaries().get(router);
            // Unknown nodes and non-routers give null; a router with no inputs gives an empty set.
            if (summary == null || !summary.getType().isRouter()) return null;
            return new LinkedHashSet<NodeId>(info.getTopology().getInputsTo(router));
        }

        @Override
        public NodeId getTargetRouter(NodeId actor) {
            Collection<NodeId> targets = info.getTopology().getTargetsOf(actor);
            // The first target in the topology's order; a node with none gives null.
            return targets.isEmpty() ? null : targets.iterator().next();
        }

        @Override
        public NodeId getNodeForTopic(String topic) {
            // Topics are read as segment names; one not in the allocations map gives null.
            return info.getSegmentAllocations().get(topic);
        }

        @Override
        public Set<String> getTopics() {
            return new LinkedHashSet<String>(info.getAllSegments());
        }

        @Override
        public Collection<String> getTopicsAtNode(NodeId node) {
            return info.getSegmentsAtNode(node);
        }

        @Override
        public String getRollOutInstanceId(NodeId node) {
            NodeSummary summary = info.getNodeSummaries().get(node);
            // Never null: a node with creation uid u and type T gives "u/T", an unknown node n5
            // gives "unknown node n5".
            return (summary != null) ? summary.getCreationUid()+"/"+summary.getType() : "unknown node "+node;
        }
    }

    /**
     * The topology (which node sends to which) of the network info.
     */
    private static class TopologyInfoView implements Dmn1TopologyInfo {
        private final Dmn1NetworkInfo info;

        TopologyInfoView(Dmn1NetworkInfo info) {
            this.info = info;
        }

        /**
         * One line per sending node: "source -> target, target".
         */
        @Override
        public String getTopologyDescription() {
            // Example: n1 sending to n2 and n3 gives "n1 -> n2, n3\n"; a node with no targets
            // gives "n1 -> \n".
            StringBuilder result = new StringBuilder();
            for (Map.Entry<NodeId, Collection<NodeId>> entry : info.getTopology().getAllTargets().entrySet()) {
                result.append(entry.getKey()).append(" -> ");
                boolean first = true;
                for (NodeId target : entry.getValue()) {
                    if (!first) result.append(", ");
                    result.append(target);
                    first = false;
                }
                result.append("\n");
            }
            return result.toString();
        }

        @Override
        public Collection<NodeId> getInputsTo(NodeId node) {
            return info.getTopology().getInputsTo(node);
        }

        @Override
        public Collection<NodeId> getTargetsOf(NodeId node) {
            return info.getTopology().getTargetsOf(node);
        }
    }

    /**
     * Deployment on the management node in this JVM. A deploy when an application already exists
     * throws DeploymentException.
     */
    private class DirectDeploymentClient implements ControlPlaneClientApi.DeploymentClientApi {
        @Override
        public MontereyDeploymentDescriptorMarker getDeployedApplication() {
            return managementNode.getDeploymentDescriptor();
        }

        @Override
        public boolean deployApplication(MontereyDeploymentDescriptorMarker app) {
            // The one-argument form deploys with an empty bundle set.
            return deployApplication(app, BundleSet.EMPTY);
        }

        @Override
        public boolean deployApplication(MontereyDeploymentDescriptorMarker app, BundleSet bundleSet) {
            // The check happens here, before the management node is asked to deploy.
            if (managementNode.hasApplication()) {
                throw new DeploymentException("Cannot deploy application because an application already exists: "+managementNode.getDeploymentDescriptor());
            }
            // The descriptor must be a MontereyDeploymentDescriptor or the cast throws
            // ClassCastException; a null bundle set is sent as empty.
            return managementNode.deployApplication((MontereyDeploymentDescriptor) app, (bundleSet != null) ? bundleSet : BundleSet.EMPTY);
        }

        @Override
        public void undeploy() {
            managementNode.undeployApplication();
        }

        @Override
        public boolean isDeployable() {
            // Only the status's OK flag is returned; the reason comes from the getReason methods
            // below.
            return managementNode.isApplicationDeployable().isOK();
        }

        @Override
        public boolean isUndeployable() {
            return managementNode.isApplicationUndeployable().isOK();
        }

        @Override
        public String getReasonCannotUndeployApplication() {
            return managementNode.isApplicationUndeployable().getReason();
        }

        @Override
        public String getReasonCannotDeployApplication() {
            return managementNode.isApplicationDeployable().getReason();
        }
    }

    /**
     * Deployment through the web API; the proxy throws DeploymentException when an application
     * already exists.
     */
    private static class WebDeploymentClient implements ControlPlaneClientApi.DeploymentClientApi {
        private final DeploymentWebProxy proxy;

        WebDeploymentClient(DeploymentWebProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public MontereyDeploymentDescriptorMarker getDeployedApplication() {
            return proxy.getApplicationDeploymentDescriptor();
        }

        @Override
        public boolean deployApplication(MontereyDeploymentDescriptorMarker app) {
            // The same cast as in direct mode: any other descriptor type throws
            // ClassCastException.
            return proxy.deployApplication((MontereyDeploymentDescriptor) app);
        }

        @Override
        public boolean deployApplication(MontereyDeploymentDescriptorMarker app, BundleSet bundleSet) {
            // A null or empty bundle set uses the one-argument call, so no bundles are sent.
            if (bundleSet == null || bundleSet.isEmpty()) {
                return proxy.deployApplication((MontereyDeploymentDescriptor) app);
            }
            return proxy.deployApplication((MontereyDeploymentDescriptor) app, bundleSet);
        }

        @Override
        public void undeploy() {
            proxy.undeployApplication();
        }

        @Override
        public boolean isDeployable() {
            return proxy.isApplicationDeployable();
        }

        @Override
        public boolean isUndeployable() {
            return proxy.isApplicationUndeployable();
        }

        @Override
        public String getReasonCannotUndeployApplication() {
            return proxy.getReasonCannotUndeployApplication();
        }

        @Override
        public String getReasonCannotDeployApplication() {
            return proxy.getReasonCannotDeployApplication();
        }
    }

    /**
     * Node menus: at a location, add a node (or run the console's custom provisioning); on
     * selected nodes, revert or release them.
     */
    private class CloudsoftMenuContributor extends AbstractMachineMenuItemContributor {
        @Override
        public List<MenuItemContributions.CloudsoftMenuItem> getMachinesQuickMenuItems(final Dmn1MenuContexts.NodesMenuContext context) {
            List<MenuItemContributions.CloudsoftMenuItem> result = new ArrayList<MenuItemContributions.CloudsoftMenuItem>();
            // The add-node item appears only while a location is current.
            if (context.currentGeography != null) {
                final MontereyActiveLocation location = context.currentGeography;
                result.add(new MenuItemContributions.BasicMenuAction("Add node at "+location.getLocation().getDisplayName()) {
                    @Override public void run(ControlClientSession.CdmProgressMonitor monitor) {
                        // Asks the provisioner current at click time for one node at the location,
                        // with the extra node properties, which may be null.
                        waitFor("add node at "+location.getLocation().getId(), getProvisioner().createNodesAt(1, location, otherRuntimeProperties), monitor);
                    }
                });
            }
            // Custom provisioning is offered only when the context has an actor and a non-empty
            // selection of locations.
            if (context.customProvisioningActor != null && context.selectedLocations != null && !context.selectedLocations.isEmpty()) {
                result.add(new MenuItemContributions.BasicMenuAction("Provision selected locations...") {
                    @Override public void run(ControlClientSession.CdmProgressMonitor monitor) {
                        context.customProvisioningActor.performCustomProvisioning(getProvisioner(), context.selectedLocations, monitor);
                    }
                });
            }
            return result;
        }

        @Override
        public List<MenuItemContributions.CloudsoftMenuItem> getMachinesContextMenuItems(Dmn1MenuContexts.NodesMenuContext context) {
            if (context.selectedNodes == null || context.selectedNodes.isEmpty()) {
                return Collections.emptyList();
            }
            // The selection is copied when the menu is built, so later selection changes do not
            // alter what the actions act on.
            final Collection<NodeId> nodes = new ArrayList<NodeId>(context.selectedNodes);
            return Arrays.<MenuItemContributions.CloudsoftMenuItem>asList(
                    new MenuItemContributions.BasicMenuAction("Revert to spare") {
                        @Override public void run(ControlClientSession.CdmProgressMonitor monitor) {
                            // The revert goes through the plumber; listeners learn of it through
                            // the dispatcher, or through the next poll in web mode.
                            waitFor("revert "+nodes, plumber.revert(nodes), monitor);
                        }
                    },
                    new MenuItemContributions.BasicMenuAction("Release") {
                        @Override public void run(ControlClientSession.CdmProgressMonitor monitor) {
                            waitFor("release "+nodes, plumber.release(nodes), monitor);
                        }
                    });
        }

        private void waitFor(String task, DmnFuture<?> future, ControlClientSession.CdmProgressMonitor monitor) {
            // One unit of work per action; the monitor is always closed in the finally block.
            monitor.beginTask(task, 1);
            try {
                MenuActionUtils.waitForSuccessOrCancelled(future, monitor);
            } catch (InterruptedException e) {
                // An interrupted wait restores the flag and reports no error.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // A failed task is reported to the tool with the cause's message when there is a
                // cause, and the unwrapped exception.
                tool.onError("Failed to "+task, e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), ExceptionUtils.unwrapThrowable(e));
            } finally {
                monitor.done();
            }
        }
    }
}
