/*
 * Serves as a node's message processor before and after LPP initialisation. It always accepts the
 * LPP init message, builds the resilience processor and either a master or a backup from the init
 * properties, and then forwards every other message, workrate call and detach to whichever
 * processor is current. The current processor lives in a volatile field read once per call, while
 * init and promote are synchronized so they cannot interleave. preAttach must run first, because
 * init, promote and postDetach all use the attached node. promote replaces a backup with a new
 * master built from the saved init properties, keeping the same app factory and resilience
 * processor.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.basic.MontereyAppFactoryLoader;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.network.resilience.noop.NoopResilienceLppProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * The LPP role as added to a node by class name: it handles the LPP init message, and then hands
 * every message to the master processor named in the init (LPP, hub, pub-sub or satellite), or to a
 * backup processor until the backup is promoted.
 */
public class DelegatingLppNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {

    private static final Logger LOG = Loggers.getLogger(DelegatingLppNodeProcessor.class);

    /**
     * Set by preAttach and cast to BasicNode; the bundle manager and properties used throughout
     * come from it.
     */
    protected BasicNode node;

    /**
     * Kept from init so that promote can build the new master's properties from the same init.
     */
    private PropertiesContext initProps;
    private LppClientGatewayFactory appFactory;
    private ResilienceProcessor.LppResilienceProcessor resilience;

    /** The master (an AbstractLppNodeProcessor) or backup processor; null until init. */
    private volatile MessageProcessor delegate;

    public DelegatingLppNodeProcessor() {
    }

    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"[@"+node+"; delegate="+delegate+"]";
    }

    @Override
    public void preAttach(Node node) {
        this.node = (BasicNode) node;
    }

    @Override
    public void postDetach(Node node) {
        try {
            MessageProcessor current = delegate;
            if (current instanceof NodeAttachable) ((NodeAttachable) current).postDetach(node);
            // The resilience processor is released after the delegate detaches, and the finally
            // block stops the bundles even if either step throws.
            if (resilience != null) resilience.release();
        } finally {
            this.node.getBundleManager().stopAllBundles();
        }
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        // The init message is accepted even before a delegate exists; any other message is
        // accepted only once a delegate exists and accepts it.
        if (Dmn1MessageFactory.INSTANCE.isType(Dmn1MessageFactory.LPP_CONTROL_INIT_MESSAGE_TYPE, msg)) return true;
        MessageProcessor current = delegate;
        return current != null && current.acceptsMessage(msg);
    }

    @Override
    public void processMessage(Message msg) {
        if (Dmn1MessageFactory.INSTANCE.isType(Dmn1MessageFactory.LPP_CONTROL_INIT_MESSAGE_TYPE, msg)) {
            try {
                // The payload is turned into properties through the node's own properties context.
                // Any failure, including a second init, is rethrown as a runtime error naming the
                // node and the message.
                init(node.getProperties().instantiateProperties(msg.getPayload()));
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime("Error initialising LPP at "+node.getAddress()+" from "+msg, e);
            }
        } else {
            // Non-init messages are only accepted once a delegate exists, so this path assumes
            // acceptsMessage was consulted first.
            delegate.processMessage(msg);
        }
    }

    private synchronized void init(PropertiesContext props) throws Exception {
        // A second init is refused, so init never replaces the current delegate or the resilience
        // processor.
        if (delegate != null) {
            throw new IllegalStateException("LPP already initialised: node="+node.getAddress()+"; delegate="+delegate+"; props="+props.getProperties());
        }
        initProps = props;
        // The app factory is loaded before newResilience, which passes it in the initialisation
        // record.
        appFactory = loadAppFactory(props);

        String resilienceClass = props.getProperty(Dmn1MessageFactory.RESILIENCE_CLASS_PROPERTY);
        String replicationMode = props.getProperty(Dmn1MessageFactory.RESILIENCE_REPLICATION_MODE_PROPERTY);
        // With no replication-mode property SYNC is used; an unknown name makes valueOf throw, and
        // init fails.
        resilience = newResilience(resilienceClass, (replicationMode != null) ? ResilienceReplicationMode.valueOf(replicationMode) : ResilienceReplicationMode.SYNC);

        if (isMaster(props)) {
            SourceId lppId = (SourceId) props.instantiateFromKey(Dmn1MessageFactory.MASTER_ID_PROPERTY);
            AbstractLppNodeProcessor master = newMasterProcessor(props);
            // As with the backup, the processor is attached to the node before its init runs.
            master.preAttach(node);
            delegate = master;
            // The resilience master must exist before the client can send through it
            resilience.initAsMaster(lppId);
            master.init(props, null, appFactory, lppId, resilience);
        } else {
            BackupLppNodeProcessor backup = new BackupLppNodeProcessor();
            backup.preAttach(node);
            delegate = backup;
            backup.init(props, resilience);
        }
        DmnLoggers.DMN_TOPOLOGY.fine("LPP initialised: node="+node.getAddress()+"; delegate="+delegate);
    }

    /**
     * Absent means master: only backup inits say "false".
     */
    private boolean isMaster(PropertiesContext props) {
        // Any value other than the exact string "false", including null or "FALSE", means master.
        return !Boolean.FALSE.toString().equals(props.getProperty(Dmn1MessageFactory.IS_MASTER_PROPERTY));
    }

    /**
     * Starts the application's bundles and loads its client-gateway factory.
     */
    protected LppClientGatewayFactory loadAppFactory(PropertiesContext props) throws Exception {
        MontereyApplicationDescriptor appDescriptor = (MontereyApplicationDescriptor) props.instantiateFromKey(Dmn1MessageFactory.APP_DESCRIPTOR_PROPERTY);
        if (appDescriptor == null) {
            throw new IllegalArgumentException("No application descriptor in LPP init: node="+node.getAddress()+"; props="+props.getProperties());
        }
        // Bundles are started before the factory is loaded; postDetach stops all of them again in
        // its finally block.
        node.getBundleManager().startBundles(appDescriptor.getBundles());
        return MontereyAppFactoryLoader.loadClientGatewayFactory(appDescriptor.getClientGatewayFactoryName(), node.getProperties());
    }

    protected ResilienceProcessor.LppResilienceProcessorInitializationRecord newResilienceRecord(LppClientGatewayFactory appFactory, ResilienceReplicationMode mode) {
        return new ResilienceProcessor.LppResilienceProcessorInitializationRecord(node, this, appFactory, mode);
    }

    @SuppressWarnings("unchecked")
    private ResilienceProcessor.LppResilienceProcessor newResilience(String resilienceClass, ResilienceReplicationMode mode) throws Exception {
        // With no class named, NoopResilienceLppProcessor is used. Any named class must have a
        // public constructor taking the initialisation record, or getConstructor throws.
        Class<? extends ResilienceProcessor.LppResilienceProcessor> clazz = (resilienceClass != null) 
                ? (Class<? extends ResilienceProcessor.LppResilienceProcessor>) node.getProperties().loadClass(resilienceClass)
                : NoopResilienceLppProcessor.class;
        Constructor<? extends ResilienceProcessor.LppResilienceProcessor> constructor = clazz.getConstructor(ResilienceProcessor.LppResilienceProcessorInitializationRecord.class);
        return constructor.newInstance(newResilienceRecord(appFactory, mode));
    }

    private AbstractLppNodeProcessor newMasterProcessor(PropertiesContext props) throws Exception {
        String className = props.getProperty(Dmn1MessageFactory.LPP_MASTER_PROCESSOR_CLASS_PROPERTY);
        // Without a class property the master is the default LppNodeProcessor; a named class needs
        // an accessible no-argument constructor.
        if (className == null) return new LppNodeProcessor();
        return (AbstractLppNodeProcessor) node.getProperties().loadClass(className).newInstance();
    }

    /**
     * Turns this backup into the master of lppId, resuming the client gateway from the replicated
     * state. Resilience has already created its master when this is called.
     */
    public synchronized void promote(Serializable state, NodeId oldMaster, SourceId lppId) {
        if (!(delegate instanceof BackupLppNodeProcessor)) {
            throw new IllegalStateException("Cannot promote LPP that is not a backup: node="+node.getAddress()+"; delegate="+delegate+"; oldMaster="+oldMaster+"; lppId="+lppId);
        }
        BackupLppNodeProcessor backup = (BackupLppNodeProcessor) delegate;
        LOG.info("Promoting LPP backup to master: node="+node.getAddress()+"; oldMaster="+oldMaster+"; lppId="+lppId);
        try {
            // A copy of the init properties in which the downstream address and route id are
            // replaced by the backup's current router and route, so the new master sends where the
            // backup was pointed.
            PropertiesContext props = new PropertiesContext(initProps);
            props.getProperties().replaceAtEnd(Dmn1MessageFactory.LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(backup.getTargetRouter()));
            props.getProperties().replaceAtEnd(Dmn1MessageFactory.ROUTE_ID_PROPERTY, backup.getRouteId());

            AbstractLppNodeProcessor master = newMasterProcessor(props);
            // The backup is detached before the master is attached and made current, so the two
            // are never attached at once.
            backup.postDetach(node);
            master.preAttach(node);
            delegate = master;
            // The replicated state is passed to master.init here, where the first init passed
            // null.
            master.init(props, state, appFactory, lppId, resilience);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("Error promoting LPP at "+node.getAddress(), e);
        }
    }

    /**
     * Replays responses into the master processor.
     */
    public void injectMessages(List<Message> msgs) {
        MessageProcessor current = delegate;
        // Only a master can take injected messages; a backup or an uninitialised LPP throws.
        if (!(current instanceof AbstractLppNodeProcessor)) {
            throw new IllegalStateException("Cannot inject messages at LPP that is not a master: node="+node.getAddress()+"; delegate="+current);
        }
        ((AbstractLppNodeProcessor) current).injectMessages(msgs);
    }

    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        MessageProcessor current = delegate;
        // Before init, or when the delegate is not a contributor, nothing is added to the report.
        if (current instanceof WorkrateContributor) ((WorkrateContributor) current).contributeWorkrateItems(report);
    }

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        MessageProcessor current = delegate;
        if (current instanceof WorkrateContributor) return ((WorkrateContributor) current).peekWorkrateItems();
        return Collections.emptyList();
    }
}
