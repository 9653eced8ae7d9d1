/*
 * Sends a message to a given address, accepting neither a null message nor a null destination;
 * dispose releases it.
 */
package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Message;
import com.soltator.util.annotation.NonNull;

public interface MessageWriter {

    void sendMessage(@NonNull Message message, @NonNull Address destination);

    void dispose();

}
