/*
 * Keeps one console's session state with a control plane. initialize sets the name, a random
 * session id and a fresh clock. initControlPlaneAccessor loads a factory class, then builds and
 * initialises an accessor and wires the tool in as its listener, and only after that publishes the
 * accessor. release takes the accessor down and empties the node and segment caches, which callers
 * share by reference. Remote control-plane settings and the forced local address are read from
 * system properties on each call.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The console side of a session with a control plane: holds the tool receiving the events, the
 * control-plane accessor, the demo clock and the cached node and segment records.
 * <p>
 * {@link #initialize(String, CdmControlClientTool)} does not connect; subclasses call
 * {@link #initControlPlaneAccessor()} when ready. The control plane is built by the factory
 * class named in the system property {@link CloudsoftSystemProperties#CONTROL_PLANE}, unless a
 * subclass overrides {@link #newControlPlaneFactory()}.
 */
public abstract class AbstractControlClientSession implements ControlClientSession, CdmControlClientAspects.UserOnlineListener {

    private static final Logger LOG = Loggers.getLogger(AbstractControlClientSession.class);

    /**
     * Name and session id stay null until initialize is called.
     */
    private String name;
    private String sessionId;
    private CdmControlClientTool controlClientTool;
    private CdmClock clock;
    /**
     * Volatile because it is set by init and cleared by release, possibly on a different thread
     * from the one reading it.
     */
    private volatile ControlPlaneClientApi controlPlaneAccessor;
    /**
     * Concurrent maps, because callers receive the live maps and may update them while other
     * threads read them.
     */
    private final Map<NodeId, NodeRecord> cachedNodeInfo = new ConcurrentHashMap<NodeId, NodeRecord>();
    private final Map<String, SegmentRecord> cachedSegmentRecords = new ConcurrentHashMap<String, SegmentRecord>();

    /**
     * Sets nothing; initialize must run before the getters return useful values.
     */
    public AbstractControlClientSession() {
    }

    @Override
    public void initialize(String name, CdmControlClientTool tool) {
        this.name = name;
        this.controlClientTool = tool;
        // A new 8-character random id on every initialize call.
        this.sessionId = StringUtils.makeRandomId(8);
        // Each initialize replaces the clock, so earlier references keep the old one.
        this.clock = new CdmClock();
        LOG.info("Control client session " + name + " (" + sessionId + ") initialised");
    }

    /**
     * Creates the control-plane accessor, initialises it, registers the tool as its listener, and
     * then calls {@link #configureControlPlaneOnInitialization()}.
     *
     * @throws IllegalStateException if no control plane can be built
     */
    protected void initControlPlaneAccessor() {
        ControlPlaneClientApi.ControlPlaneFactory factory = newControlPlaneFactory();
        // The session passes itself to the factory.
        ControlPlaneClientApi accessor = factory.newControlPlane(this);
        accessor.initialize();
        // The tool is registered as listener before the field is set, so getControlPlaneAccessor
        // never returns an accessor that is not yet initialised or not yet wired. If initialize
        // throws, the field keeps its previous value.
        accessor.registerListener(controlClientTool);
        controlPlaneAccessor = accessor;
        // The hook runs only after the accessor is published, so overrides can use
        // getControlPlaneAccessor.
        configureControlPlaneOnInitialization();
    }

    /**
     * The factory of the control plane; by default an instance of the class named in the system
     * property {@link CloudsoftSystemProperties#CONTROL_PLANE}.
     */
    protected ControlPlaneClientApi.ControlPlaneFactory newControlPlaneFactory() {
        String factoryClass = CloudsoftSystemProperties.CONTROL_PLANE.getValue();
        // A missing or blank property fails at once, rather than failing later on an empty class
        // name.
        if (factoryClass == null || factoryClass.trim().length() == 0) {
            throw new IllegalStateException("No control plane specified (system property " + CloudsoftSystemProperties.CONTROL_PLANE.getPropertyName() + ")");
        }
        try {
            // The class name is trimmed, loaded through the session's class loading context and
            // created with its no-argument constructor. A class that cannot be cast is caught too,
            // because the catch covers every Exception.
            return (ControlPlaneClientApi.ControlPlaneFactory) getClassLoaderContext().loadClass(factoryClass.trim()).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create control plane factory " + factoryClass + ": " + e, e);
        }
    }

    /**
     * Called once the control-plane accessor is set; tells the tool that the control plane changed.
     */
    protected void configureControlPlaneOnInitialization() {
        // Default hook; overrides that still want the tool notified must call it themselves.
        controlClientTool.onControlPlaneChanged();
    }

    @Override
    public void resetControlPlaneAccessor() {
        // If init fails after the release, the session is left with no accessor.
        releaseControlPlaneAccessor();
        initControlPlaneAccessor();
    }

    @Override
    public void release() {
        // The name, tool and clock are kept, so initControlPlaneAccessor can be called again
        // afterwards.
        releaseControlPlaneAccessor();
        cachedNodeInfo.clear();
        cachedSegmentRecords.clear();
    }

    @Override
    public void shutdown() {
        LOG.info("Control client session " + name + " (" + sessionId + ") shutting down");
        release();
    }

    private void releaseControlPlaneAccessor() {
        // The volatile field is read once and cleared before the accessor is released, so other
        // threads stop seeing it first. A second call finds null and does nothing.
        ControlPlaneClientApi accessor = controlPlaneAccessor;
        controlPlaneAccessor = null;
        if (accessor != null) {
            // The finally block makes sure the accessor is released even if deregistering the tool
            // throws.
            try {
                accessor.deregisterListener(controlClientTool);
            } finally {
                accessor.release();
            }
        }
    }

    @Override
    public void onUserOnline(String userId, boolean isBot, NodeId node) {
        // Only logs, and builds the message only when FINE is enabled.
        if (LOG.isLoggable(Level.FINE)) LOG.fine("User online in session " + name + ": user=" + userId + "; bot=" + isBot + "; node=" + node);
    }

    public abstract MontereyDeploymentDescriptorMarker getDeploymentDescriptor();

    /**
     * The local address to use for the control plane's communications, from the preference
     * {@link CdmPreferenceConstants#FORCE_LOCAL_IP_ADDRESS} (a system property); null if unset.
     */
    public @Nullable InetAddress getPreferredLocalIpAddress() {
        // The value is read on every call, so a change to the system property takes effect without
        // reinitialising. Null or blank gives null.
        String address = System.getProperty(CdmPreferenceConstants.FORCE_LOCAL_IP_ADDRESS);
        if (address == null || address.trim().length() == 0) return null;
        try {
            return InetAddress.getByName(address.trim());
        } catch (UnknownHostException e) {
            // An address that cannot be resolved is rethrown as an unchecked exception.
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    public String getRemoteControlPlaneUrl() {
        // Read fresh from the system property on each call.
        return CloudsoftSystemProperties.CONTROL_PLANE_URL.getValue();
    }

    public String getRemoteControlPlaneUsername() {
        return CloudsoftSystemProperties.CONTROL_PLANE_USERNAME.getValue();
    }

    public String getRemoteControlPlanePassword() {
        return CloudsoftSystemProperties.CONTROL_PLANE_PASSWORD.getValue();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public ClassLoadingContext getClassLoaderContext() {
        // Falls back to the default context when initialize has not set a tool yet, or when the
        // tool returns null.
        ClassLoadingContext result = (controlClientTool != null) ? controlClientTool.getClassLoaderContext() : null;
        return (result != null) ? result : ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    }

    @Override
    public CdmControlClientTool getControlClientTool() {
        return controlClientTool;
    }

    @Override
    public CdmClock getCurrentDemoClock() {
        return clock;
    }

    @Override
    public ControlPlaneClientApi getControlPlaneAccessor() {
        return controlPlaneAccessor;
    }

    @Override
    public Map<NodeId, NodeRecord> getCachedNodeInfo() {
        // Returns the live cache, not a copy; the same map is emptied by release.
        return cachedNodeInfo;
    }

    @Override
    public Map<String, SegmentRecord> getCachedSegmentRecords() {
        return cachedSegmentRecords;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
