/*
 * Persisted record of one network: its summary, the primary account and location it was created
 * in, its provider and environment ids, and a provider-specific custom memento. The memento id is
 * the network id taken from the summary. Whether the record is transient is decided by the custom
 * memento.
 */
package com.soltator.monterey.clouds.mementos;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;

/**
 * TODO what metadata to record?
 */
public class CloudNetworkMemento extends AbstractMemento {
	
	private GsonSerializer.TypedVal customMemento;
	
	private MontereyNetworkSummary networkSummary;
	
    private String primaryAccountId;
    
    private String primaryLocationId;
    
	private String providerId;
	
	private String envId;
	
	public CloudNetworkMemento(MontereyNetworkSummary networkSummary, CloudNetworkCustomMemento customMemento, CloudProviderAccountAndLocationId accLocIds, String providerId, String envId) {
	    super(networkSummary.getNetworkId().getId());
	    // The custom memento is wrapped with its canonical class name so it can be held
	    // generically and cast back in getCustomMemento. Anonymous and local classes have no
	    // canonical name, so the recorded name is null for them.
	    this.customMemento = new GsonSerializer.TypedVal(customMemento.getClass().getCanonicalName(), customMemento);
	    this.networkSummary = networkSummary;
	    this.primaryAccountId = accLocIds.getAccountId();
	    this.primaryLocationId = accLocIds.getLocationId();
	    this.providerId = providerId;
	    this.envId = envId;
	}
	
	private CloudNetworkMemento() {}
	
	public String getPrimaryAccountId() {
	    return primaryAccountId;
	}
	
	public String getPrimaryLocationId() {
	    return primaryLocationId;
	}
	
	public String getProviderId() {
	    return providerId;
	}
	
	public String getCloudEnvironmentId() {
	    return envId;
	}
	
	public MontereyNetworkSummary getNetworkSummary() {
	    return networkSummary;
	}

	public CloudNetworkCustomMemento getCustomMemento() {
	    return (CloudNetworkCustomMemento) customMemento.getVal();
	}
	
	@Override
    public boolean isTransient() {
	    return getCustomMemento().isTransient();
	}
}
