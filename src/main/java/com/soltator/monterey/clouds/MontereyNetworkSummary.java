package com.soltator.monterey.clouds;

import com.soltator.util.web.client.CredentialsConfig;

import java.net.URL;

/**
 * Identity and access details of a network. The deprecated members contact the network on each
 * call; CloudNetworkImpl keeps its own cached status instead.
 */
public interface MontereyNetworkSummary {

    public NetworkId getNetworkId();
    
    public URL getManagementUrl();
    
    public CredentialsConfig getWebApiAdminCredentials();
    
    /** May be the empty-string if no application deployed */
    public String getApplicationName();
    
    @Deprecated public void refresh();
    
    /** Starts with the display text of one of the constants in {@link MontereyNetworkSummaryImpl.STATUS} */
    @Deprecated public String status();
    
    @Deprecated public boolean ping();
}
