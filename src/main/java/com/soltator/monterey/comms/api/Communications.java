package com.soltator.monterey.comms.api;

import com.soltator.monterey.comms.basic.MessageWriter;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;

/**
 * A gateway to communications with a specific context, for a transient lifespan. 
 */
public interface Communications extends MessageWriter {
    /**
     * Totals of messages received and sent, as returned by getMessageCounts and peekMessageCounts.
     */
    public static interface MessageCounts {
        public int getReceivedMessageCount();
        public int getSentMessageCount();
    }
    
    /**
     * Lets a caller place a message on the incoming queue without it being sent by any peer.
     */
    public static interface InjectableCommunications extends Communications {
    	/** message will be stuck at the head of the queue, as if the message was actually received by the comms; 
    	 * for testing this will not raise any unqueued-message notifications linked to this comms instance*/
    	void injectMessage(Message message);
    }

    /** the address of this communications instance */
    @Nullable("if this communications instance is not addressable")
    public Address getAddress();

    /** method blocks until next message for this address is available; never returns null */ 
    @NonNull
    public Message nextMessage();

    /** Adds a listener to be notified when unqueued messages are available. 
     * Notifiers will not be notified if messages become available but are already queued. 
     * Only one unqueued-message consumer is allowed for a given communications instance. */ 
    public void addUnqueuedMessageConsumer(Filter<Message> messageFilter, Consumer<Message> messageHandler); 
    
	/** Payload of Message may be null, and may be serialized/deserialised. 
	 * Headers are maintained. If the remoteInstanceId is set, fails fast with CommsException if it is not valid.
	 * @throws CommsException */ 
    @Override
    public void sendMessage(@NonNull Message message, @NonNull Address to);

	/**
	 * Sends the message which the recipient must respond to directly! If the remoteInstanceId is set, fails fast with 
	 * CommsException if it is not valid.
	 * 
	 * @param message
	 * @param remoteAddress
	 * @param messageFilter
	 *            used to filter response addressed to be a direct response to this message
	 * @param messageCallback
	 *            used to call back when response is returned
	 * @throws CommsException
	 */
	public void sendMessageExpectingResponse(
			Message message, 
			Address remoteAddress, 
			Filter<Message> messageFilter,
			CallbackWithResult<Message> messageCallback);

	@Override
    public void dispose();

    public MessageCounts getMessageCounts();

    public MessageCounts peekMessageCounts();

    /**
     * Number of received messages currently waiting in the incoming queue.
     */
    public int getIncomingQueueLength();
}
