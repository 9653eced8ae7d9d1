/*
 * Static helpers for finding and comparing cloud locations. They scan collections of active
 * locations by id, by account plus id, by node or by constraint, filter nodes by location, and
 * derive icon paths, country codes and a rough distance score from a location's ISO-3166 codes. An
 * active location wraps a plain location plus metadata. Most overloads either unwrap to the plain
 * location or convert to an account-and-location id, then delegate to one shared comparison.
 * Single-result finders return null when nothing matches, and methods that collect results return
 * a new ArrayList in input order.
 */
package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeysExperimental;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TimeZone;

public class LocationUtils {

	/**
	 * Linear scan. desiredId must be non-null because equals is called on it, while a location
	 * whose own id is null simply does not match.
	 */
	public static MontereyActiveLocation findLocationById(Collection<MontereyActiveLocation> list, String desiredId) {
		for (MontereyActiveLocation contender : list) {
			if (desiredId.equals(contender.getLocation().getId())) {
				return contender;
			}
		}
		return null;
	}

    /**
     * A null account id or null location id in the key acts as a wildcard for that field, so a key
     * with both null returns the first location. For example, key (null, "eu-west") matches the
     * first location with that id under any account. The account is read from the location's
     * ACCOUNT_NAME metadata.
     */
    public static MontereyActiveLocation findLocationById(Collection<MontereyActiveLocation> list, CloudProviderAccountAndLocationId accountAndLocationId) {
        for (MontereyActiveLocation contender : list) {
        	if (accountAndLocationId.getAccountId() != null && !accountAndLocationId.getAccountId().equals(LocationUtils.getAccountId(contender))) {
        		// skip
        	} else if (accountAndLocationId.getLocationId() != null && !accountAndLocationId.getLocationId().equals(contender.getLocation().getId())) {
        		// skip
        	} else {
        		return contender;
        	}
        }
        return null;
    }

	/**
	 * Returns the first location whose plain location equals the node record's location, using the
	 * same test as containsNode.
	 */
	public static MontereyActiveLocation findLocationOfNode(Collection<MontereyActiveLocation> list, NodeRecord nodeRecord) {
		for (MontereyActiveLocation contender : list) {
			if (containsNode(contender, nodeRecord)) {
				return contender;
			}
		}
		
		return null;
	}
    
    /**
     * @return the offset from UTC in fractional hours
     */
    public static double getTimeZoneOffsetHours(MontereyActiveLocation loc) {
        return getTimeZoneOffsetHours(loc.getLocation());
    }

    /**
     * Uses the zone's offset at the current instant, so daylight saving is included. For example,
     * an offset of 19,800,000 ms divided by 3,600,000 gives 5.5. A location with no time zone
     * reports 0, the same as UTC.
     */
    public static double getTimeZoneOffsetHours(MontereyLocation loc) {
        TimeZone timezone = loc.getTimeZone();
        
        return (timezone != null) ? (timezone.getOffset(System.currentTimeMillis())/(60*60*1000d)) : 0;
    }
    
    /**
     * Returns the first location that meets the given constraint.
     * If no suitable location can be found, returns null.
     */
    public static MontereyActiveLocation findFirstLocationMatchingConstraint(Collection<MontereyActiveLocation> collection, LocationConstraint constraint) {
        for (MontereyActiveLocation contender : collection) {
            if (constraint.accepts(contender.getLocation())) {
                return contender;
            }
        }
        return null;
    }
    
    /**
     * Returns the locations that meet the given constraint.
     */
    public static Collection<MontereyActiveLocation> findLocationsMatchingConstraint(Collection<MontereyActiveLocation> collection, LocationConstraint constraint) {
        // Unlike the single-result search, this never returns null; no matches gives an empty
        // list.
        Collection<MontereyActiveLocation> result = new ArrayList<MontereyActiveLocation>();
        for (MontereyActiveLocation contender : collection) {
            if (constraint.accepts(contender.getLocation())) {
                result.add(contender);
            }
        }
        return result;
    }
    
    /**
     * A plain location carries no account, so the account id is null. Contrast the active-location
     * overload below, which reads the account from metadata.
     */
    public static CloudProviderAccountAndLocationId toAccountAndLocationId(MontereyLocation location) {
    	return new CloudProviderAccountAndLocationIdImpl(null, location.getId());
    }

    public static CloudProviderAccountAndLocationId toAccountAndLocationId(String locationId) {
    	return new CloudProviderAccountAndLocationIdImpl(null, locationId);
    }

    public static CloudProviderAccountAndLocationId toAccountAndLocationId(String accountId, String locationId) {
    	return new CloudProviderAccountAndLocationIdImpl(accountId, locationId);
    }
    
    public static CloudProviderAccountAndLocationId toAccountAndLocationId(MontereyActiveLocation location) {
    	String accountId = getAccountId(location);
    	String locationId = location.getLocation().getId();
    	return new CloudProviderAccountAndLocationIdImpl(accountId, locationId);
    }

    /**
     * The value under ACCOUNT_NAME is cast to String, so a metadata entry of any other type fails
     * with ClassCastException.
     */
    private static String getAccountId(MontereyActiveLocation location) {
    	return (String) location.getMetaData().get("ACCOUNT_NAME");
    }
    
	public static boolean containsNode(MontereyActiveLocation location, NodeRecord node) {
    	return containsNode(location.getLocation(), node);
    }

	/**
	 * Compares whole location objects with equals, not just their ids.
	 */
	public static boolean containsNode(MontereyLocation location, NodeRecord node) {
    	return matchesLocation(location, node.getMontereyLocation());
    }

	/** 
	 * Compares solely on (cloudAccountId, locationId).
	 */
    public static boolean containsNode(CloudProviderAccountAndLocationId location, NodeSummary node) {
    	return location.equals(node.getMontereyLocationAndAccountId());
    }
    
    /** 
	 * Compares solely on (cloudAccountId, locationId).
	 */
    public static boolean containsLocation(Collection<CloudProviderAccountAndLocationId> superLocations, CloudProviderAccountAndLocationId subLocation) {
    	for (CloudProviderAccountAndLocationId superLocation : superLocations) {
    		if (containsLocation(superLocation, subLocation)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /** 
	 * Compares solely on (cloudAccountId, locationId).
	 */
    public static boolean containsLocation(Collection<MontereyActiveLocation> superLocations, MontereyActiveLocation subLocation) {
    	for (MontereyActiveLocation superLocation : superLocations) {
    		if (containsLocation(superLocation, subLocation)) {
    			return true;
    		}
    	}
    	return false;
    }
    
	/** 
	 * Compares solely on (cloudAccountId, locationId).
	 */
    public static boolean containsLocation(MontereyActiveLocation superLocation, MontereyActiveLocation subLocation) {
    	return containsLocation(toAccountAndLocationId(superLocation), toAccountAndLocationId(subLocation));
    }

	/** 
	 * Compares solely on (cloudAccountId, locationId).
	 */
    public static boolean containsLocation(MontereyLocation superLocation, MontereyActiveLocation subLocation) {
    	// The plain location is converted with a null account, while the active location keeps its
    	// metadata account; the outcome is whatever the id's equals gives for that pair.
    	return containsLocation(toAccountAndLocationId(superLocation), toAccountAndLocationId(subLocation));
    }

	/** 
	 * Compares solely on locationId.
	 */
    public static boolean containsLocation(MontereyLocation superLocation, String subLocationId) {
    	// No account is involved here. superLocation's id must be non-null because equals is
    	// called on it.
    	return (superLocation.getId().equals(subLocationId));
    }
    
	/** 
	 * Compares solely on (cloudAccountId, locationId).
	 */
    public static boolean containsLocation(MontereyActiveLocation superLocation, MontereyLocation subLocation) {
    	return containsLocation(toAccountAndLocationId(superLocation), toAccountAndLocationId(subLocation));
    }

	/** 
	 * Compares solely on (cloudAccountId, locationId).
	 */
    public static boolean containsLocation(MontereyLocation superLocation, MontereyLocation subLocation) {
    	return containsLocation(toAccountAndLocationId(superLocation), toAccountAndLocationId(subLocation));
    }
    
	/** 
	 * Compares solely on (cloudAccountId, locationId).
	 */
    public static boolean containsLocation(CloudProviderAccountAndLocationId superLocation, CloudProviderAccountAndLocationId subLocation) {
    	return superLocation.equals(subLocation);
    }
    
    public static boolean matchesLocation(MontereyLocation loc1, MontereyLocation loc2) {
    	return loc1.equals(loc2);
    }
    
    public static boolean matchesLocation(MontereyActiveLocation loc1, MontereyActiveLocation loc2) {
    	return loc1.equals(loc2);
    }
	
	public static Collection<NodeId> filterNodesByLocation(CloudProviderAccountAndLocationId location, Collection<NodeSummary> candidates) {
		Collection<NodeId> result = new ArrayList<NodeId>();
		for (NodeSummary candidate : candidates) {
			if (containsNode(location, candidate)) {
				result.add(candidate.getNodeId());
			}
		}
		return result;
	}
    
	/**
	 * The break stops at the first matching location, so a node matching several locations is
	 * added only once. The result keeps candidate order.
	 */
	public static Collection<NodeId> filterNodesByLocations(Set<CloudProviderAccountAndLocationId> locations, Collection<NodeSummary> candidates) {
		Collection<NodeId> result = new ArrayList<NodeId>();
		for (NodeSummary candidate : candidates) {
			for (CloudProviderAccountAndLocationId location : locations) {
				if (containsNode(location, candidate)) {
					result.add(candidate.getNodeId());
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Keeps the NodeRecord objects themselves rather than their ids, matched by whole-location
	 * equality.
	 */
	public static Collection<NodeRecord> filterNodeRecordsByLocation(MontereyActiveLocation location, Collection<NodeRecord> candidates) {
		Collection<NodeRecord> result = new ArrayList<NodeRecord>();
		for (NodeRecord candidate : candidates) {
			if (containsNode(location, candidate)) {
				result.add(candidate);
			}
		}
		return result;
	}
	
    /**
     * @return A path to the location's resource, suitable for use with Class.getResource
     */
    public static String getLocationIconPath(MontereyActiveLocation location) {
    	return getLocationIconPath(location.getLocation());
    }

    /**
     * @return A path to the location's resource, suitable for use with Class.getResource
     */
    public static String getLocationIconPath(MontereyLocation location) {
        // An explicit icon path takes precedence. Otherwise the path comes from the country code,
        // e.g. "GB-ENG" gives "/icons/flags/gb.png"; with neither the result is null.
        String result = location.get(MontereyLocationKeysExperimental.MONTEREY_ICON_PATH);
        String isoCountryCode = getIsoCountryCode(location);
        return (result != null || isoCountryCode == null) ? result : "/icons/flags/" + isoCountryCode.toLowerCase() + ".png";
    }

    /**
     * Takes element 0 of the code set, so with several codes the choice follows the set's
     * iteration order. It keeps the part before the first hyphen; for example, "GB-ENG" gives
     * "GB".
     */
    public static String getIsoCountryCode(MontereyLocation location) {
        Set<String> iso3166Codes = location.getIso3166Codes();
        
        if (iso3166Codes.isEmpty()) {
            return null;
        } else {
            String iso3166Code = CollectionsUtils.getAt(iso3166Codes, 0);
            String[] parts = iso3166Code.split("-");
            // split drops trailing empty strings, so a code made only of hyphens yields an empty
            // array and the whole code is returned instead.
            return (parts.length >= 1) ? parts[0] : iso3166Code;
        }
    }

    /**
     * @return A comma-separated string to display the ISO-3166 codes
     */
    public static String getDisplayableIsoCountryCodes(MontereyLocation location) {
        // A separator goes before every code except the first. For example, codes GB and GB-ENG
        // give "GB, GB-ENG", and a location with no codes gives an empty string.
        StringBuilder result = new StringBuilder();
        for (String code : location.getIso3166Codes()) {
        	if (result.length() != 0) {
        		result.append(", ");
        	}
        	result.append(code);
        }
        return result.toString();
    }

    /**
     * Finds the best location match for the given ISO-3166 code.
     * 
     * It is better to match multiple segments of an ISO-3166 code. For example, "GB-ENG" will
     * be a better match than "US-VA" when searching for an ISO-3166 code "GB-ENG-LDN".
     */
    public static MontereyActiveLocation findBestLocationByIso3166Code(Collection<MontereyActiveLocation> activeLocations, String iso3166Code) {
        MontereyActiveLocation bestLocation = null;
        // Starts at 0, and only a strictly larger prefix replaces the best. A location sharing no
        // segment is therefore never chosen, and ties keep the first location found.
        int bestCommonPrefixLength = 0;
        
        for (MontereyActiveLocation location : activeLocations) {
            for (String contender : location.getLocation().getIso3166Codes()) {
                // An exact match ends the search at once, even if an earlier location had a
                // partial match.
                if (iso3166Code.equals(contender)) {
                    return location;
                } else {
                    // For example, when searching "GB-ENG-LDN", "US-VA" scores 0, "GB" scores 1
                    // and "GB-ENG" scores 2.
                    int commonPrefixLength = iso3166CommonPrefixLength(iso3166Code, contender);
                    if (commonPrefixLength > bestCommonPrefixLength) {
                        bestLocation = location;
                        bestCommonPrefixLength = commonPrefixLength;
                    }
                }
            }
        }
        return bestLocation;
    }

    /**
     * Returns an estimate of the distance between two locations.
     * 
     * Other equivalent synonyms: latency, delay, cost.
     */
    public static int distanceToLocation(MontereyActiveLocation left, MontereyActiveLocation right) {
    	return distanceToLocation(left.getLocation(), right.getLocation());
    }

    /**
     * Returns an estimate of the distance between two locations.
     * 
     * Other equivalent synonyms: latency, delay, cost.
     */
    private static int distanceToLocation(MontereyLocation left, MontereyLocation right) {
    	// The score is 0 for the same id. Otherwise it is 100 for a differing or unknown provider,
    	// plus 10 minus the longest shared ISO-3166 prefix over all code pairs. For example, same
    	// provider with GB-ENG vs GB-SCT gives 0 + (10 - 1) = 9, and different providers with no
    	// shared country give 100 + 10 = 110.
    	int result = 0;
    	int PROVIDER_WEIGHTING = 100;
    	int MAX_SCORE_FOR_COMMON_ISO_3166 = 10;
    	
        // Two different locations with the same provider and identical two-segment codes still
        // score 8, so only the same id reaches 0.
        if (left.getId().equals(right.getId())) {
        	return 0;
        }
        
        // A null provider on the left always counts as different, even if the right is also null.
        if (left.getProvider() == null || !left.getProvider().equals(right.getProvider())) {
            result += PROVIDER_WEIGHTING;
        }
        
        int maxCommonIso3166 = 0;
        for (String rightIso3166Code : right.getIso3166Codes()) {
			for (String leftIso3166Code : left.getIso3166Codes()) {
				maxCommonIso3166 = Math.max(maxCommonIso3166, LocationUtils.iso3166CommonPrefixLength(leftIso3166Code, rightIso3166Code));
			}
        }
        result += MAX_SCORE_FOR_COMMON_ISO_3166 - maxCommonIso3166;
        
        return result;
    }

    /**
     * Counts leading positions where the hyphen-separated segments are equal, and stops at the
     * first mismatch. Example: "GB-ENG-LDN" vs "GB-ENG" gives 2.
     */
    public static int iso3166CommonPrefixLength(String left, String right) {
		String[] leftParts = left.split("-");
		String[] rightParts = right.split("-");
		int common = 0;
		// Comparison is case-sensitive and bounded by the shorter code; codes with no shared first
		// segment give 0.
		for (int i = 0; i < leftParts.length && i < rightParts.length; i++) {
		    if (leftParts[i].equals(rightParts[i])) {
		        common++;
		    } else {
		        break;
		    }
		}
		return common;
	}


}
