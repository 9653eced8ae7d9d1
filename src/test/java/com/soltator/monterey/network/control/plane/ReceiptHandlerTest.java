/*
 * Checks that the receipt handler completes each receipt callback exactly once. A callback is
 * completed by the first receipt or error for its id, or by its destination going down, which
 * fails only that node's pending receipts.
 */
package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.NodeId;

import org.junit.Test;

public class ReceiptHandlerTest {

    private final ReceiptHandler handler = new ReceiptHandler();
    private final NodeId a = PlumberTestSupport.nodeId(40301);
    private final NodeId b = PlumberTestSupport.nodeId(40302);

    /**
     * Requests a receipt for a fresh describe message and returns the id the handler put in its
     * header, which tests feed back as if the destination had acknowledged.
     */
    private String request(NodeId destination, PlumberTestSupport.RecordingCallback callback) {
        Message msg = Dmn1MessageFactory.INSTANCE.newDescribeMesage();
        handler.requestReceiptForMessage(msg, "test", callback, destination);
        return msg.getHeader(ReceiptHandler.REQUEST_RECEIPT_ID_HEADER);
    }

    @Test
    public void testReceiptCompletesItsCallbackOnceOnly() {
        PlumberTestSupport.RecordingCallback callback = new PlumberTestSupport.RecordingCallback();
        String id = request(a, callback);
        handler.onDeliveryReceipt(id);
        // The late error must not reach a callback that has already succeeded.
        handler.onDeliveryReceiptError(id, new Exception("late"));
        assertTrue(callback.succeeded);
        assertNull(callback.failure);
    }

    @Test
    public void testNodeDownFailsOnlyThatNodesPendingReceipts() {
        PlumberTestSupport.RecordingCallback toA = new PlumberTestSupport.RecordingCallback();
        PlumberTestSupport.RecordingCallback toB = new PlumberTestSupport.RecordingCallback();
        request(a, toA);
        String idB = request(b, toB);
        
        handler.onNodeDown(a);
        assertTrue(toA.failure instanceof ReceiptHandler.NodeDownException);
        // b's callback is still pending, neither succeeded nor failed, until its own receipt
        // arrives.
        assertFalse(toB.succeeded || toB.failure != null);
        handler.onDeliveryReceipt(idB);
        assertTrue(toB.succeeded);
    }
}
