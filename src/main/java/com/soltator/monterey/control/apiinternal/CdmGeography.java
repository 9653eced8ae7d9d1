/*
 * Describes a geography that nodes can be placed in: its name (which is also its location path),
 * its code, time zone data and the regex that assigns resource locations to it. Geographies sort
 * by the implementation's compareTo; BasicGeography compares by name.
 */
package com.soltator.monterey.control.apiinternal;

import com.soltator.util.resource.Geography;

import java.util.TimeZone;

/**
 * A geography in which nodes can be located, such as "EU/UK".
 */
public interface CdmGeography extends Geography, Comparable<CdmGeography> {

    /** human-readable name, which is also the location path (e.g. "EU/UK") */
    @Override
    public String getName();

    /** short code, unique among the known geographies */
    public String getAbbr();

    /** offset from UTC, in hours */
    public double getTimeZoneOffset();

    /**
     * Country of the geography as an ISO code.
     */
    public String getIsoCountryCode();

    /**
     * Path of the icon shown for the geography.
     */
    public String getIconPath();

    /**
     * In BasicGeography, getTimeZoneOffset is derived from this zone's raw offset.
     */
    public TimeZone getTimeZone();

    /** regex matched against the names of resource locations that belong to this geography */
    public String getLocationRegex();
}
