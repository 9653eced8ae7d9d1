/*
 * Resolves geographies by full name or short code, and lists every geography it knows.
 */
package com.soltator.monterey.control.apiinternal;

import java.util.Collection;

/**
 * Looks geographies up by name or abbreviation.
 */
public interface GeographySupport {

    /**
     * Looks a geography up by its short code.
     */
    public CdmGeography getGeographyByAbbr(String abbr);

    /**
     * Looks a geography up by its full name, which is also its location path.
     */
    public CdmGeography getGeographyByName(String name);

    /**
     * Names are tried before abbreviations.
     */
    public CdmGeography getGeographyByNameOrAbbr(String nameOrAbbr);

    /**
     * Every geography the lookups can return.
     */
    public Collection<CdmGeography> getKnownGeographies();
}
