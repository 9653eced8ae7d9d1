/*
 * Reads a location's spare capacity from its "SPARE_CAPACITY" metadata entry and converts it to an
 * int, counting a missing or non-numeric value as unlimited.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationTreeAdapter;

import java.util.Map;

public class LocationCapacityHelper {

	/**
	 * For example, "12" gives 12, while null or "lots" gives Integer.MAX_VALUE.
	 */
	public static final int parseCapacityString(String capacityString) {
		if (capacityString != null) {
			try {
				return Integer.parseInt(capacityString);
			} catch (NumberFormatException nfe) {
				// unparseable capacity is treated as unlimited
				return Integer.MAX_VALUE;
			}
		}
		return Integer.MAX_VALUE;
	}

	public static final String getSpareCapacityString(MontereyActiveLocationTreeAdapter locationTree, MontereyActiveLocation location) {
		Map<String, Object> metadata = location.getMetaData();
		// Returns null when the location has no metadata or no such entry.
		Object spareCapacity = (metadata == null) ? null : metadata.get("SPARE_CAPACITY");
		// The cast expects a String value; a value of any other type throws ClassCastException.
		return (String) spareCapacity;
	}
	
	public static final int getSpareCapacityAtLocation(MontereyActiveLocationTreeAdapter locationTree, MontereyActiveLocation location) {
		String spareCapacityString = getSpareCapacityString(locationTree, location);
		return parseCapacityString(spareCapacityString);
	}

}
