package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmGeography;
import com.soltator.monterey.control.apiinternal.GeographySupport;
import com.soltator.monterey.control.basic.BasicGeography;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.resource.ResourceLocation;
import com.soltator.util.resource.basic.BasicLocationTree;
import com.soltator.util.resource.basic.BasicResourceLocation;
import com.soltator.util.text.ConfigParser;
import com.soltator.util.text.WildcardGlobHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catalogue of available geographies, which can be used for the physical location of a node, service etc.
 * <p>
 * The catalogue is loaded from class-path resource at conf/default-geographies.conf.
 */
@Deprecated
public class GeographyCatalogue {

    private static final Logger LOG = Loggers.getLogger(GeographyCatalogue.class);
    
    private static final String NAME_ARG = "name";
    private static final String LOCATION_REGEX_ARG = "locations";
    private static final String ABBR_ARG = "abbr";
    private static final String ISO_COUNTRY_CODE_ARG = "isoCountryCode";
    private static final String NORMALISED_COORDINATES_ARG = "normalisedCoordinates";
    private static final String NORMALISED_X_COORDINATE_ARG = "normalisedXCoordinate";
    private static final String NORMALISED_Y_COORDINATE_ARG = "normalisedYCoordinate";
    private static final String TIMEZONE_ID = "timezone";
    
    /**
     * GeographySupport that looks geographies up in the singleton GeographyCatalogue.
     */
    public static class SimpleGeographySupport implements GeographySupport {

        @Override
        public CdmGeography getGeographyByAbbr(String abbr) {
            return GeographyCatalogue.getInstance().getGeographyByAbbr(abbr);
        }

        @Override
        public CdmGeography getGeographyByName(String name) {
            return GeographyCatalogue.getInstance().getGeographyByName(name);
        }

        @Override
        public CdmGeography getGeographyByNameOrAbbr(String nameOrAbbr) {
            return GeographyCatalogue.getInstance().getGeographyByNameOrAbbr(nameOrAbbr);
        }

        @Override
        public Collection<CdmGeography> getKnownGeographies() {
            throw new UnsupportedOperationException();
        }
        
    }

    /**
     * These maps must be initialised before the static block below runs, since static initialisers
     * run in textual order. Re-adding an existing abbr or name replaces the entry but keeps its
     * original position.
     */
    private static final Map<String, CdmGeography> BY_ABBR = new LinkedHashMap<String, CdmGeography>();
    private static final Map<String, CdmGeography> BY_NAME = new LinkedHashMap<String, CdmGeography>();
    private static final GeographyCatalogue INSTANCE = new GeographyCatalogue();

    // Following is to load the default geographies, as soon as the class is loaded
    static {
        if (INSTANCE.getAllGeographies().isEmpty()) {
            String resourceName = "conf/default-geographies.conf";
            try {
                ClassLoader cl = GeographyCatalogue.class.getClassLoader();
                InputStream confStream = cl.getResourceAsStream(resourceName);
                if (confStream == null) {
                    LOG.warning("Failed to find default geographies resource "+resourceName);
                } else {
                    Reader reader = new InputStreamReader(confStream);
                    INSTANCE.load(reader);
                }
            } catch (RuntimeInterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to load default geographies from resource "+resourceName, ExceptionUtils.unwrapThrowable(e));
            }
        }

        // The count is taken before NullGeography is added, so it counts only configured entries.
        // NullGeography is added even when loading failed.
        int count = INSTANCE.getAllGeographies().size();
        LOG.info(""+count+(count == 1 ? " geography loaded" : " geographies loaded"));
        INSTANCE.addGeography(NodeRecord.NullGeography.INSTANCE);
    }

    /**
     * A missing file is rethrown unchecked. A failure to close is only logged, so it never hides a
     * load error.
     */
    public void load(File file) {
        LOG.info("Parsing geographies file: "+file);
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            load(reader);
        } catch (FileNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Failed to close geographies file "+file, e);
            }
        }
    }

    public void load(Reader reader) {
        try {
            BufferedReader buff = new BufferedReader(reader);
            String line;
            while ((line = buff.readLine()) != null) {
                // A line is a comment only if '#' is in the first column. An indented "#" line is
                // handed to the parser. Any bad line stops the rest of the input.
                if (line.trim().length()>0 && !line.startsWith("#")) {
                    addGeography(fromString(line));
                }
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    public Collection<CdmGeography> getAllGeographies() {
        // Returns a snapshot in insertion order, so later additions don't affect a caller
        // iterating it.
        return CollectionsUtils.unmodifiableCopy(BY_ABBR.values());
    }

    private void addGeography(CdmGeography geo) {
        LOG.info("Adding Geography:"+geo.getName());
        BY_ABBR.put(geo.getAbbr(), geo);
        BY_NAME.put(geo.getName(), geo);
    }

    public void addAll(Collection<CdmGeography> allGeographies) {
        for (CdmGeography geo : allGeographies) {
            addGeography(geo);
        }
    }
    
    public static GeographyCatalogue getInstance() {
        return INSTANCE;
    }

    private GeographyCatalogue() {
    }

    /**
     * Never returns null; an unknown key yields NullGeography.INSTANCE.
     */
    public CdmGeography getGeographyByName(String name) {
        CdmGeography result = BY_NAME.get(name);
        return (result != null) ? result : NodeRecord.NullGeography.INSTANCE;
    }

    public CdmGeography getGeographyByAbbr(String abbr) {
        CdmGeography result = BY_ABBR.get(abbr);
        return (result != null) ? result : NodeRecord.NullGeography.INSTANCE;
    }

    /**
     * Names are checked before abbreviations. A string that is one geography's name and another's
     * abbreviation resolves to the name match.
     */
    public CdmGeography getGeographyByNameOrAbbr(String nameOrAbbr) {
        if (BY_NAME.containsKey(nameOrAbbr)) return BY_NAME.get(nameOrAbbr);
        if (BY_ABBR.containsKey(nameOrAbbr)) return BY_ABBR.get(nameOrAbbr); 
        return NodeRecord.NullGeography.INSTANCE;
    }
    
    /**
     * Get a list of geographies with names that match the given glob
     * @param globPattern The glob to check geographies against
     * @return list of all geographies with names that match the glob
     */
    public Collection<CdmGeography> getNameMatches(String globPattern) {
        return getMatches(globPattern, true, false);
    }
    
    
    /**
     * Get a list of geographies with abbreviations that match the given glob
     * @param globPattern The glob to check geographies against
     * @return list of all geographies with abbreviations that match the glob
     */
    public Collection<CdmGeography> getAbbrMatches(String globPattern) {
        return getMatches(globPattern, false, true);
    }
    
    /**
     * Get a list of geographies with names or abbreviations that match the given glob
     * @param globPattern The glob to check geographies against
     * @return list of all geographies with names or abbreviations that match the glob
     */
    public Collection<CdmGeography> getNameOrAbbrMatches(String globPattern) {
        return getMatches(globPattern, true, true);
    }
    
    /**
     * Get a list of geogaphies that match the given glob
     * @param geographyGlob The glob to check geography against
     * @param includeNameMatches if matching names should be included
     * @param includeAbbrMatches if matching abbreviations should be included
     * @return list of all geographies that match the glob 
     */
    private Collection<CdmGeography> getMatches(String geographyGlob, 
                                                boolean includeNameMatches,
                                                boolean includeAbbrMatches) {
        // A set, so the order is unspecified and a geography matching by both name and
        // abbreviation appears once.
        Set<CdmGeography> geographies = new HashSet<CdmGeography>();
        try {
            for (CdmGeography geo : BY_NAME.values()) {
                if (includeNameMatches && WildcardGlobHelper.isGlobMatched(geographyGlob, geo.getName())) {
                    geographies.add(geo);
                } else if (includeAbbrMatches && WildcardGlobHelper.isGlobMatched(geographyGlob, geo.getAbbr())) {
                    geographies.add(geo);
                }
            }
        } catch (WildcardGlobHelper.InvalidPatternException e) {
            // The original pattern exception is not attached as the cause.
            throw new IllegalArgumentException("Invalid geography glob: "+geographyGlob);
        }
        return geographies;
    }

    /**
     * Matches up geographies loaded from this catalogue with locations in the given location-tree,
     * by name (location names start with '/'). So a geography with name 'EU/UK' will
     * match the location /EU/UK in the location-tree.
     */
    public void applyTo(BasicLocationTree locationTree) {
        for (CdmGeography geo : BY_NAME.values()) {
            String name = geo.getName();
            // For example, "EU/UK" becomes "/EU/UK". Every location with that exact name is
            // assigned, not just the first.
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            
            for (ResourceLocation location : locationTree.getAllLocations()) {
                if (name.equals(location.getName())) {
                    locationTree.setGeographyOf(location, geo);
                }
            }
        }
    }
    
    /**
     * Entries are tried in abbreviation insertion order, and the first regex that matches the
     * whole location name wins. File order therefore decides between overlapping regexes.
     */
    public CdmGeography getGeographyOfLocation(ResourceLocation location) {
        // TODO change class CdmGeography use a rule by which to match resource locations
        for (CdmGeography contender : BY_ABBR.values()) {
            if (location.getName().matches(contender.getLocationRegex())) return contender;
        }
        return NodeRecord.NullGeography.INSTANCE;
    }

    public ResourceLocation getLocationOfGeography(CdmGeography geog) {
        // NullGeography maps to the root location; any other geography maps to "/" followed by its
        // name.
        if (NodeRecord.NullGeography.INSTANCE.equals(geog)) {
            return BasicResourceLocation.ROOT;
        } else {
            return new BasicResourceLocation("/"+geog.getName());
        }
    }

    private CdmGeography fromString(String line) {
        // -1 marks a coordinate as not given. Any coordinate still negative after parsing is
        // rejected below, so both coordinates must end up >= 0.
        double normalisedXCoordinate = -1;
        double normalisedYCoordinate = -1;

        // Required keys are name, abbr, isoCountryCode and timezone, plus non-negative coordinates
        // from either form. locations is optional and may stay null.
        Map<String, String> parts = ConfigParser.parseMap(line);
        if (parts.isEmpty()) {
            throw new IllegalStateException("Invalid empty geography configuration: " + line);
        }

        String name = parts.get(NAME_ARG);
        if (name == null) {
            throw new IllegalStateException("Invalid name in geography configuration: " + line);
        }

        String abbr = parts.get(ABBR_ARG);
        if (abbr == null) {
            throw new IllegalStateException("Invalid abbr in geography configuration: " + line);
        }

        String locationRegex = parts.get(LOCATION_REGEX_ARG);

        // TODO Could set the default to something like "UNKNOWN"
        String isoCountryCode = parts.get(ISO_COUNTRY_CODE_ARG);
        if (isoCountryCode == null) {
            throw new IllegalStateException("Invalid isoCountryCode in geography configuration: " + line);
        }

        if (parts.get(NORMALISED_COORDINATES_ARG) != null) {
            try {
                double[] normalisedCoordinates = parseCoordinates(parts.get(NORMALISED_COORDINATES_ARG));
                normalisedXCoordinate = normalisedCoordinates[0];
                normalisedYCoordinate = normalisedCoordinates[1];
            } catch (Exception e) {
                // parseCoordinates reports bad input as IllegalArgumentException; it is rethrown
                // here with the whole line for context.
                throw new IllegalStateException("Invalid normalisedCoordinates in geography configuration: " + line);
            }
        }
        // The separate X and Y keys are read after normalisedCoordinates, so they override its
        // values. For example, normalisedCoordinates=[0.2,0.3] with normalisedYCoordinate=0.9
        // gives X=0.2, Y=0.9.
        if (parts.get(NORMALISED_X_COORDINATE_ARG) != null) {
            try {
                normalisedXCoordinate = Double.parseDouble(parts.get(NORMALISED_X_COORDINATE_ARG));
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Invalid normalisedXCoordinate in geography configuration: " + line);
            }
        }

        if (parts.get(NORMALISED_Y_COORDINATE_ARG) != null) {
            try {
                normalisedYCoordinate = Double.parseDouble(parts.get(NORMALISED_Y_COORDINATE_ARG));
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Invalid normalisedYCoordinate in geography configuration: " + line);
            }
        }

        if (parts.get(TIMEZONE_ID) == null) {
            throw new IllegalStateException(TIMEZONE_ID + " property not found in geography configuration: "
                    + line);
        }
        String timeZone = parts.get(TIMEZONE_ID);
        // The ID must appear exactly in TimeZone.getAvailableIDs(). TimeZone.getTimeZone would
        // otherwise quietly fall back to GMT for an unknown ID, so a typo would go unnoticed.
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone)) {
            throw new IllegalStateException("Invalid "+TIMEZONE_ID+" in geography configuration: " + line
                    + "; see http://en.wikipedia.org/wiki/List_of_tz_database_time_zones for a list of valid TimeZoneIDs");
        }

        if (normalisedXCoordinate < 0 || normalisedYCoordinate < 0) {
            throw new IllegalStateException(
                    "Invalid or missing normalised coordinates in geography configuration: " + line);
        }

        return new BasicGeography(name, abbr, locationRegex, isoCountryCode, null, 
                normalisedXCoordinate, normalisedYCoordinate, TimeZone.getTimeZone(timeZone));
    }

    /**
     * Parses a string like [123.5,456.1] into two double coordinate values.
     * 
     * @throws IllegalArgumentException
     *             If the input string is invalid
     * 
     * @return An array in the form [X,Y] where X and Y are doubles
     */
    private static double[] parseCoordinates(String s) {
        try {
            // Only digits and dots are accepted, so a sign or an exponent fails. "[0.25, 0.75]"
            // gives {0.25, 0.75}. The result of matches() is ignored: on no match, group() throws
            // IllegalStateException, and that is caught below as an invalid string.
            Pattern pattern = Pattern.compile("\\[\\s*([0-9.]+)\\s*,\\s*([0-9.]+)\\s*]");
            Matcher matcher = pattern.matcher(s);
            matcher.matches();
            double x = Double.parseDouble(matcher.group(1));
            double y = Double.parseDouble(matcher.group(2));
            return new double[] { x, y };
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid coordinates string: " + s);
        }
    }

}
