/*
 * Adds the gateway's node address, running state and a way to send monitor messages to
 * ClientGatewayContext.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.node.api.NodeId;

public interface ClientGatewayContextInternal extends ClientGatewayContext {

    public NodeId getAddress();
    
    public boolean isRunning();

    public void emitMonitorMessage(Message msg);
}
