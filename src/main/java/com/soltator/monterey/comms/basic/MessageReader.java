/*
 * Source of incoming messages tied to an address, released through dispose.
 */
package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Message;

public interface MessageReader {

    Message nextMessage();

    Address getAddress();

    void dispose();
}
