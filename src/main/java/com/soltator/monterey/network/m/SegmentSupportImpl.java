/*
 * Sends segment requests to the manager as control messages and matches each acknowledgement that
 * comes back to the request that caused it. Every request gets a fresh six-character random id as
 * its message uid, and a handler is stored under that id in a shared concurrent map before the
 * message is sent. The inner message processor reads the uid header from incoming acks, looks up
 * the handler and passes it the result. Adding a segment completes through a callback, while
 * listing segments blocks the caller until the ack arrives or 30 seconds pass.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SegmentSupportImpl implements SegmentSupport {

    private static final Logger LOG = Loggers.getLogger(SegmentSupportImpl.class);

    private final Node node;
    /**
     * Pending handlers keyed by message uid, written by request threads and read by whichever
     * thread runs the message processor, which is why a concurrent map is used.
     */
    private final Map<String, ResultHandler> messageCorrelators = new ConcurrentHashMap<String, ResultHandler>();
    
    public SegmentSupportImpl(Node node) {
        this.node = node;
    }

    @Override
    public void addSegment(String segment, Callback cb) {
        addSegment(SegmentSummary.Factory.newInstance(segment), cb);
    }
    
    @Override
    public void addSegment(SegmentSummary segment, Callback cb) {
        String messageUid = StringUtils.makeRandomId(6);

        if (LOG.isLoggable(Level.FINE)) LOG.fine("SegmentSupport.addSegment: segment="+segment+"; messageUid="+messageUid);
        
        ResultHandler resultHolder = new CallbackResultHandler(messageUid, cb);
        // The handler is stored before sending so that an ack arriving immediately still finds it;
        // the entry stays until an AddSegmentAck with this uid is processed.
        messageCorrelators.put(messageUid, resultHolder);
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newAddSegmentMessage(segment, messageUid, node.getAddress()), NodeCommunications.ControlDestination.MANAGER);
    }
    
    @Override
    public Map<String, SegmentSummary> getSegments() {
        String messageUid = StringUtils.makeRandomId(6);

        if (LOG.isLoggable(Level.FINE)) LOG.fine("SegmentSupport.getSegments: messageUid="+messageUid);

        BlockingResultHandler resultHandler = new BlockingResultHandler();
        messageCorrelators.put(messageUid, resultHandler);
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newGetSegmentsMessage(messageUid, node.getAddress()), NodeCommunications.ControlDestination.MANAGER);

        try {
            // Waits at most 30*1000 = 30000 ms; the unchecked cast relies on the GetSegmentsAck
            // branch passing the instantiated map, and a timeout is rethrown unchecked through
            // ExceptionUtils.
            return (Map<String, SegmentSummary>) resultHandler.waitForResult(30*1000);
        } catch (TimeoutException e) {
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            // Removing in finally clears the entry on success, timeout or interrupt, so a late ack
            // finds no handler and is dropped.
            messageCorrelators.remove(messageUid);
        }
    }

    private static interface ResultHandler {
        void onResult(Object result);
    }
    
    private static class BlockingResultHandler implements ResultHandler {
        /**
         * The value is set before the latch is counted down, so a thread released from await
         * always sees it; a count of one means only the first result releases the waiter.
         */
        private final AtomicReference<Object> result = new AtomicReference<Object>();
        private final CountDownLatch signal = new CountDownLatch(1);

        @Override
        public void onResult(Object result) {
            this.result.set(result);
            this.signal.countDown();
        }

        /**
         * Timeout is in milliseconds; the returned value is whatever onResult stored, which can be
         * null if the payload instantiated to null.
         */
        public Object waitForResult(int timeout) throws TimeoutException {
            try {
                boolean ready = signal.await(timeout, TimeUnit.MILLISECONDS);
                if (!ready) {
                    throw new TimeoutException("Timeout after "+TimeUtils.makeTimeString(timeout)+" waiting for segment-support result");
                }
                return result.get();
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    private class CallbackResultHandler implements ResultHandler {
        private final String messageUid;
        private final Callback callback;

        public CallbackResultHandler(String messageUid, Callback callback) {
            this.messageUid = messageUid;
            this.callback = callback;
        }
        
        @Override
        public void onResult(Object result) {
            // The result argument is ignored because the add ack only signals success; removing
            // the entry afterwards means a repeated ack with the same uid finds nothing.
            callback.onSuccess();
            messageCorrelators.remove(messageUid);
        }
    }
    
    public class SegmentSupportMessageProcessor implements MessageProcessor.ControlMessageProcessor {

        /**
         * Only these two ack types are claimed; acceptsMessage rejects every other control
         * message.
         */
        private final List<String> ACCEPTED_MESSAGES_TYPE = Arrays.asList(
                "cloudsoft.dmn1.AddSegmentAck", 
                "cloudsoft.dmn1.GetSegmentsAck");
        
        @Override
        public boolean acceptsMessage(Message msg) {
            return ACCEPTED_MESSAGES_TYPE.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
        }
    
        @Override
        public void processMessage(Message msg) {
            String type = new Dmn1MessageFactory().getType(msg);
            try {
                if ("cloudsoft.dmn1.AddSegmentAck".equals(type)) {
                    String messageUid = msg.getHeader("message.uid");
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("SegmentSupport.addSegment response: messageUid="+messageUid);
            
                    // A null handler means the uid is unknown here, for example already handled,
                    // so the ack is ignored.
                    ResultHandler resultHandler = messageCorrelators.get(messageUid);
                    if (resultHandler != null) {
                        resultHandler.onResult(true);
                    }

                } else if ("cloudsoft.dmn1.GetSegmentsAck".equals(type)) {
                    String messageUid = msg.getHeader("message.uid");
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("SegmentSupport.getSegments response: messageUid="+messageUid);
                    // The payload is instantiated before the handler lookup, so an IOException or
                    // ClassNotFoundException here reaches node.error without notifying any
                    // handler, and the waiting getSegments call then times out after 30 seconds.
                    Map<String, SegmentSummary> segments = (Map<String, SegmentSummary>) node.getProperties().instantiate(msg.getPayload());
            
                    ResultHandler resultHandler = messageCorrelators.get(messageUid);
                    if (resultHandler != null) {
                        resultHandler.onResult(segments);
                    }

                } else {
                    // Reached only when processMessage gets a type that acceptsMessage would have
                    // refused.
                    node.error("Unexpected message type "+type+" received at segment-support@"+node.getAddress());
                }
            } catch (IOException e) {
                node.error(e);
            } catch (ClassNotFoundException e) {
                node.error(e);
            }
        }
    }
}
