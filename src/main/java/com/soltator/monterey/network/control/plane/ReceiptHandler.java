/*
 * Matches delivery receipts back to the callbacks registered for them. requestReceiptForMessage
 * stamps a new id on the message and records it in the pending map. Whichever of
 * onDeliveryReceipt, onDeliveryReceiptError or onNodeDown later removes that entry calls its
 * callback. The pending map is the only shared state, and its monitor guards every access.
 * Callbacks run only after their entry has been removed and outside that monitor, and their
 * RuntimeExceptions are logged rather than passed to the caller.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.executors.Callback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the delivery receipts the management node has asked for. A message sent with a receipt
 * carries the header {@value #REQUEST_RECEIPT_ID_HEADER}; once the node has processed it, the node
 * replies with a DELIVERY_RECEIPT (or DELIVERY_RECEIPT_ERROR) whose
 * {@value #RESPONSE_RECEIPT_ID_HEADER} header names the same id.
 * <p>
 * Each pending receipt's callback is called at most once: on the receipt, on the receipt error, or
 * when its destination node goes down. A receipt for an id that is not pending (a duplicate, or
 * one for a node already declared down) is logged and ignored.
 */
public class ReceiptHandler {

    private static final Logger LOG = Loggers.getLogger(ReceiptHandler.class);

    public static final String REQUEST_RECEIPT_ID_HEADER = "requestReceiptId";
    public static final String RESPONSE_RECEIPT_ID_HEADER = "responseReceiptId";
    
    /**
     * Raised to the callbacks of receipts still pending when their destination goes down.
     */
    public static class NodeDownException extends Exception {
        private static final long serialVersionUID = 7019543218467711474L;
        
        public NodeDownException(String message) {
            super(message);
        }
    }
    
    private static class PendingReceipt {
        final String id;
        final String description;
        final Callback callback;
        final NodeId destination;
        final long requestTime = System.currentTimeMillis();
        
        PendingReceipt(String id, String description, Callback callback, NodeId destination) {
            this.id = id;
            this.description = description;
            this.callback = callback;
            this.destination = destination;
        }
        
        @Override public String toString() {
            return "receipt[id="+id+"; destination="+destination+"; description="+description+"]";
        }
    }
    
    /**
     * The random prefix keeps ids distinct across management nodes and restarts; the counter keeps
     * them distinct within this handler.
     */
    private final String idPrefix = StringUtils.makeRandomId(6)+"-";
    private final AtomicLong nextId = new AtomicLong(1);
    /**
     * Pending receipts by id, in request order, so onNodeDown fails them in the order they were
     * requested. An entry leaves the map only through remove or onNodeDown. Only the thread that
     * removed it calls its callback, which is what keeps each callback to at most one call.
     */
    private final Map<String, PendingReceipt> pending = new LinkedHashMap<String, PendingReceipt>();

    public ReceiptHandler() {
    }
    
    /**
     * Stamps the message with a new receipt id and records it as pending. Any receipt id the
     * message already carried (from an earlier send of the same message) is replaced.
     */
    public void requestReceiptForMessage(Message msg, String description, Callback callback, NodeId destination) {
        // getAndIncrement gives each call its own number even when calls run at once: successive
        // requests get the prefix followed by 1, then 2, and so on.
        String id = idPrefix + nextId.getAndIncrement();
        // Removing first leaves exactly one request id on the message: the newest, which is the
        // one recorded below.
        msg.getEnvelope().removeAll(REQUEST_RECEIPT_ID_HEADER);
        msg.addHeader(REQUEST_RECEIPT_ID_HEADER, id);
        // The id is recorded after the header is set. The message must be sent only after this
        // call returns, or a receipt that comes back quickly finds no pending id and is ignored.
        synchronized (pending) {
            // A null callback becomes Callback.NOOP, so the success and failure paths call it
            // without null checks.
            pending.put(id, new PendingReceipt(id, description, (callback != null ? callback : Callback.NOOP), destination));
        }
        if (LOG.isLoggable(Level.FINER)) LOG.finer("Requested receipt "+id+" from "+destination+" for "+description);
    }
    
    public void onDeliveryReceipt(String receiptId) {
        // Removing before calling is what makes a duplicate receipt, or one racing onNodeDown,
        // find nothing and be ignored.
        PendingReceipt receipt = remove(receiptId);
        if (receipt == null) {
            LOG.fine("Ignoring delivery-receipt for unknown id "+receiptId);
            return;
        }
        if (LOG.isLoggable(Level.FINER)) LOG.finer("Received "+receipt+" after "+(System.currentTimeMillis()-receipt.requestTime)+"ms");
        // The callback's RuntimeException is logged so the caller that delivered the receipt is
        // not interrupted.
        try {
            receipt.callback.onSuccess();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Error in callback for "+receipt, e);
        }
    }
    
    public void onDeliveryReceiptError(String receiptId, Throwable cause) {
        PendingReceipt receipt = remove(receiptId);
        if (receipt == null) {
            LOG.log(Level.INFO, "Ignoring delivery-receipt error for unknown id "+receiptId, cause);
            return;
        }
        LOG.log(Level.INFO, "Received error for "+receipt, cause);
        // A null cause is replaced by an exception naming the destination and description, so
        // onFailure always receives a non-null error.
        fail(receipt, (cause != null ? cause : new Exception("Delivery failed at "+receipt.destination+": "+receipt.description)));
    }
    
    /**
     * Fails every receipt still pending from the given node.
     */
    public void onNodeDown(NodeId node) {
        // Matches are collected under the lock and failed after it is released. A callback that
        // requests a new receipt therefore cannot change the map during the iteration, and other
        // threads do not wait on callbacks. Receipts with a null destination never match.
        List<PendingReceipt> failed = new ArrayList<PendingReceipt>();
        synchronized (pending) {
            for (Iterator<PendingReceipt> iter = pending.values().iterator(); iter.hasNext();) {
                PendingReceipt receipt = iter.next();
                if (node.equals(receipt.destination)) {
                    failed.add(receipt);
                    iter.remove();
                }
            }
        }
        for (PendingReceipt receipt : failed) {
            fail(receipt, new NodeDownException("Node "+node+" down before receipt of "+receipt.description));
        }
    }
    
    private PendingReceipt remove(String receiptId) {
        // A null id counts as unknown without taking the lock; ids are never null, so it could
        // match nothing anyway.
        if (receiptId == null) return null;
        synchronized (pending) {
            return pending.remove(receiptId);
        }
    }
    
    /**
     * Shared by the receipt-error and node-down paths; a RuntimeException from the callback is
     * logged and not rethrown.
     */
    private void fail(PendingReceipt receipt, Throwable cause) {
        try {
            receipt.callback.onFailure(cause);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Error in failure-callback for "+receipt, e);
        }
    }
}
