package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.Message;
import com.soltator.util.annotation.StagingApi;

/**
 * Callbacks for messages received over a connection.
 */
@StagingApi
public interface MessageHandler {
    
    /**
     * The given message was received.
     */
    public void onMessage(Message message);
    
    /**
     * The connection has gone down.
     */
    public void onDown();
}
