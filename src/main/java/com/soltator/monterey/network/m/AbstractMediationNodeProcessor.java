/*
 * Runs a mediator node: it wires its processors into a node, waits for an Init control message,
 * then sends each incoming mediation request to the handler for the request's segment. preAttach
 * registers the init, mediation, segment-addition, segment-support and buffer-switchover
 * processors. The Init message sets the application descriptor, the downstream router and the
 * resilience processor, in that order. After that, requests from the dataplane are buffered or
 * passed by segment tag to a handler in segmentsHere. The handler runs the application's segment
 * service and sends responses and broadcasts downstream through a per-segment context.
 * segmentsHere is shared by the control thread (adding and promoting segments), the dataplane
 * thread (dispatch) and workrate reporting (which drains the per-segment counters).
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.basic.MontereyAppFactoryLoader;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.dynamic.BufferSwitchoverControlProcessor;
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
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.proc.ThreadStack;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractMediationNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {

	private static final Logger LOG = Loggers.getLogger(AbstractMediationNodeProcessor.class);
	
	/**
	 * Set in preAttach; every other method assumes the processor is already attached.
	 */
	protected BasicNode node;
	protected BasicRecorder recorder;
	/**
	 * Created in preAttach; MediationProcessor asks it whether to hold a request before
	 * dispatching it.
	 */
	private BufferSwitchoverControlProcessor bufferingSupport;
	/**
	 * Keyed by segment name. The concurrent map lets the dataplane read it freely, while
	 * check-then-put in addSegments and the workrate loops also lock the map object itself.
	 */
	protected final Map<String, MediationSegmentHandler> segmentsHere = new ConcurrentHashMap<String, MediationSegmentHandler>();
	private SegmentSupportImpl segmentSupport;
	/**
	 * Kept so injectMessages can dispatch straight to it, bypassing the buffering check in its
	 * processMessage.
	 */
	private MediationProcessor mediationProcessor;

	/**
	 * Written once by InitProcessor.init and null until then; addSegments asserts it is set, and
	 * handler construction reads segment factory names from it.
	 */
	private MontereyApplicationDescriptor appDescriptor;
	private BundleManager bundleManager;
	/**
	 * Null until initResilience runs during Init, which is why resetDownstreamRouter and
	 * postDetach test it before use.
	 */
	protected ResilienceProcessor.MediationResilienceProcessor resilience;
	/**
	 * downstreamRouter and routeId are replaced together under routingLock by
	 * resetDownstreamRouter.
	 */
	private NodeId downstreamRouter;
	private String routeId;
	/**
	 * Set as the last step of init, so a failure anywhere earlier in init leaves it false and
	 * mediation requests keep being dropped.
	 */
	private boolean isInitialised;
	
	protected final Object routingLock = new Object();

	@Override
	public String toString() {
		return ThreadStack.getSimpleClassName(getClass()) + "[@" + node + "]";
	}

	/**
	 * Called with an empty state by addSegments and with a promotion state by promoteSegment; the
	 * handler constructor needs resilience to be initialised already.
	 */
	protected abstract HandlerForClientProcessor newClientProcessor(SegmentProcessorState processorState) throws ReflectionUtils.ReflectionNotFoundException;
	
	protected abstract InitProcessor newInitProcessor();
	
	public abstract void becomeMasterImmediately(String segment, String transitionId);
	
	@Override
	public void preAttach(final Node node) {
		// The cast means this processor can only be attached to a BasicNode.
		this.node = (BasicNode) node;
		
		// This must be before any of the processors that rely on this!
		segmentSupport = new SegmentSupportImpl(node);
		
		((BasicNode)node).addProcessor(newInitProcessor());
		((BasicNode)node).addProcessor(mediationProcessor = new MediationProcessor());
		((BasicNode)node).addProcessor(new SegmentAdditionProcessor());
		((BasicNode)node).addProcessor(segmentSupport.new SegmentSupportMessageProcessor());
		// The recorder must exist before the switchover processor, which takes it as a constructor
		// argument; the recorder's own processors are registered right after.
		recorder = new BasicRecorder();
		((BasicNode)node).addProcessor(bufferingSupport = new BufferSwitchoverControlProcessor("switchover(node="+node.getAddress()+")", mediationProcessor, recorder));
		
		recorder.addProcessors((BasicNode) node);
		
		// Used to start the application's bundles at Init and to stop all bundles on detach.
		bundleManager = this.node.getBundleManager();
	}
	
	@Override
	public void postDetach(final Node node) {
		// Shuts down every handler and tells resilience that mastering stopped for segments really
		// here, then releases resilience, empties the map and tells the monitor the node lost its
		// mediator type.
		try {
			for (Map.Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
				entry.getValue().shutdown();
				
				if (entry.getValue().isReallyHere()) resilience.onStoppedMasteringSegment(entry.getKey());
			}
			if(resilience!=null) resilience.release();
			segmentsHere.clear();

			node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.M, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
		} finally {
			// Inside finally so bundles are stopped even when a handler shutdown or the monitor
			// message throws.
			bundleManager.stopAllBundles();	
		}
	}
	
	/**
	 * Loads the resilience class by name through the node properties, which requires a public
	 * constructor taking the initialization record. The new instance is told the current router at
	 * once, because init set the router while resilience was still null and resetDownstreamRouter
	 * skipped notifying it.
	 */
	private void initResilience(String resilienceClass, MontereyApplicationDescriptor appDescriptor, ResilienceReplicationMode replicationMode) {
		ResilienceProcessor.MediationResilienceProcessorInitializationRecord record = new ResilienceProcessor.MediationResilienceProcessorInitializationRecord(node, this, appDescriptor, replicationMode);
		try {
			Class<? extends ResilienceProcessor.MediationResilienceProcessor> clazz = (Class<? extends ResilienceProcessor.MediationResilienceProcessor>) node.getProperties().loadClass(resilienceClass);
			Constructor<? extends ResilienceProcessor.MediationResilienceProcessor> constructor = clazz.getConstructor(ResilienceProcessor.MediationResilienceProcessorInitializationRecord.class);
			resilience = constructor.newInstance(record);
			resilience.onRouterChanged(getDownstreamRouter(), getRouteId());
		} catch (Exception e) { 
			node.error(e); 
			// Rethrowing aborts init before isInitialised is set.
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	/**
	 * Per-segment entry in segmentsHere; the three is-flags decide which list the segment appears
	 * in when the mediator describes itself, and isReallyHere decides whether promotion is smooth.
	 */
	public abstract class MediationSegmentHandler {
		protected MediationSegmentHandler() {}
		public abstract void processMediationRequest(Message msg);
		public abstract String getSegmentId();
		public abstract Serializable shutdown();
		public abstract void setActiveHandover(String uid);
		public abstract String getActiveHandoverId();
		public abstract MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty);
		public abstract AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats();
		public abstract void contributeAppMetrics(WorkrateReport report);
		public abstract Collection<WorkrateItem> peekAppMetrics();
		public abstract boolean isReallyHere();
		public abstract boolean isArriving();
		public abstract boolean isDeparting();
	}

	/**
	 * Handler for a segment mastered here: it owns the application's segment service, the context
	 * the service uses to reply, and that segment's workrate counters.
	 */
	public abstract class HandlerForClientProcessor extends MediationSegmentHandler {
		
		protected final String segmentName;
		
		private final MediationSegmentService sh;
		private final MediationNodeSegmentContext context;
		private final ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler segmentContextHandler;
		private final MetricSupportImpl metricSupport;
		
		/**
		 * Replaced with a fresh object, not zeroed, each time contributeStats drains it; the swap
		 * happens under a lock on this handler.
		 */
		private MediationWorkrateStats stats = new MediationWorkrateStats();
		
		/**
		 * Order matters: resilience must already exist to give the segment context handler, and
		 * the context must be built before the service so initialize receives it together with the
		 * segment state from processorState.
		 */
		public HandlerForClientProcessor(SegmentProcessorState processorState) {
			this.segmentName = processorState.segment;
			this.segmentContextHandler = AbstractMediationNodeProcessor.this.resilience.getSegmentContextHandler(segmentName);
			this.metricSupport = new MetricSupportImpl(processorState.metricState, MetricSupport.PropertiesWorkrateItemNameFactory.forSegment(processorState.segment));
			this.context = new MediationNodeSegmentContext(this, AbstractMediationNodeProcessor.this.node, segmentName, segmentSupport, metricSupport, segmentContextHandler);
			this.sh = newSegmentService(segmentName);
			this.sh.initialize(context, processorState.segmentState);
		}
		
		private MediationSegmentService newSegmentService(String segment) {
			// The factory name comes from the application descriptor per segment, so a handler can
			// only be built after Init has set appDescriptor.
			MediationSegmentServiceFactory factory = MontereyAppFactoryLoader.loadSegmentServiceFactory(AbstractMediationNodeProcessor.this.appDescriptor.getSegmentServiceFactoryName(segment), AbstractMediationNodeProcessor.this.node.getProperties());
			return factory.newSegmentService(segment);
		}
		
		protected ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler getSegmentContextHandler() {
			return segmentContextHandler;
		}

		public abstract void sendDownstream(Message msg);
		
		public NodeId getAddress() {
			return AbstractMediationNodeProcessor.this.node.getAddress();
		}
		
		public MediationWorkrateStats getStats() {
			return stats;
		}
		
		private void incrementRequestCount(String segmentName) {
		    stats.receivedRequestCount++;
		}
		
		private void incrementResponseCount(String segmentName) {
            stats.sentResponseCount++;
        }
		
		private void incrementBroadcastCount(String segmentName) {
            stats.sentBroadcastCount++;
        }
		
		/**
		 * If resilience's preProcessMessage returns true, the message is consumed there and
		 * neither counted nor mediated. Otherwise the request is counted, a sender reference is
		 * built from the envelope's DestinationAddress, UserReference and TRACER_EVENTSTAMP
		 * headers, the payload is deserialized through the node properties and the service
		 * mediates it. Resilience then gets postProcessMessage on success or onProcessMessageError
		 * on failure.
		 */
		@Override
		public void processMediationRequest(Message msg) {
			assert node.isDataplaneThread();
			if(resilience.preProcessMessage(msg))return;
			Exception error=null;
			try {
				incrementRequestCount(segmentName);
				// The sender reference carries the envelope values that
				// MediationNodeSegmentContext.send later unpacks to address the response.
				sh.doMediation(new BasicSenderReference(msg.getEnvelope().getFirst("DestinationAddress"), msg.getEnvelope().getFirst("UserReference"), msg.getEnvelope().getFirst("TRACER_EVENTSTAMP")), node.getProperties().instantiate(msg.getPayload()));
			} catch(Exception e) {
				error=e;
				throw ExceptionUtils.throwRuntime(e); 
			} finally {
				try {
					if(error==null) resilience.postProcessMessage(msg);
					else resilience.onProcessMessageError(msg, error);
				} catch(Exception e) {
					LOG.log(Level.WARNING, "Error in resilience post-process", e);
					// When mediation already failed, the original mediation error is rethrown in
					// preference to the post-process error, which is only logged.
					throw ExceptionUtils.throwRuntime(error!=null?error:e);
				}
			}
		}
		
		public Serializable shutdown() {
			// Returns whatever state the segment service hands back on shutdown; postDetach
			// discards it.
			final Serializable result = sh.shutdown();
			return result;
		}

		public void error(String string, Throwable optionalException) {
			AbstractMediationNodeProcessor.this.node.error(string, optionalException);
		}

		public PropertiesContext getProperties() {
			return AbstractMediationNodeProcessor.this.node.getProperties();
		}
		
		@Override public String toString() {
			return getClass().getSimpleName()+"["+segmentName+"@"+AbstractMediationNodeProcessor.this.node.getAddress()+"]";
		}
		
		@Override
		public String getSegmentId() {
		    return segmentName;
		}
		
		@Override
		public boolean isReallyHere() {
			// A client handler always represents a segment mastered here; arriving and departing
			// states belong to other handler types.
			return true;
		}
		
		@Override
		public boolean isArriving() {
			return false;
		} 
		
		@Override
		public boolean isDeparting() {
			return false;
		} 
		
		public MetricHandoverState getMetricHandoverState() {
			return metricSupport.getHandoverState();
		}
		
		/**
		 * Snapshot of the current counters without resetting them, used by peekWorkrateItems.
		 */
		@Override
		public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
			synchronized(this) {
				AbstractMediationWorkrateItem.BasicSegmentWorkrateItem result = new AbstractMediationWorkrateItem.BasicSegmentWorkrateItem(segmentName, stats.receivedRequestCount, stats.sentResponseCount, stats.sentBroadcastCount);
				return result;
			}
		}
		
		/**
		 * Swaps in a fresh stats object under the lock so that each count is reported by exactly
		 * one drain. For example, with 5 requests, 5 responses and 0 broadcasts since the last
		 * call, an item (5,5,0) is added and the old stats are returned. With no traffic and
		 * includeEmpty false, nothing is added and null is returned.
		 */
		@Override
		public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
			final MediationWorkrateStats oldStats;
			synchronized(this){
				oldStats = stats;
				stats = new MediationWorkrateStats();
			}
			if(includeEmpty || oldStats.receivedRequestCount>0 || oldStats.sentBroadcastCount>0 || oldStats.sentResponseCount>0) { 
				MediationWorkrateItem.SegmentWorkrateItem item = new AbstractMediationWorkrateItem.BasicSegmentWorkrateItem(segmentName, oldStats.receivedRequestCount, oldStats.sentResponseCount, oldStats.sentBroadcastCount);
				report.addItem(item);
				return oldStats;
			} else {
				return null;
			}
		}
		
		@Override
		public void contributeAppMetrics(WorkrateReport report) {
			metricSupport.contributeWorkrateItems(report);
		}

		@Override
		public Collection<WorkrateItem> peekAppMetrics() {
			return metricSupport.peekWorkrateItems();
		}
		
		/**
		 * Package-level access to the resilience support created in this handler's context.
		 */
		ResilienceSupportImpl getResilienceContext() {
			return context.resilienceSupport;
		}
	}
	
	/**
	 * Live key set of the concurrent map; it also includes WorkrateHolderOnly entries whose
	 * segments are not really mastered here.
	 */
	public Collection<String> getSegments() {
		return segmentsHere.keySet();
	}
	
	/**
	 * Control-thread only and only after Init. For each name, resilience is told mastering begins
	 * with no handover state and a handler is built from empty state. The put happens only if the
	 * name is absent, checked under the map lock. A duplicate is reported as a node error after
	 * resilience was already notified and the handler already built. A failure for one segment is
	 * reported and the loop moves on.
	 */
	public void addSegments(Collection<String> segments) {
		assert node.isControlThread();
		assert appDescriptor != null : "Application-descriptor not set before add-segments called: node="+node.getAddress()+"; segments="+segments;
		StringBuilder logMessageBuf = new StringBuilder("added segments to "+this+":");
		for (String s : segments) { 
			try {
				this.resilience.onMasteringSegment(s, null, null);
				HandlerForClientProcessor h = newClientProcessor(SegmentProcessorState.emptyState(s));
				synchronized(segmentsHere) {
					if (segmentsHere.containsKey(s)) {
						node.error("segment '"+s+"' already known at "+this);
					} else {
						segmentsHere.put(s, h);
						logMessageBuf.append("\n\t").append(s);
					}
				}
			} catch (Throwable t) {
				node.error(t);
			}
		}
		DmnLoggers.DMN_TOPOLOGY.fine(logMessageBuf.toString());
		// The status message lists every requested segment, including ones that failed or were
		// duplicates.
		node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentsAddedStatusMessage(segments, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
	}

	/** Bootstrapping methods */
    public void promoteSegment(String segment, Serializable initialState, ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState, NodeId oldMaster, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
    	// If a handler that is really here already exists, this node must be the old master; the
    	// promotion is smooth and no arrival is announced. Otherwise the segment is arriving, and
    	// the monitor is told it came from oldMaster. In both cases a new handler is built from
    	// initialState with empty metric state and tagged with transitionId, resilience is
    	// notified, and the handler replaces any existing entry.
    	assert node.isControlThread();
        final boolean hasArrived;
        
        if ((segmentsHere.get(segment) != null) && segmentsHere.get(segment).isReallyHere()) {
    		// We were already mastering the segment here (presumably as mirror). So doing
    		// a smooth promotion.
        	LOG.info("'Promoting' segment already mastered at mediator: segment="+segment+"; mediator="+node.getAddress()+"; transitionId="+transitionId);
        	assert node.getAddress().equals(oldMaster) : "Invalid promotion when segment already mastered at mediator: segment="+segment+"; mediator="+node.getAddress()+"; oldMaster="+oldMaster+"; transitionId="+transitionId;
        	hasArrived = false;
        } else {
        	hasArrived = true;
        }
        
		SegmentProcessorState processorState = SegmentProcessorState.promotionState(segment, initialState, MetricHandoverState.EMPTY);
		HandlerForClientProcessor clientProcessor = newClientProcessor(processorState);
		clientProcessor.setActiveHandover(transitionId);
		
    	// Resilience receives the same segment state object that was given to the new handler's
    	// service.
    	this.resilience.onMasteringSegment(segment, resilienceState, processorState.segmentState);
		segmentsHere.put(segment, clientProcessor);
		if (hasArrived) {
			node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, oldMaster, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
		}
    }
    
    /**
     * For re-injecting messages that were buffered by a downstream DMN node. This will immediately
     * process the messages, and will not check for buffering support at the mediator. 
     * 
     * @param queuedMsgs The messages to process at the mediator.
     */
	public void injectMessages(List<Message> queuedMsgs) {
		// Messages go straight to MediationProcessor.processMediationRequest, so the
		// initialisation check and the unknown-segment check still apply, but bufferIfNecessary
		// does not.
		assert node.isMainThread();
		for (Message msg : queuedMsgs) {
    		try {
    			mediationProcessor.processMediationRequest(msg);
			} catch (RuntimeInterruptedException e) {
				// Interrupts stop the whole batch; any other failure is reported for that message
				// and the remaining messages are still processed.
				throw e;
			} catch (Exception e) {
				// A checked InterruptedException is rethrown as a runtime exception rather than
				// reported and skipped.
				if (e instanceof InterruptedException) throw ExceptionUtils.throwRuntime(e);
    			node.error(e);
			}
		}
	}

    /**
     * Context handed to the segment service: it turns the service's replies and broadcasts into
     * downstream messages through the owning handler and counts them on that handler.
     */
    private static class MediationNodeSegmentContext implements SegmentServiceContextInternal {
        
        private final HandlerForClientProcessor handler;
        private final Node node;
        private final String segment;
        private final SegmentSupport segmentSupport;
        private final MetricSupport metricSupport;
        private final ResilienceSupportImpl resilienceSupport; 
        
		public MediationNodeSegmentContext(HandlerForClientProcessor handler, Node node, String segment, SegmentSupport segmentSupport, MetricSupport metricSupport, ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler segmentContextHandler) {
			this.handler = handler;
			this.node = node;
			this.segment = segment;
			this.segmentSupport = segmentSupport;
			this.metricSupport = metricSupport;
			// Wraps the segment context handler; the service reaches it through
			// getResilienceSupport and the handler through getResilienceContext.
			this.resilienceSupport = new ResilienceSupportImpl(segmentContextHandler);
		}

		@Override
		public NodeId getAddress() {
			return node.getAddress();
		}
		
		@Override
		public String getSegment() {
			return segment;
		}
		
		/**
		 * Accepts only BasicSenderReference, as built in processMediationRequest. The stored
		 * address is deserialized to a SourceId and a response is built with the user reference
		 * and segment. The tracer header is copied only if the request carried one. The response
		 * count rises only after sendDownstream returns, so a failed send is not counted.
		 */
		@Override
		public void send(SenderReference ref, Serializable data) {
			if (!(ref instanceof BasicSenderReference)) throw new IllegalArgumentException("Invalid sender reference ("+ref+")");
			try {
                BasicSenderReference envelopeRef = (BasicSenderReference) ref;
				SourceId address = (SourceId) handler.getProperties().instantiate(envelopeRef.getAddress());
				String userRef = envelopeRef.getUserRef();
				String eventstamp = envelopeRef.eventstamp;
				Message m = Dmn1MessageFactory.INSTANCE.newMediationResponseMessage(address, userRef, segment, data);
				if (eventstamp != null) m.addHeader("TRACER_EVENTSTAMP", eventstamp);
				handler.sendDownstream(m);
				handler.incrementResponseCount(segment);
			} catch (Exception e) {
				throw ExceptionUtils.throwRuntime(e);
			}
		}

		@Override
		public void broadcast(Serializable data) {
			Message m = Dmn1MessageFactory.INSTANCE.newMediationBroadcastMessage(segment,data);
			handler.sendDownstream(m);
			handler.incrementBroadcastCount(segment);
		}
		
		@Override
		public void error(String message, Throwable optionalException) {
			handler.error(message+" (from processor for segment '"+segment+"' at "+handler+")", optionalException);
		}

		@Override
		public String toString() {
		    return getClass().getSimpleName()+":"+getSegment()+"@"+handler.getAddress();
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

    @Override
    public boolean acceptsMessage(Message msg) {
        @SuppressWarnings("deprecation")
        final String type = BasicControlMessageFactory.INSTANCE.getType(msg);
        // The outer processor takes only the describe control message; processMessage rejects
        // anything else with IllegalStateException.
        return "cloudsoft.dmn1.describe".equals(type);
    }

    @Override
    public void processMessage(Message msg) {
        final String type = Dmn1MessageFactory.INSTANCE.getType(msg);
        if ("cloudsoft.dmn1.describe".equals(type)) {
        	// Describes this mediator to the monitor; this needs resilience to be set, so it works
        	// only after Init.
        	Message resp = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(getMediatorDescription());
        	node.getCommunications().sendControlMessage(resp, NodeCommunications.ControlDestination.MONITOR);
        } else {
            throw new IllegalStateException("Unexpected message at mediator: node="+node.getAddress()+"; type="+type+"; msg="+msg);
        }
    }
    
    /**
     * Dataplane processor for mediation Request messages; the switchover buffer gets first say on
     * each one.
     */
    private class MediationProcessor implements MessageProcessor {
		@Override
		public boolean acceptsMessage(Message msg) { 
			return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Request", msg); 
		}

		@Override
		public void processMessage(Message msg) { 
            // A message buffered here is not processed now.
            if (bufferingSupport.bufferIfNecessary(msg)) return;
			processMediationRequest(msg);
		}

		private void processMediationRequest(Message msg) {
			assert node.isDataplaneThread();
			
			// Before Init there is no resilience or descriptor, so the request is dropped, not
			// buffered.
			if (!isInitialised) { 
				LOG.warning("Ignoring message because still initialising: lpp="+node.getAddress()+"; msg="+msg);
				return;
			}

			// The message tag is the segment name used as the segmentsHere key.
			String segmentName = Dmn1MessageFactory.getTagOfMessage(msg);
			MediationSegmentHandler sh = segmentsHere.get(segmentName);
			
			// An unknown segment is logged and reported but not thrown, so the dataplane keeps
			// running.
			if (sh == null) {
				String logMessage = "Message received for unknown segment '"+segmentName+"' at "+this; 
				NodeLoggers.MESSAGES.warning(logMessage);
				node.error(logMessage);
			} else {
				// A WorkrateHolderOnly entry silently discards the request.
				sh.processMediationRequest(msg);
			}
		}
    }
    
	private Dmn1MessageFactory.MediatorDescription getMediatorDescription() {
		return new Dmn1MessageFactory.MediatorDescription(node.getAddress(), getDownstreamRouter(), getSegmentsReallyHere(), getSegmentsDeparting(), getSegmentsArriving(), bufferingSupport.getActiveBufferIds(), resilience.getDescription());
	}
	
	protected final NodeId getDownstreamRouter() {
		return downstreamRouter;
	}
	
	protected final String getRouteId() {
		return routeId;
	}
	
	/**
	 * A WorkrateHolderOnly entry is in none of the three lists, since all its flags are false.
	 */
	private Collection<String> getSegmentsReallyHere() {
		Collection<String> result = new ArrayList<String>(segmentsHere.size());
		for (Map.Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
			if (entry.getValue().isReallyHere()) result.add(entry.getKey());
		}
		return result;
	}
	
	private Collection<String> getSegmentsDeparting() {
		Collection<String> result = new ArrayList<String>();
		for (Map.Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
			if (entry.getValue().isDeparting()) result.add(entry.getKey());
		}
		return result;
	}
	
	private Collection<String> getSegmentsArriving() {
		Collection<String> result = new ArrayList<String>(segmentsHere.size());
		for (Map.Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
			if (entry.getValue().isArriving()) result.add(entry.getKey());
		}
		return result;
	}
	
	/**
	 * Handles the segment Add control message by adding every value of the repeated segmentName
	 * property.
	 */
	public class SegmentAdditionProcessor implements MessageProcessor.ControlMessageProcessor {
		@Override
		public boolean acceptsMessage(Message msg) { 
			return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.control.segment.Add", msg); 
		}

		@Override
		public void processMessage(Message msg) { 
			assert node.isControlThread();
			final PropertiesContext props = instantiateProperties(msg);
			addSegments(props.getProperties().getAll("segmentName"));
		}
	}
	
	/**
	 * Handles the Init control message; subclasses add their own setup in doInit, which runs after
	 * the shared setup.
	 */
	public abstract class InitProcessor implements MessageProcessor.ControlMessageProcessor {
		@Override
		public boolean acceptsMessage(Message msg) { 
			return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.control.Init", msg); 
		}

		@Override
		public void processMessage(Message msg) {
			assert node.isControlThread();
			final PropertiesContext props = instantiateProperties(msg);
			init(props);
		}

		/**
		 * Order: deserialize the descriptor and router, start bundles, set the router with a
		 * random eight-character route id (resilience is still null, so it is not notified),
		 * create resilience and tell it the router, run the subclass setup, and only then mark the
		 * processor initialised.
		 */
		private void init(PropertiesContext props) {
			assert appDescriptor == null : "doInit invoked multiple times: appDescriptor="+appDescriptor;
			assert downstreamRouter == null;
			
			appDescriptor = (MontereyApplicationDescriptor) instantiateProperty(props, "appDescriptor");
			NodeId newRouter = (NodeId) instantiateProperty(props, "deliveryProxyAddress");
			final String resilienceClass = props.getProperty("resilience.class");
			// valueOf throws if the replication-mode property is missing or names no constant,
			// which aborts init.
			final ResilienceReplicationMode resilienceReplicationMode = ResilienceReplicationMode.valueOf(props.getProperty("resilience.replicationMode"));

			bundleManager.startBundles(appDescriptor.getBundles());
			resetDownstreamRouter(newRouter, StringUtils.makeRandomId(8));
			initResilience(resilienceClass, appDescriptor, resilienceReplicationMode);
			
			doInit(props);

			isInitialised = true;
		}

		protected abstract void doInit(PropertiesContext props);
	}
	
	/**
	 * Under routingLock, swaps the router and route id together, notifies resilience if it exists,
	 * and reports both old and new router to the monitor; on first use the old router is null.
	 */
	protected void resetDownstreamRouter(final @NonNull NodeId newRouter, final String newRoute) {
		synchronized (routingLock) {
			NodeId oldRouter = downstreamRouter;
			String oldRouteId = routeId;
			DmnLoggers.DMN_TOPOLOGY.fine("topology M node changing router: node="+node.getAddress()+"; router="+newRouter+"; routeId="+newRoute+"; oldRouter="+oldRouter+"; oldRouteId="+oldRouteId);
			downstreamRouter = newRouter;
			routeId = newRoute;
			if(resilience!=null) resilience.onRouterChanged(downstreamRouter, routeId);
			node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newRouterChangedStatusMessage(node.getAddress(), oldRouter, downstreamRouter), NodeCommunications.ControlDestination.MONITOR);
		}
	}

	/**
	 * Plain counters with no locking of their own; add merges another set, e.g. (3,2,1) plus
	 * (4,0,0) gives (7,2,1).
	 */
	public static class MediationWorkrateStats {
	    int receivedRequestCount = 0;
	    int sentResponseCount = 0;
	    int sentBroadcastCount = 0;
	    
	    protected MediationWorkrateStats() { }
	    
	    public void add(MediationWorkrateStats other) {
	    	receivedRequestCount += other.receivedRequestCount;
	    	sentResponseCount += other.sentResponseCount;
	    	sentBroadcastCount += other.sentBroadcastCount;
	    }
	    
	    public void add(AbstractMediationWorkrateItem.BasicSegmentWorkrateItem other) {
	    	receivedRequestCount += other.getReceivedRequestCount();
	    	sentResponseCount += other.getSentResponseCount();
	    	sentBroadcastCount += other.getSentBroadcastCount();
	    }
	}
	
	/**
	 * Under the map lock, drains every handler's counters (including empty ones) into per-segment
	 * items, then adds one mediator total item summing them. An app-metrics failure for one
	 * segment is reported and collection continues, but interrupts propagate.
	 */
	@Override
	public void contributeWorkrateItems(WorkrateReport report) {
		MediationWorkrateStats total = new MediationWorkrateStats();
		synchronized(segmentsHere) {
			for (MediationSegmentHandler h : segmentsHere.values()) {
				// A WorkrateHolderOnly may remove itself from the map during this call, which a
				// ConcurrentHashMap iteration tolerates.
				MediationWorkrateStats segmentStats = h.contributeStats(report, true);
				if (segmentStats != null) total.add(segmentStats);

				try {
					h.contributeAppMetrics(report);
				} catch (RuntimeInterruptedException e) {
					throw e;
				} catch (RuntimeException e) {
					// Keep collecting for the other segments if one segment's app metrics fail
					node.error("Problem collecting app-specific metrics for segment "+h.getSegmentId(), e);
				}
			}
		}
		report.addItem(new AbstractMediationWorkrateItem.BasicMediatorTotalWorkrateItem(total.receivedRequestCount, total.sentResponseCount, total.sentBroadcastCount));
	}
	
	/**
	 * Same shape as contributeWorkrateItems but reads without draining; a handler whose peek
	 * returns null adds nothing to the total.
	 */
	@Override
	public Collection<WorkrateItem> peekWorkrateItems() {
		Collection<WorkrateItem> result = new ArrayList<WorkrateItem>();
		MediationWorkrateStats total = new MediationWorkrateStats();
		synchronized(segmentsHere) {
			for (MediationSegmentHandler h : segmentsHere.values()) {
				AbstractMediationWorkrateItem.BasicSegmentWorkrateItem segmentStats = h.peekStats();
				if (segmentStats != null) {
					total.add(segmentStats);
					
					result.add(segmentStats);
				}
				result.addAll(h.peekAppMetrics());
			}
		}
		result.add(new AbstractMediationWorkrateItem.BasicMediatorTotalWorkrateItem(total.receivedRequestCount, total.sentResponseCount, total.sentBroadcastCount));
		return result;
	}
	
	/**
	 * Placeholder for a segment no longer mastered here. It keeps the old handler's undrained
	 * counters until the next report, drops requests, and rejects handover queries.
	 */
	public class WorkrateHolderOnly extends MediationSegmentHandler {
	    private MediationSegmentHandler oldHandler;
	    private String segment;
	    
	    public WorkrateHolderOnly(String segment, MediationSegmentHandler oldHandler) {
	        this.oldHandler=oldHandler;
	        this.segment=segment;
	    }
	    
	    @Override
	    public String getSegmentId() {
	        return segment;
	    }
	    
	    @Override
	    public boolean isReallyHere() {
	        return false;
	    }
	    
	    @Override
	    public boolean isArriving() {
	        return false;
	    }
	    
	    @Override
		public boolean isDeparting() {
	        return false;
	    }
	    
	    @Override
	    public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
            return oldHandler!=null?oldHandler.peekStats():null;
	    }
	    
	    /**
	     * Drains the old handler's counters once, then removes this entry only if the map still
	     * holds this exact instance, so a newer handler for the same segment is left in place.
	     */
	    @Override
		public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
	        MediationWorkrateStats last = null;
	        if(oldHandler!=null) last=oldHandler.contributeStats(report, includeEmpty);
	        synchronized(AbstractMediationNodeProcessor.this.segmentsHere) {
	            MediationSegmentHandler isMe = AbstractMediationNodeProcessor.this.segmentsHere.get(segment); 
	            if(equals(isMe)) AbstractMediationNodeProcessor.this.segmentsHere.remove(segment);
	        }
	        return last;
	    }
	    
	    @Override
		public void contributeAppMetrics(WorkrateReport report) {
		}

		@Override
		public Collection<WorkrateItem> peekAppMetrics() {
			return Collections.emptyList();
		}
		
		@Override
	    public void processMediationRequest(Message msg) {
	    }
		
		@Override
	    public void setActiveHandover(String uid) {
	        throw new IllegalStateException("active handover should not apply to segment moved out");
	    }
		
		@Override
	    public String getActiveHandoverId() {
	        throw new IllegalStateException("active handover should not apply to segment moved out");
	    }
		
		@Override
	    public Serializable shutdown() {
	        return null;
	    }
	}

	/**
	 * Only segments really here have a handover id; for any other entry or a missing segment,
	 * IllegalArgumentException is thrown.
	 */
	public String getSegmentHandoverId(String segment){
		MediationSegmentHandler sh = segmentsHere.get(segment);
		if(sh != null && sh.isReallyHere()){
			return sh.getActiveHandoverId();
		}else{
			throw new IllegalArgumentException("Cannot get migration-id because segment not mastered here: segment="+segment+"; mediator="+node.getAddress()+"; handler="+sh);
		}
	}
	
	/**
	 * Converts a reflection lookup failure into a runtime exception that names the key and its raw
	 * value.
	 */
	protected Object instantiateProperty(final PropertiesContext props, final String key) {
		try {
			return props.instantiateFromKey(key);
		} catch (ReflectionUtils.ReflectionNotFoundException e) {
			throw ExceptionUtils.throwRuntime("Error reading property: key="+key+"; value="+props.getProperty(key), e);
		}
	}
	
	/**
	 * Deserializes the message payload into a properties context; any failure becomes a runtime
	 * exception naming the message.
	 */
	protected PropertiesContext instantiateProperties(Message msg) {
		try {
			return node.getProperties().instantiateProperties(msg.getPayload());
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime("Error reading properties for message "+msg, e);
		}
	}
	
	protected Object instantiatePayload(Message msg) {
        try {
            return node.getProperties().instantiate(msg.getPayload());
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("Error instantiating message payload: msg="+msg, e);
        }
    }
	
	protected Object instantiate(final String value) {
	    try {
	        return node.getProperties().instantiate(value);
	    } catch (ReflectionUtils.ReflectionNotFoundException e) {
	        throw ExceptionUtils.throwRuntime("Error instantiating serialized string: value="+value, e);
	    }
	}
}
