/*
 * Supplies a slave node's properties context, passing the create flag through.
 */
package com.soltator.monterey.control.provisioning;

import com.soltator.monterey.node.api.PropertiesContext;

public interface ProvisioningContext {
    public PropertiesContext getPropertiesForSlaveNode(boolean create);
}
