package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * Opaque reference to the sender of a request, used to address the response.
 */
public interface SenderReference extends Serializable {
}
