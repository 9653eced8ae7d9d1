/*
 * Serializable wrapper around a set of provisioning Properties. The constructor rejects null so
 * that hashCode and equals can use the properties directly, and two wrappers are equal when their
 * properties hold the same entries. The Properties object is kept as passed, not copied.
 */
package com.soltator.monterey.clouds.dto;

import java.io.Serializable;
import java.util.Properties;

public class ProvisioningConfigDto implements Serializable {

    private static final long serialVersionUID = -6574599789943562631L;

    private Properties props;

    @SuppressWarnings("unused")
    private ProvisioningConfigDto() {
    }

    public ProvisioningConfigDto(Properties props) {
        if (props == null) throw new NullPointerException("properties must not be null");
        this.props = props;
    }

    public Properties getProperties() {
        return props;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + props.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ProvisioningConfigDto) && props.equals(((ProvisioningConfigDto)obj).getProperties());
    }
}
