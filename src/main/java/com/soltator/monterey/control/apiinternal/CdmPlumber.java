package com.soltator.monterey.control.apiinternal;

/**
 * Marker for the plumber of a control plane; the network sub-interface declares the operations.
 */
public interface CdmPlumber {
}
