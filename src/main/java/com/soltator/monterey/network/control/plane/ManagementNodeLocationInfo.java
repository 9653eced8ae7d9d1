/*
 * Resolves which cloud locations the management node knows about, combining the deployed
 * provisioner's locations with those reported by the network's nodes. The provisioner is injected
 * later and held in a volatile field, and each method reads it once into a local, so a call sees a
 * single provisioner throughout. Until injection, a single-location lookup yields null and the
 * listing holds only node locations. Lookup failures inside the provisioner are logged and turned
 * into null rather than thrown.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.util.Loggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The management node's knowledge of locations: those served by the provisioner of the deployed
 * cloud environment, plus those of the nodes in the network (which may include nodes that were not
 * created by the provisioner, such as external LPPs).
 */
class ManagementNodeLocationInfo {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeLocationInfo.class);

    /**
     * Null until injectProvisioner is called; volatile so readers on other threads see the
     * injection without locking.
     */
    private volatile ResourceProvisioner provisioner;

    ManagementNodeLocationInfo() {
    }

    /**
     * Set once a cloud environment is deployed. Until then no location can be resolved.
     */
    void injectProvisioner(ResourceProvisioner provisioner) {
        this.provisioner = provisioner;
    }

    /**
     * Resolves the location a node reported when coming online. With an account id, the location
     * of that account is preferred; otherwise (or if no location has that account) the
     * provisioner's location of that id is used.
     * 
     * @return null if the location is not known, or if no cloud environment is deployed
     */
    MontereyActiveLocation getActiveLocation(String locationId, String accountId) {
        // Read once so the null check and the later calls use the same provisioner even if another
        // thread injects a new one meanwhile.
        ResourceProvisioner current = provisioner;
        if (current == null || locationId == null) {
            return null;
        }
        try {
            if (accountId != null) {
                // The account and location ids are combined into one id and matched against the
                // provisioner's locations, so the same location id under two accounts resolves to
                // the right one.
                MontereyActiveLocation result = LocationUtils.findLocationById(current.getActiveLocations(), LocationUtils.toAccountAndLocationId(accountId, locationId));
                if (result != null) return result;
            }
            return current.getActiveLocation(locationId);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unable to resolve location "+locationId+" (account "+accountId+")", e);
            return null;
        }
    }

    /**
     * The provisioner's locations, followed by those of the given nodes that are not already
     * included (compared on account and location id). The placeholder location of nodes whose
     * location is unknown is left out.
     */
    Collection<MontereyActiveLocation> getActiveLocations(Collection<NodeSummary> nodes) {
        List<MontereyActiveLocation> result = new ArrayList<MontereyActiveLocation>();
        ResourceProvisioner current = provisioner;
        if (current != null) {
            // Duplicates are dropped even within the provisioner's own list, so each
            // account-and-location appears once and provisioner entries keep their order at the
            // front.
            for (MontereyActiveLocation location : current.getActiveLocations()) {
                if (!LocationUtils.containsLocation(result, location)) {
                    result.add(location);
                }
            }
        }
        for (NodeSummary node : nodes) {
            MontereyActiveLocation location = node.getMontereyActiveLocation();
            // The placeholder is compared by identity, so only that shared instance is skipped;
            // nodes with no location at all are skipped too.
            if (location == null || location == MontereyActiveLocationImpl.NULL_LOCATION) continue;
            if (!LocationUtils.containsLocation(result, location)) {
                result.add(location);
            }
        }
        // Callers get a read-only list, so they cannot alter the plumber's view of locations
        // through it.
        return Collections.unmodifiableList(result);
    }
}
