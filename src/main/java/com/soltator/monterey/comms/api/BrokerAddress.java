/*
 * Marker subtype of Address for broker destinations; declares no methods.
 */
package com.soltator.monterey.comms.api;

public interface BrokerAddress extends Address {
}
