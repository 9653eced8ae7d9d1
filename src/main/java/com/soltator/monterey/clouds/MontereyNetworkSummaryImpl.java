/*
 * Serializable value holding a network's id, management URL and admin credentials, equal and
 * hashed by network id only. status pings the management API on every call and returns a STATUS
 * display text plus a timestamp; ping tests that text for the UP prefix. refresh reads the
 * deployed application descriptor to update appName, which getApplicationName returns and which
 * starts as "".
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.UrlUnreachableException;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;

public class MontereyNetworkSummaryImpl implements MontereyNetworkSummary, Serializable {
    
    private static final long serialVersionUID = 7840524117436138540L;
    
    /**
     * Display texts are the prefixes of status strings, checked with startsWith; a new text
     * beginning with "up" would also pass the UP check.
     */
    public enum STATUS {
        UP("up"),
        DOWN("down"),
        NO_CREDENTIALS("<no credentials>"),
        INVALID_CREDENTIALS("invalid credentials"),
        SERVER_ERROR("server error");
        private final String displayText;
        private STATUS(String displayText) {
            this.displayText = displayText;
        }
        public String displayText() {
            return displayText;
        }
    }
    
    private NetworkId networkId;
    private URL managementUrl;
    private CredentialsConfig credentials;

    private String appName = "";
    
    public MontereyNetworkSummaryImpl(NetworkId networkId, URL managementUrl, CredentialsConfig credentials) {
        // All three values are required; the message lists them all so the caller can see which
        // was null.
        if (networkId==null || managementUrl==null || credentials==null) {
            throw new NullPointerException("Must not be null: networkId="+networkId+"; managementUrl="+managementUrl+"; credentials="+credentials);
        }
        this.networkId = networkId;
        this.managementUrl = managementUrl;
        this.credentials = credentials;
    }
    
    /** for Serialization */
    private MontereyNetworkSummaryImpl() {
    }

    @Override
    public NetworkId getNetworkId() {
        return networkId;
    }

    @Override
    public URL getManagementUrl() {
        return managementUrl;
    }

    @Override
    public CredentialsConfig getWebApiAdminCredentials() {
        return credentials;
    }
    
    @Override
    public String toString() {
        // The management URL followed by the network id in parentheses.
        return managementUrl+"("+networkId+")";
    }
    
    @Override
    public boolean equals(Object obj) {
        // Only the network id is compared, so two summaries with the same id but different URLs or
        // credentials are equal, consistent with hashCode.
        return obj instanceof MontereyNetworkSummaryImpl && networkId.equals(((MontereyNetworkSummaryImpl)obj).networkId);
    }
    
    @Override
    public int hashCode() {
        return networkId.hashCode();
    }

    @Override
    public String getApplicationName() {
        return appName;
    }

    @Override
    public boolean ping() {
        // Each call makes a fresh request through status.
        return status().startsWith(STATUS.UP.displayText());
    }

    @Override
    public String status() {
        // The timestamp is taken before the request, so it marks when the check started.
        String timeStamp = " (at "+DateFormat.getDateTimeInstance().format(System.currentTimeMillis())+")";
        
        if (credentials == null) {
            return STATUS.NO_CREDENTIALS.displayText() + timeStamp;
        }
        
        try {
            // A false ping and an unreachable URL both report "down".
            return (new PingWebProxy(managementUrl.toString(), credentials).ping() ? STATUS.UP.displayText() : STATUS.DOWN.displayText()) + timeStamp;
        } catch (UrlUnreachableException e) {
            return STATUS.DOWN.displayText() + timeStamp;
        } catch (InvalidCredentialsException e) {
            return STATUS.INVALID_CREDENTIALS.displayText() + timeStamp;
        } catch (HttpServerException e) {
            return STATUS.SERVER_ERROR.displayText() + timeStamp;
        }
    }
    /** FIXME Duplicate code from {@link CloudNetworkImpl} */
    @Override
    public void refresh() {
    	// appName changes only after a successful request; on a caught failure the previous name
    	// is kept rather than reset.
    	try{
    		ClassLoadingContext classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    		GsonSerializer gsonSerializer = new GsonSerializer(classLoadingContext);
	    	DeploymentWebProxy deploymentWebProxy = new DeploymentWebProxy(managementUrl.toString(), gsonSerializer.getGson(), credentials);
	    	MontereyDeploymentDescriptor deploymentDescriptor = deploymentWebProxy.getApplicationDeploymentDescriptor();
	    	if(deploymentDescriptor!=null){
	    		this.appName = deploymentDescriptor.getName();
	    	} else {
	    		// No descriptor means no application, which the interface reports as the empty
	    		// string.
	    		this.appName = "";
	    	}
    	} catch (UrlUnreachableException e) {
    		//Obtaining name failed, but that's OK.
        } catch (InvalidCredentialsException e) {
        	//Obtaining name failed, but that's OK.
        } catch (HttpServerException e) {
        	//Obtaining name failed, but that's OK.
        }
    }
}
