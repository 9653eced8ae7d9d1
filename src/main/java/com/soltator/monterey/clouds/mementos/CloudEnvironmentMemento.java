/*
 * Persisted state of a cloud environment: the account/location pairs selected for it, the web API
 * users, and flags for whether it is transient and whether it may be deleted. reconfigure
 * overwrites all of these from another memento and leaves this memento's id alone.
 */
package com.soltator.monterey.clouds.mementos;

import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.util.collections.CollectionsUtils;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CloudEnvironmentMemento extends AbstractMemento {
	
	/**
	 * LinkedHashSet drops duplicate pairs and keeps the order in which they were first added.
	 */
	private Set<CloudProviderAccountAndLocationId> selectedLocations = new LinkedHashSet<CloudProviderAccountAndLocationId>();

	/**
	 * These defaults give every new environment an admin user with role admin, which
	 * checkWebUsersConfValid requires, and a guest with role client. Each gets a random UUID
	 * password.
	 */
	private List<UserCredentialsConfig> webCredentials = Arrays.asList(
            new UserCredentialsConfig("admin", UUID.randomUUID().toString(), "admin"),
            new UserCredentialsConfig("guest", UUID.randomUUID().toString(), "client"));

    /**
     * Only reconfigure can change this flag; nothing in this class sets it directly.
     */
    private boolean isTransient = false;
    private boolean isDeletable = true;
    
	private CloudEnvironmentMemento() {}
	
	public CloudEnvironmentMemento(String id) {
	    super(id);
	}
	
	@Override
	public boolean isTransient() {
	    return isTransient;
	}
	
	public void setSelectedLocations(Collection<CloudProviderAccountAndLocationId> val) {
	    this.selectedLocations = new LinkedHashSet<CloudProviderAccountAndLocationId>(val);
	}
	
	public void addSelectedLocation(CloudProviderAccountAndLocationId val) {
	    selectedLocations.add(val);
	}
	
	public void addSelectedLocations(Collection<CloudProviderAccountAndLocationId> vals) {
	    selectedLocations.addAll(vals);
	}

	public Set<CloudProviderAccountAndLocationId> getSelectedLocations() {
	    return CollectionsUtils.unmodifiableCopy(selectedLocations);
	}
	
    public void setDeletable(boolean isDeletable) {
        this.isDeletable = isDeletable;
    }
    
    public boolean isDeletable() {
        return isDeletable;
    }
    
    public void setWebCredentials(Collection<UserCredentialsConfig> webCredentials) {
        // Stores an immutable copy, so later changes to the caller's collection do not reach this
        // memento.
        this.webCredentials = ImmutableList.copyOf(webCredentials);
    }
    
    public List<UserCredentialsConfig> getWebCredentials() {
        return webCredentials;
    }
    
    public void reconfigure(CloudEnvironmentMemento memento) {
        this.setDisplayName(memento.getDisplayName());
        this.isDeletable = memento.isDeletable;
        this.isTransient = memento.isTransient;
        // The list and the set are taken by reference, so the two mementos share them, and a later
        // addSelectedLocation on either one changes both.
        this.webCredentials = memento.webCredentials;
        this.selectedLocations = memento.selectedLocations;
    }
    
    public static String getVersion() {
        return "1.0.0";
    }
}
