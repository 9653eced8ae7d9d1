package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;

import java.util.Collection;
import java.util.Properties;

public interface CloudAccount {

    String getId();

    String getDisplayName();

    String getProviderId();

    Properties getCloudAccountProperties();

    /**
     * All the locations that are provided by this account, including "custom" locations.  
     */
    Collection<CloudProviderAccountAndLocationId> getProvidedLocations();

    /**
     * Returns the memento so it can be persisted. Changes to the memento are not permanent until 
     * the memento is reconfigured. 
     */
    CloudAccountMemento getCloudAccountMemento();
    
    /**
     * Counterpart of getCloudAccountMemento. Edits to a memento take effect only once it is passed
     * in here.
     */
    void reconfigure(CloudAccountMemento memento);
    
    /**
     * Similar to the memento, but only including information to display (rather than detail of 
     * specific clouds etc).
     */
    public CloudAccountDto getCloudAccountDto();

}
