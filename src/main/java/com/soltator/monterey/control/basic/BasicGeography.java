/*
 * Holds a geography's fixed data: name, code, location regex, country, icon, map position and time
 * zone. It derives a default icon path and location regex from the name and code when none are
 * given. Equality and hash use the code and name, while ordering uses the name alone.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.apiinternal.CdmGeography;

import java.io.Serializable;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * A geography as read from the geographies catalogue: a name (also its location path), an
 * abbreviation, the country, the map coordinates (normalised to 0..1) and the time zone.
 * Equality and hash use the abbreviation and the name.
 */
public class BasicGeography implements CdmGeography, Serializable {

    private static final long serialVersionUID = 3208795423019856640L;

    private final String name;
    private final String abbr;
    private final String locationRegex;
    private final String isoCountryCode;
    private final String iconPath;
    /**
     * The coordinates are stored as given; the constructor does not check the 0..1 range.
     */
    private final double normalisedXCoordinate;
    private final double normalisedYCoordinate;
    private final TimeZone timeZone;

    /**
     * @param locationRegex null to match the locations at or below "/"+name
     * @param iconPath null for "/icons/flags/"+abbr+".png"
     */
    public BasicGeography(String name, String abbr, String locationRegex, String isoCountryCode, String iconPath,
            double normalisedXCoordinate, double normalisedYCoordinate, TimeZone timeZone) {
        // Nothing is checked for null. equals, hashCode, compareTo and the default regex need the
        // name and code, and getTimeZoneOffset needs the time zone.
        this.name = name;
        this.abbr = abbr;
        this.locationRegex = locationRegex;
        this.isoCountryCode = isoCountryCode;
        this.iconPath = iconPath;
        this.normalisedXCoordinate = normalisedXCoordinate;
        this.normalisedYCoordinate = normalisedYCoordinate;
        this.timeZone = timeZone;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAbbr() {
        return abbr;
    }

    @Override
    public double getTimeZoneOffset() {
        // Converts the raw offset from milliseconds to hours, ignoring daylight saving. For
        // example, 19800000 ms gives 5.5.
        return timeZone.getRawOffset() / 3600000.0;
    }

    @Override
    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    @Override
    public String getIconPath() {
        // With no icon path given, code "UK" gives "/icons/flags/UK.png".
        return (iconPath != null) ? iconPath : "/icons/flags/" + abbr + ".png";
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public String getLocationRegex() {
        if (locationRegex != null) return locationRegex;
        // the location path of this geography, and anything below it
        String path = name.startsWith("/") ? name : "/" + name;
        // For example, name "EU/UK" gives the path "/EU/UK", quoted literally and followed by an
        // optional "/...". It matches "/EU/UK" and "/EU/UK/London" but not "/EU/UKX".
        return Pattern.quote(path) + "(/.*)?";
    }

    public double getNormalisedXCoordinate() {
        return normalisedXCoordinate;
    }

    public double getNormalisedYCoordinate() {
        return normalisedYCoordinate;
    }

    @Override
    public int compareTo(CdmGeography o) {
        // Compares by name only, so two geographies with the same name and different codes compare
        // as 0 while equals returns false.
        return name.compareTo(o.getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BasicGeography)) return false;
        BasicGeography o = (BasicGeography) obj;
        // Only another BasicGeography can be equal, even though other CdmGeography types have a
        // name and code as well.
        return abbr.equals(o.abbr) && name.equals(o.name);
    }

    @Override
    public int hashCode() {
        return 31 * abbr.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return "Geography[" + name + " (" + abbr + ")]";
    }
}
