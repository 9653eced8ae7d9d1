/*
 * Runtime exception for a message that could not be sent, keeping its encoded bytes and intended
 * destination so a handler can see what failed and where it was going. Neither constructor checks
 * its arguments, so both fields may be null.
 */
package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Address;

public class UndeliverableMessageException extends RuntimeException {

    private static final long serialVersionUID = -6424024370528728353L;
    
    private byte[] deliveryMessageBytes;
    private Address destination;
    
    public UndeliverableMessageException(Throwable t, byte[] messageBytes, Address destination) {
        // The cause must be non-null, since its message is read here and becomes this exception's
        // message.
        super(t.getMessage(), t);
        this.deliveryMessageBytes = messageBytes;
        this.destination = destination;
    }

    public UndeliverableMessageException(String logMessage, byte[] msg, Address destination) {
        super(logMessage);
        this.deliveryMessageBytes = msg;
        this.destination = destination;
    }

    public byte[] getDeliveryMessageBytes() {
        return deliveryMessageBytes;
    }
    
    public Address getDestination() {
        return destination;
    }
    
}
