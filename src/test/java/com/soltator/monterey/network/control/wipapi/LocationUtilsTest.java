/*
 * Checks that a location's icon path is built from its country code, so "GB-ENG" gives the "gb"
 * flag, and that a location without a code gives null.
 */
package com.soltator.monterey.network.control.wipapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.soltator.monterey.location.impl.MontereyLocationBuilder;

public class LocationUtilsTest {

    @Test
    public void iconPathComesFromTheCountryCodeAndIsNullWithoutOne() {
        assertEquals("/icons/flags/gb.png", LocationUtils.getLocationIconPath(new MontereyLocationBuilder("a").withIso3166Codes("GB-ENG").build()));
        assertNull(LocationUtils.getLocationIconPath(new MontereyLocationBuilder("b").build()));
    }
}
