package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper on top of NodeCommunications to make it easier to make calls against
 * nodes and to check for success/failure acknowledgements.
 */
public class SimpleNodeComms {

    private static final Logger LOG = Loggers.getLogger(SimpleNodeComms.class);

    private final NodeCommunications comms;
    private final ReceiptHandler receiptHandler;
    
    public SimpleNodeComms(NodeCommunications comms, ReceiptHandler receiptHandler) {
        this.comms = comms;
        this.receiptHandler = receiptHandler;
    }
    
    /**
     * Fire-and-forget. No receipt is requested or tracked.
     */
    public void sendMessage(Message msg, NodeId destination) {
        comms.sendMessage(msg, destination);
    }
    
    /**
     * TODO Should have helper methods for simple request/receipt (e.g. for M to ack rewiring, for RM to ack rebalancing) -
     * that do not expect content of the Message; just success/failure ack.
     */
    public void sendMessageWithReceipt(Message msg, NodeId destination, String description, final Callback callback) {
        // Registered before sending, so the receipt handler already expects the receipt whenever
        // it comes back.
        receiptHandler.requestReceiptForMessage(msg, description, callback, destination);
        comms.sendMessage(msg, destination);
    }

    public void sendMessageExpectingResponse(Message msg, NodeId destination, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
        comms.sendMessageExpectingResponse(msg, destination, responseFilter, callback);
    }
    
    public void sendMessageExpectingReceiptAndResponse(Message msg, NodeId destination, String description, 
            Filter<Message> responseFilter, final CallbackWithResult<Message> callback) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Requesting message-response: destination="+destination+"; correlator="+responseFilter+"; description="+description);
        }
        
        // a failed receipt fails the response callback; a successful receipt is ignored
        Callback receiptCallback = new Callback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        };

        // Same ordering as sendMessageWithReceipt. Only the response callback reports success. A
        // receipt failure and a response may both reach the same callback.
        receiptHandler.requestReceiptForMessage(msg, description, receiptCallback, destination);
        comms.sendMessageExpectingResponse(msg, destination, responseFilter, callback);
    }
}
