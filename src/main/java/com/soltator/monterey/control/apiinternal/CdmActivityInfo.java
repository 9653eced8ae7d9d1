package com.soltator.monterey.control.apiinternal;

/**
 * Marker for the activity information of a control plane; the network sub-interface declares the queries.
 */
public interface CdmActivityInfo {
}
