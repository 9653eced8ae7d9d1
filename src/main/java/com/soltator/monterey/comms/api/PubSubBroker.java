/*
 * A publish/subscribe broker exposing its address and a shutdown that may throw.
 */
package com.soltator.monterey.comms.api;

public interface PubSubBroker {
	Address getAddress();

	void shutdown() throws Exception;
}
