package com.soltator.monterey.provisioning.api;

import com.soltator.monterey.location.api.MontereyLocation;

/**
 * Provides hooks for complex provisioners (e.g. to upload software to the node
 * etc).
 */
public interface NodeProvisioningListener {
    /**
     * Called with the created host and its location so software can be uploaded or run.
     */
    void postCreateHost(Host host, MontereyLocation loc);
}
