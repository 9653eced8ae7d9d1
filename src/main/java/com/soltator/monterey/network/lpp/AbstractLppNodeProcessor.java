/*
 * Base processor for an LPP node: it takes mediation broadcast, response and management messages
 * off a BasicNode and hands them through resilience checks to a pluggable message handler, which
 * usually ends at a client gateway. Calls must come in order: preAttach builds the support objects
 * and registers four helper processors, the subclass sets the comms and a handler, and init wires
 * resilience and the client, then opens the gate for mediation messages. Routing state (router
 * address, route id, resilience) is shared across threads under routingLock. Round-trip times of
 * client requests are measured by user reference and feed both the monitor reports and the
 * workrate statistics.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.rtt.MarkEvent;
import com.soltator.monterey.control.rtt.MarksAndRttReport;
import com.soltator.monterey.control.rtt.MessageRtt;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.m.MetricSupportImpl;
import com.soltator.monterey.network.m.SegmentSupportImpl;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceSupportImpl;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.BasicRecorder;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.monterey.node.basic.EmitMarkerProcessor;
import com.soltator.monterey.node.basic.EventRecorder;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles only describe requests itself; mediation traffic goes to MediationProcessor, recording
 * commands to LppRttReporter, and marks to LppMarkerRecorder, all registered in preAttach.
 */
public abstract class AbstractLppNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {

    private static final Logger LOG = Logger.getLogger(AbstractLppNodeProcessor.class.getName());

    /**
     * Length of the random prefix that decorateUserRefStatic puts in front of a user reference;
     * undecorateUserRefStatic strips this many characters plus the dash.
     */
    protected final static int USER_REF_RANDOM_ID_LENGTH = 6;
    /**
     * The only control message type this processor accepts directly, answered in processMessage.
     */
    private static final Collection<String> ACCEPTED_TYPES = Arrays.asList(new String[] {"cloudsoft.dmn1.describe"});

    protected BasicNode node;
    protected SegmentSupportImpl segmentSupport;
    protected MetricSupportImpl metricSupport;
    protected LppMarkerRecorder markerRecorder;
    protected LppRttReporter rttReporter;
    protected MediationProcessor mediationProcessor;
    /**
     * Per-segment counters and trip times, read back through the two workrate methods.
     */
    protected final LppMessageStatisticRecorder messageStats = new LppMessageStatisticRecorder();
    /**
     * Reported as lost in postDetach, while init reports getNodeType() as gained.
     */
    private final Dmn1NodeType nodeType;
    
    /**
     * Must be set by a subclass through one of the setMessageHandler overloads before init or
     * postDetach, both of which call it without a null check.
     */
    private LppRawMessageHandler messageProcessor;

    protected LppComms lppComms;
    
    protected NodeId targetRouterAddress;
    
    protected String routeId;
    
    protected SourceId lppId;

    protected LppClientGatewayFactory clientGatewayFactory;
    protected ResilienceProcessor.LppResilienceProcessor resilience;
    protected ResilienceProcessor.LppResilienceProcessor.LppContextHandler resilienceContextHandler;

    /**
     * Stays false until init has finished the handler setup; until then MediationProcessor drops
     * every mediation message with a warning.
     */
    private boolean isInitialised;

    /** Keep the assignment of targetRouterAddress, routeId and resilience sane  */
    protected final Object routingLock = new Object();

    protected AbstractLppNodeProcessor(Dmn1NodeType nodeType) {
        this.nodeType = nodeType;
    }
    
    protected void setMessageHandler(LppRawMessageHandler messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    /**
     * Adapts an unpacked handler to the raw interface by pulling headers and deserialising the
     * payload through the node's properties context before each call.
     */
    protected void setMessageHandler(final LppUnpackedMessageHandler mp) {

        this.messageProcessor = new LppRawMessageHandler(){
            @Override public void init(PropertiesContext props, Serializable stateToResume) {
                mp.init(props, stateToResume);
            }
            @Override public void detach() {
                mp.detach();
            }
            // The reply is handed to rttReporter before the client sees it, so the measured trip
            // time does not include the client's own processing.
            @Override public void processResponseMessage(Message msg) {
                String userRef = msg.getHeader("UserReference");
                String segment = Dmn1MessageFactory.getTagOfMessage(msg);
                Object data = getPayload(msg);
                
                rttReporter.gotReply(msg, userRef);
                
                mp.processResponseMessage(userRef, segment, data);
            }
            @Override public void processBroadcastMessage(Message msg) {
                String segment = Dmn1MessageFactory.getTagOfMessage(msg);
                Object data = getPayload(msg);
                
                mp.processBroadcastMessage(segment, data);
            }
            @Override public void processManagementMessage(Message msg) {
                Object data = getPayload(msg);
                
                mp.processManagementMessage(data);
            }
            // Checked I/O and class-loading failures during deserialisation are rethrown
            // unchecked, so the message fails instead of reaching the client with no data.
            private Object getPayload(Message msg) {
                try {
                    return node.getProperties().instantiate(msg.getPayload());
                } catch (IOException e) {
                    throw ExceptionUtils.throwRuntime(e);
                } catch (ClassNotFoundException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        };
    }

    protected void setLppComms(LppComms lppComms) {
        this.lppComms = lppComms;
    }

    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+"@"+node+"]";
    }

    @Override
    public void preAttach(Node node) {
        this.node = (BasicNode)node;
        this.segmentSupport = new SegmentSupportImpl(node);
        this.metricSupport = new MetricSupportImpl(MetricSupport.PropertiesWorkrateItemNameFactory.forLpp());
        this.markerRecorder = new LppMarkerRecorder();
        this.rttReporter = new LppRttReporter();
        this.mediationProcessor = new MediationProcessor();
        
        ((BasicNode)node).addProcessor(mediationProcessor);
        ((BasicNode)node).addProcessor(segmentSupport.new SegmentSupportMessageProcessor());
        ((BasicNode)node).addProcessor(markerRecorder);
        ((BasicNode)node).addProcessor(rttReporter);
    }
    
    @Override
    public void postDetach(Node node) {
        messageProcessor.detach();
        lppComms.detach();
        
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(nodeType, node.getAddress()),
                NodeCommunications.ControlDestination.MONITOR);
   }

    @Override
    public boolean acceptsMessage(Message msg) {
        return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }

    @Override
    public void processMessage(Message msg) {
        String type = Dmn1MessageFactory.INSTANCE.getType(msg);
        
        if ("cloudsoft.dmn1.describe".equals(type)) {
            Message resp = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(getNodeDescription(node.getAddress()));
            node.getCommunications().sendControlMessage(resp, NodeCommunications.ControlDestination.MONITOR);
        } else {
            throw new IllegalArgumentException("Unhandled message: type="+type+"; receiver="+node.getAddress()+"; msg="+msg);
        }
    }
    
    protected abstract Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId monitorAddress);
    
    protected abstract Dmn1NodeType getNodeType();
    
    /**
     * Subclass hook: returning true means the subclass has kept the message for later, for
     * instance to pass it back through injectMessages, and no further processing happens now.
     */
    protected abstract boolean bufferIfNeccessary(Message msg);

    /**
     * Dispatches the three mediation message types; checks run in order: not yet initialised, then
     * buffered by the subclass, then by type.
     */
    private class MediationProcessor implements MessageProcessor {
        
        private final Collection<String> acceptedMediationMessages = Arrays.asList(new String[] {
                "cloudsoft.dmn1.mediation.Broadcast", 
                "cloudsoft.dmn1.mediation.Response",
                "cloudsoft.dmn1.mediation.Management"});
        
        @Override public boolean acceptsMessage(Message msg) {
            return acceptedMediationMessages.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }

        @Override public void processMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            
            if (!isInitialised) {
                if (LOG.isLoggable(Level.WARNING)) 
                    LOG.warning("Ignoring message because still initialising: lpp="+node.getAddress()+"; msg="+msg);
                
            } else if (bufferIfNeccessary(msg)) {
                if (LOG.isLoggable(Level.FINER)) 
                    LOG.finer("Mediation-message buffered: node="+node.getAddress()+"; msg="+msg);
            
            } else if ("cloudsoft.dmn1.mediation.Broadcast".equals(type)) {
                // preProcessMessage returning true means resilience has consumed the message, so
                // the handler and statistics are skipped.
                if (!resilience.preProcessMessage(msg)) {
                    try {
                        // Counted before handling, so a message whose handler throws is still
                        // counted as received.
                        messageStats.incrementReceivedBroadcastCount(msg.getHeader("MediationSegment"));
    
                        messageProcessor.processBroadcastMessage(msg);
                       
                        resilience.postProcessMessage(msg);
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Error processing mediation-broadcast message, rethrowing...", e);
                        // Resilience is told of the failure before the exception is rethrown, so
                        // it can react to the message that failed.
                        resilience.onProcessMessageError(msg, e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                } else {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Mediation-broadcast consumed by LPP resilience: lpp="+node.getAddress()+"; msg="+msg);
                }
                
            } else if ("cloudsoft.dmn1.mediation.Response".equals(type)) {
                if (!resilience.preProcessMessage(msg)) {
                    try {
                        messageStats.incrementReceivedResponseCount(msg.getHeader("MediationSegment"));
                        messageProcessor.processResponseMessage(msg);
                        resilience.postProcessMessage(msg);
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Error processing mediation-private message, rethrowing...", e);
                        resilience.onProcessMessageError(msg, e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                } else {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Mediation-request consumed by LPP resilience: lpp="+node.getAddress()+"; msg="+msg);
                }
                
            } else if ("cloudsoft.dmn1.mediation.Management".equals(type)) {
                // Management messages bypass resilience and the statistics; they go straight to
                // the handler.
                messageProcessor.processManagementMessage(msg);
                
            } else {
                throw new IllegalArgumentException("Unhandled message: type="+type+"; receiver="+node.getAddress()+"; msg="+msg);
            }
        }
    }
    
    /**
     * Handler that forwards unpacked messages to one client gateway created by the factory given
     * to init; its callbacks expect to run on the dataplane thread.
     */
    public class LppWithClientMessageHandler implements LppUnpackedMessageHandler {
        private LppClientGateway clientStub;
        private LppNodeClientContext clientContext;
        
        @Override
        public void init(PropertiesContext props, Serializable stateToResume) {
            // A second init is refused rather than replacing a live client, and init without a
            // factory is refused because there is nothing to create.
            if (clientStub != null)
                throw new IllegalStateException("Attempt to re-init LPP client at "+AbstractLppNodeProcessor.this+"; existingClient="+clientStub+"; appFactory="+clientGatewayFactory);
            if (clientGatewayFactory == null) {
                throw new IllegalStateException("Received LPP init message when no app-factory set: lpp="+node.getAddress()+"; props="+props.getProperties());
            }
            
            clientStub = clientGatewayFactory.newClientGateway();
            // Needs lppComms and resilienceContextHandler already set; the outer init assigns the
            // context handler just before it calls this method.
            clientContext = new LppNodeClientContext(lppComms, clientStub.getClass().getName(), resilienceContextHandler);
            clientStub.initialize(clientContext, stateToResume);
            
            LOG.info(AbstractLppNodeProcessor.this+" set client class to "+clientStub.getClass().getName());
        }

        @Override
        public void detach() {
            if (clientStub != null) {
                // The state returned by shutdown is only logged, since nothing here can keep it.
                Serializable memento = clientStub.shutdown();
                if (memento != null) {
                    LOG.warning("Nothing to do with state at shutdown LPP "+this+": "+memento);
                }
            }
        }
        
        @Override
        public void processBroadcastMessage(String segment, Object data) {
            assert node.isDataplaneThread();
            if (clientStub != null) {
                clientStub.onPublicMessage(segment, data);
            } else {
                node.error("Broadcast message received for segment "+segment+" when no client set up at "+AbstractLppNodeProcessor.this);
            }
        }

        @Override
        public void processResponseMessage(String userRef, String segment, Object data) {
            assert node.isDataplaneThread();
            if (clientStub != null) {
                // Strips the random prefix added by decorateUserRef, so the client gets back the
                // reference it originally used.
                clientStub.onPrivateMessage(
                        undecorateUserRef(userRef), 
                        segment, 
                        data);
            } else {
                node.error("Response message received for segment "+segment+" when no client set up at "+AbstractLppNodeProcessor.this);
            }
        }
        
        @Override
        public void processManagementMessage(Object data) {
            assert node.isDataplaneThread();
            // Only gateways that implement the management extension get management data; others
            // get a warning log, and a missing client is reported as a node error.
            if (clientStub instanceof LppClientGateway.ManagementExtension) {
                ((LppClientGateway.ManagementExtension)clientStub).onManagementMessage(data);
            } else {
                if (clientStub == null) {
                    node.error("Management message received when no client set up at "+AbstractLppNodeProcessor.this);
                } else {
                    NodeLoggers.MESSAGES.warning("Client "+clientStub+" cannot handle management message, so ignoring at "+AbstractLppNodeProcessor.this+": "+data);
                }
            }
        }
    }

    /**
     * Context given to the client gateway: sends go through lppComms, errors through the node, and
     * the segment and metric support objects are shared with the outer processor.
     */
    private class LppNodeClientContext implements ClientGatewayContextInternal {
        private final String client;
        private final LppComms lppComms;
        private final ResilienceSupportImpl resilienceSupport;

        public LppNodeClientContext(LppComms comms, String client, ResilienceProcessor.LppResilienceProcessor.LppContextHandler lppContextHandler) {
            this.lppComms = comms;
            this.client = client;
            this.resilienceSupport = new ResilienceSupportImpl(lppContextHandler);
        }
        
        @Override
        public void sendMediationRequest(String userRef, String segment, Serializable data) {
            lppComms.sendMediationRequest(userRef, segment, data);
        }

        @Override
        public void error(String message, Throwable optionalException) {
            // Adds the client class name and this processor's description so errors from different
            // clients can be told apart.
            node.error(message+" (from processor for client '"+client+"' at "+AbstractLppNodeProcessor.this+")", optionalException);
        }

        @Override
        public void sendToMonitor(Object data) {
            // Wraps arbitrary client data in an app-monitor message stamped with this node's
            // address before sending it like any other monitor message.
            Message m = Dmn1MessageFactory.INSTANCE.newAppMonitorMessage(data, getAddress());
            lppComms.emitMonitorMessage(m);
        }

        @Override
        public void emitMonitorMessage(Message m) {
            lppComms.emitMonitorMessage(m);
        }

        @Override
        public NodeId getAddress() {
            return node.getAddress();
        }
        
        @Override 
        public boolean isRunning() {
            return node.isRunning();
        }

        @Override
        public SegmentSupport getSegmentSupport() {
            return segmentSupport;
        }

        @Override
        public MetricSupport getMetricSupport() {
            return metricSupport;
        }

        @Override
        public ResilienceSupport getResilienceSupport() {
            return resilienceSupport;
        }
    }

    public String decorateUserRef(String userRef) {
        return decorateUserRefStatic(userRef);
    }
    
    public String undecorateUserRef(String userRef) {
        return undecorateUserRefStatic(userRef);
    }
    
    /**
     * Adds a six-character random id and a dash in front of the reference, e.g. "req42" becomes
     * something like "a1b2c3-req42", so repeated references get distinct keys.
     */
    public static String decorateUserRefStatic(String userRef) {
        return StringUtils.makeRandomId(USER_REF_RANDOM_ID_LENGTH)+"-"+userRef;
    }
    
    /**
     * Drops the first seven characters, turning "a1b2c3-req42" back into "req42"; it assumes the
     * prefix had exactly that length, and a string shorter than seven characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String undecorateUserRefStatic(String userRef) {
        return userRef.substring(1 + USER_REF_RANDOM_ID_LENGTH);
    }
    
    /**
     * Order matters: the factory and id are stored before the handler's init reads them, comms are
     * initialised before the client can send, and isInitialised is set last so no mediation
     * message reaches a half-built handler.
     */
    public void init(PropertiesContext props, Serializable stateToResume, LppClientGatewayFactory clientGatewayFactory, SourceId lppId, ResilienceProcessor.LppResilienceProcessor resilience) {
        this.clientGatewayFactory = clientGatewayFactory;
        this.lppId = lppId;
        
        lppComms.init(props);
        
        synchronized (routingLock) {
            this.resilience = resilience;
            // Tells resilience the current route at once; if no downstream router has been set
            // yet, both values passed are null.
            this.resilience.onRouterChanged(targetRouterAddress, routeId);
        }
        this.resilienceContextHandler = resilience.getLppContextHandler();

        messageProcessor.init(props, stateToResume);
        
        isInitialised = true;
        
        // Both status messages go out after initialisation, announcing the gained node type and
        // this node as master for lppId.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(getNodeType(), node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
        
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newLppMasterChangedStatusMessage(lppId, node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
    }

    protected void initDownstreamRouter(PropertiesContext props) {
        // One-time setup; any later change of router must go through resetDownstreamRouter.
        assert this.targetRouterAddress == null : "Attempt to re-init LPP downstream-router at "+node.getAddress()+"; existingRouter="+targetRouterAddress+"; new="+props;
        
        NodeId newRouter = (NodeId) instantiateProperty(props, "downstreamRouterAddress");
        String routeId = props.getProperty("routeId");
        
        // With no routeId property, a random eight-character id is used so every route still has
        // one.
        resetDownstreamRouter(newRouter, (routeId != null) ? routeId : StringUtils.makeRandomId(8));
    }
    
    /**
     * Swaps router and route id under routingLock so resilience and readers never see one without
     * the other, and the monitor message carries both old and new routers.
     */
    protected void resetDownstreamRouter(@NonNull NodeId newRouter, String newRouteId) {
        synchronized (routingLock) {
            assert newRouter != null && newRouteId != null : "node="+node.getAddress()+"; newRouter="+newRouter+"; newRouteId="+newRouteId+"; oldRouter="+this.targetRouterAddress+"; oldRouteId="+this.routeId;
            
            NodeId oldRouter = this.targetRouterAddress;
            String oldRouteId = this.routeId;
            
            DmnLoggers.DMN_TOPOLOGY.fine("topology LPP node changing router: node="+node.getAddress()+"; router="+newRouter+"; routeId="+newRouteId+"; oldRouter="+oldRouter+"; oldRouteId="+oldRouteId); 
    
            this.targetRouterAddress = newRouter;
            this.routeId = newRouteId;
    
            // Resilience is null when this runs before init; init then passes the stored route
            // itself.
            if (resilience != null) {
                this.resilience.onRouterChanged(targetRouterAddress, routeId);
            }
    
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterChangedStatusMessage(node.getAddress(), oldRouter, targetRouterAddress), 
                    NodeCommunications.ControlDestination.MONITOR);
        }
    }
    
    /**
     * Handles recording commands and measures round trips: expectReply stores a send time per user
     * reference, and gotReply turns the matching reply into a trip time.
     */
    public class LppRttReporter extends ControlMessageProcessorForType {
        /**
         * Controls whether trip times go into recordedRtts; trip-time statistics in messageStats
         * are updated either way.
         */
        private final AtomicBoolean recordRttValues = new AtomicBoolean(false);
        private final Map<String, Long> expectedReplies = new ConcurrentHashMap<String, Long>(100, 0.75f, 4);
        private final Queue<MarkEvent> recordedMarks = new ConcurrentLinkedQueue<MarkEvent>();
        private final Collection<MessageRtt> recordedRtts = new ArrayList<MessageRtt>();
        /**
         * Threshold for marks: a mark is kept when its level is at least this one, so with FINE
         * (500) an INFO (800) mark is kept and a FINEST (300) mark is not; OFF has value
         * Integer.MAX_VALUE and so keeps only marks logged at OFF.
         */
        private Level recordMarksLevel = Level.OFF;
        
        public LppRttReporter() {
            super("NODE_RECORDING");
        }
        @Override
        public void processMessage(Message msg) {
            try {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                // The command is one of start, stop or report; a start also reads the level used
                // as the mark threshold.
                String markerValue = props.getProperty("recordingCommand");
                LOG.info("MARKS AND RTT RECORDING command recieved: "
                           + markerValue + " (" + props.getProperty("level") + ")");
                
                if (markerValue == null) {
                    LOG.warning("Null rtt record command recieved");
                } else if (markerValue.equals("start")) {
                    startRecording(BasicRecorder.getLevelProperty(props));                                        
                } else if (markerValue.equals("stop")) {
                    stopRecording();
                } else if (markerValue.equals("report")) {
                    report();
                } else {
                    LOG.warning("Unknown RTT_RECORD message value "+markerValue);
                }
            } catch (Exception e) {
                ExceptionUtils.throwRuntime("Failed to process 'rtt record' message ("+msg+"): "+e, e);
            }
        }
        

        void startRecording(Level level) {            
            recordRttValues.set(true);
            recordMarksLevel = level;
        }
        void stopRecording() {
            recordRttValues.set(false);
            recordMarksLevel = Level.OFF;
        }
        
        public void expectReply(String userRef) {
            // Keyed by the user reference carried in the request; a reference sent again before
            // its reply arrives overwrites the earlier send time.
            expectedReplies.put(userRef, System.nanoTime());
        }
        
        void gotReply(Message msg, String userRef) {
            // Replies with no stored send time, such as those sent before expectReply or already
            // matched, are ignored.
            Long sentTimeNano = expectedReplies.get(userRef);

            if (sentTimeNano != null) {
                long tripTimeNano = (System.nanoTime() - sentTimeNano);
                // Converts nanoseconds to milliseconds by integer division to back-date the send
                // time: a 2,500,000 ns trip read at wall time 10,000 ms gives a start of 9,998 ms,
                // while the log shows 2.5 ms.
                long startTimeUtc = (System.currentTimeMillis() - (tripTimeNano/1000000));
                String segment = msg.getHeader("MediationSegment");
                
                if (DmnLoggers.MESSAGE_RTT.isLoggable(Level.FINE))
                    DmnLoggers.MESSAGE_RTT.fine("RTT AT "+node.getAddress()+" FOR "+userRef+"/"+segment+" "
                                               +"(payload size "+msg.getPayload().getLength()+") "
                                               +"IS "+(tripTimeNano/1e6)+" ms");
                // The entry is removed after the first matching reply, so a duplicate reply for
                // the same reference is not timed again.
                expectedReplies.remove(userRef);
                messageStats.addNewTripTime(segment, tripTimeNano);
                if (recordRttValues.get()) {
                   recordedRtts.add(new MessageRtt(startTimeUtc, tripTimeNano, msg.getHeader("TRACER_EVENTSTAMP")));    
                }
                if (DmnLoggers.MESSAGE_TRACING_RECEIPT_DELAY_1.isLoggable(Level.FINER))
                    DmnLoggers.MESSAGE_TRACING_RECEIPT_DELAY_1.fine("MTRD1 a");
            } 
        }
        
        void markTransition(String msg, Level l, String transitionId) {
            if(recordMarksLevel.intValue()<=l.intValue())
              recordedMarks.add(new MarkEvent(msg, transitionId));
        }
        
        void mark(String msg, Level l) {
            if(recordMarksLevel.intValue()<=l.intValue())
              recordedMarks.add(new MarkEvent(msg));
        }
        void report() {
            // The report is built from the current recorded trip times and marks; report itself
            // does not clear them.
            MarksAndRttReport rttReport = new MarksAndRttReport(node.getAddress(), recordedRtts, recordedMarks);
            
            LOG.info("MARKS AND RTT RECORDING sending report: "+rttReport);
            Message rttMessage = BasicControlMessageFactory.INSTANCE.newMarksAndRttReportMessage(rttReport);
            // Adds the sender address as a header so the monitor can tell which node's report it
            // is.
            rttMessage.addHeader("SourceAddress", node.getAddress().toString());
            node.getCommunications().sendControlMessage(
              rttMessage, 
              NodeCommunications.ControlDestination.MONITOR);

        }
    }
    
    /** Proxy EmitMarkerProcessor so we can snoop marks for RTT data**/
    class LppMarkerRecorder extends EmitMarkerProcessor implements EventRecorder {
        /**
         * Each mark goes to the normal emitter and also to rttReporter, which keeps it only if
         * recording is on at a low enough level.
         */
        @Override
        public void mark(String msg, Level l) {
            super.mark(msg, l);
            rttReporter.mark(msg, l);
        }

        @Override
        public void markTransition(String msg, Level l, String transitionId) {
            super.mark(msg, l);
            rttReporter.markTransition(msg, l, transitionId);
        }
    }
    
    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        // Contributes the message statistics with true passed to getWorkrateReports, while
        // peekWorkrateItems passes false, then adds the metric support's items.
        for (WorkrateItem i : messageStats.getWorkrateReports(true)) {
            report.addItem(i);
        }
        metricSupport.contributeWorkrateItems(report);
    }
    

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        // Builds a new list from both sources instead of writing into a report.
        List<WorkrateItem> result = new ArrayList<WorkrateItem>();
        
        result.addAll(messageStats.getWorkrateReports(false));
        result.addAll(metricSupport.peekWorkrateItems());
        
        return result;
    }

    private Object instantiateProperty(PropertiesContext p, String key) {
        try {
            // Deserialises the value stored under the key; a missing class is logged, reported as
            // a node error and rethrown unchecked, so the caller never gets a partial result.
            return p.instantiateFromKey(key);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            String logMessage = "error instantiating property: node="+node.getAddress()+"; key="+key+"; value="+p.getProperty(key)+"; " + e;
            NodeLoggers.MESSAGES.log(Level.WARNING, logMessage, e);
            node.error(logMessage, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    protected PropertiesContext getPropertiesFromPayload(Message msg) {
        try {
            // Any failure is logged and reported as a node error and null is returned, so callers
            // must check for null.
            PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
            return props;
        } catch (Exception e) {
            String logMessage = "cannot read properties for "+msg+": "+e;
            NodeLoggers.MESSAGES.warning(logMessage);
            node.error(logMessage, e);
            return null;
        }
    }
    
    public void injectMessages(List<Message> partlyProcessedMsgs) {
        // Replays messages, for instance ones kept earlier by bufferIfNeccessary, through the same
        // mediation checks and dispatch as live traffic.
        assert node.isMainThread();
        for (Message msg : partlyProcessedMsgs) {
            try {
                mediationProcessor.processMessage(msg);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                if (e instanceof InterruptedException) throw ExceptionUtils.throwRuntime(e);
                node.error(e);
            }
        }
    }

    /**
     * Transport used by the processor and its client context; init and detach bracket its use,
     * matching the processor's own init and postDetach.
     */
    public static interface LppComms {
        public void init(PropertiesContext props);
        public void detach();
        public void sendMediationRequest(String userRef, String segment, Serializable data);
        public void emitMonitorMessage(Message msg);
        public void forwardMediationRequest(Message msg, String segment);
        public void forwardToSatellite(Message msg, NodeId satelliteAddress);
    }
    
    /**
     * Handler that receives whole messages; the adapter built by setMessageHandler turns these
     * into calls on the unpacked form.
     */
    public static interface LppRawMessageHandler {
        public void init(PropertiesContext props, Serializable stateToResume);
        public void detach();
        public void processResponseMessage(Message msg);
        public void processBroadcastMessage(Message msg);
        public void processManagementMessage(Message msg);
    }
    
    /**
     * Handler that receives user references, segments and deserialised payloads instead of raw
     * messages.
     */
    public static interface LppUnpackedMessageHandler {
        public void init(PropertiesContext props, Serializable stateToResume);
        public void detach();
        public void processResponseMessage(String userRef, String segment, Object data);
        public void processBroadcastMessage(String segment, Object data);
        public void processManagementMessage(Object data);
    }
}
