/*
 * Persisted state of a cloud account: provider properties, provider id and an optional custom
 * locations URL, on top of the id and display name that AbstractMemento keeps.
 */
package com.soltator.monterey.clouds.mementos;

import java.util.Properties;

public class CloudAccountMemento extends AbstractMemento {    
    
    private Properties props = new Properties();

    private String providerId;
    
    private String customLocationsUrl;
    
    public CloudAccountMemento(String id) {
        super(id);
    }
    
    private CloudAccountMemento() {}
    
    public void reconfigure(CloudAccountMemento account) {
        // Only the properties and display name are taken over, and providerId and
        // customLocationsUrl keep their current values. The properties object is shared with the
        // other memento rather than copied.
        this.props = account.props;
        this.setDisplayName(account.getDisplayName());
    }
    
    public void setProviderProperties(Properties props) {
        this.props = props;
    }
    
    public Properties getProviderProperties() {
        return props;
    }
    
    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }
    
    public String getProviderId() {
        return providerId;
    }

    public String getCustomLocationsUrl() {
        return customLocationsUrl;
    }
    
    public void setCustomLocationsUrl(String val) {
        this.customLocationsUrl = val;
    }
    
    public static String getVersion() {
        return "1.0.0";
    }
}
