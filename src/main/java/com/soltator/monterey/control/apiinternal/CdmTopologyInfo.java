package com.soltator.monterey.control.apiinternal;

/**
 * Marker for the topology information of a control plane; the network sub-interface declares the queries.
 */
public interface CdmTopologyInfo {
}
