package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Address;
import com.soltator.util.annotation.NonNull;

/**
 * A node id which, upon querying from a properties context, will give a list of
 * addresses of that node.
 */
public interface VirtualNodeId extends NodeId {

    /**
     * @return a list of addresses corresponding to this node.
     */
    @NonNull
    public Address[] resolveFrom(PropertiesContext properties);

}
