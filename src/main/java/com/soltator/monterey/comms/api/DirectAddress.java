/*
 * Marker subtype of Address for direct destinations; declares no methods.
 */
package com.soltator.monterey.comms.api;

public interface DirectAddress extends Address {
}
