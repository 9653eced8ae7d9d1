/*
 * Loads the built-in location catalogue through a new MontereyLocationRegistry and checks every
 * default simulator id, one location's time zone and coordinates, and that a non-instantiable
 * template is not returned. It then writes a locations file in the DSL, parses it and registers
 * the result. The checks show that a child takes provider, provisioner and account metadata from
 * its parent while keeping its own display name and coordinates.
 */
package com.soltator.monterey.location.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeys;
import com.soltator.monterey.location.dsl.MontereyLocationsDsl;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MontereyLocationRegistryTest {

    @Rule
    public TemporaryFolder tempDir = new TemporaryFolder();

    @Test
    public void defaultCatalogueAndALocationsFileLoad() throws Exception {
        MontereyLocationRegistry registry = new MontereyLocationRegistry();
        // The default ids come as a comma-separated list.
        for (String id : CloudsoftSystemProperties.DEFAULT_SIMULATOR_LOCATIONIDS.split(",")) {
            assertEquals("simulator", registry.getLocation(id).getMontereyProviderId());
        }
        MontereyLocation london = registry.getLocation("simulator.london");
        assertEquals("Europe/London", london.getTimeZone().getID());
        // Latitude is a double, so it is compared with a tolerance of 1e-9.
        assertEquals(51.507, london.get(MontereyLocationKeys.GEOSPATIAL_COORDINATES).getLatitudeNorth(), 1e-9);
        // simulator exists in the catalogue only as a template, so getLocation gives null for it.
        assertNull("template is not instantiable", registry.getLocation("simulator"));

        File file = tempDir.newFile("locations.conf");
        Writer writer = new FileWriter(file);
        // lab is marked instantiable = false and serves as a parent; lab.paris inherits from it
        // and sets no abbr.
        writer.write("# my lab\n"
                + "lab {\n  instantiable = false\n  provider = lab\n  provisionerId = simulator\n  metadata.cloudsoft.customAccountId = acct1\n}\n"
                + "lab.paris {\n  inherits = lab\n  displayName = \"Paris\"\n  timezone = Europe/Paris\n  normalisedCoordinates = 0.507, 0.229\n}\n");
        writer.close();
        // Parses from a file URL; registerLocations takes the values of the map that parse
        // returns.
        registry.registerLocations(MontereyLocationsDsl.parse(file.toURI().toURL()).values());

        MontereyLocation paris = registry.getLocation("lab.paris");
        assertNotNull(paris);
        assertEquals("Paris", paris.getDisplayName());
        assertEquals("no abbr given, here or in the parent: the id names its nodes", "lab.paris", paris.getAbbr());
        assertEquals("lab", paris.getProvider());
        // Only the direct parent is listed.
        assertEquals(Arrays.asList("lab"), new ArrayList<String>(paris.getInherits()));
        // Index 1 is the second of the two normalised coordinates given in the file.
        assertEquals(0.229, paris.getMontereyNormalisedCoordinates()[1], 1e-9);
        // paris's provider is lab, yet it is found under simulator, the provisionerId it inherits
        // from lab.
        assertTrue(registry.getLocationsByProviderId("simulator").containsAll(Arrays.asList(london, paris)));
        // The customAccountId metadata set on lab reaches lab.paris, and lab itself does not
        // appear in the result.
        assertEquals(Collections.singletonList(paris), registry.getCustomLocationsBy("acct1"));
    }
}
