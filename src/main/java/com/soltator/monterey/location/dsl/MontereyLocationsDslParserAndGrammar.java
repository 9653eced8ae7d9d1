/*
 * Parses the locations DSL line by line into locations, keyed by id in input order. parseAll
 * tracks whether it is inside a block and collects the block's entries with their line numbers. On
 * the closing '}' it hands them to buildLocation, whose result is stored before the next block is
 * read, which is why inherits can name only blocks closed earlier. errorLine, read by error,
 * points at the line being blamed: the current line while reading, an entry's line while building,
 * and the opening line of an unclosed block.
 */
package com.soltator.monterey.location.dsl;

import com.soltator.monterey.location.api.GeospatialCoordinates;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.PostalAddress;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.impl.MontereyLocationImpl;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.jsonable.TypedKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads the locations DSL: one block per location, each line of the block one
 * <code>key = value</code> entry.
 * <pre>
 * # a comment: a line whose first non-blank character is '#'; blank lines are ignored
 * simulator {
 *     instantiable = false
 *     provider = simulator
 *     provisionerId = simulator
 * }
 * simulator.london {
 *     inherits = simulator
 *     displayName = London (simulator)
 *     timezone = Europe/London
 *     coordinates = 51.507, -0.128
 * }
 * </pre>
 * A block opens with the location id and '{' on one line (the id has no blanks and none of
 * <code>{ } = #</code>) and closes with '}' alone on a line. A value is the rest of the line after
 * the first '=', trimmed; wrap it in double quotes to keep blanks at its ends. Lists are
 * comma-separated. Keys:
 * <ul>
 * <li>displayName, abbr, provider, providerLocationId: text
 * <li>provisionerId: id of the provisioner (ResourceProvisionerFactory component.name) that
 *     creates nodes there, e.g. simulator
 * <li>timezone: a time-zone id known to java.util.TimeZone, e.g. Europe/London
 * <li>iso3166Codes: list of ISO 3166 codes, e.g. GB, GB-LND
 * <li>coordinates: latitude, longitude in decimal degrees, north and east positive
 * <li>normalisedCoordinates: x, y on the world map, each from 0 to 1
 * <li>postalAddress.lines (a list), postalAddress.city, .postalCode, .state, .province, .county,
 *     .country, .countryEnglish
 * <li>metadata.&lt;dotted.path&gt;: any other text value in the location's metadata, e.g.
 *     metadata.cloudsoft.customAccountId
 * <li>inherits: list of ids of locations defined earlier in the same input; values this block
 *     leaves unset are taken from them, earlier parents first
 * <li>instantiable: true or false (default true); a location that is not instantiable only serves
 *     as a parent, and MontereyLocationsDsl leaves it out of its result
 * </ul>
 * Any error (unknown key, repeated key or id, bad number or time zone, unknown parent, a line that
 * is none of the above, an unclosed block) rejects the whole input with an
 * IllegalArgumentException naming the line.
 */
public class MontereyLocationsDslParserAndGrammar {

    private static final String POSTAL_ADDRESS_PREFIX = "postalAddress.";
    private static final String METADATA_PREFIX = "metadata.";

    /** Locations in the order defined, instantiable or not. */
    private final Map<String, MontereyLocation> result = new LinkedHashMap<String, MontereyLocation>();

    /** The line being read, and the line that an error names. */
    private int lineNum;
    /**
     * lineNum counts every physical line from 1, blank and comment lines included.
     */
    private int errorLine;

    private MontereyLocationsDslParserAndGrammar() {
    }

    /**
     * @return a new mutable map, in the order of the input, of location id to location; it
     *         includes the locations that are not instantiable
     * @throws IllegalArgumentException if the input does not follow the grammar
     */
    public static Map<String, MontereyLocation> parse(Reader r) {
        try {
            // A fresh instance per call, so no locations or line count carry over between parses.
            return new MontereyLocationsDslParserAndGrammar().parseAll(new BufferedReader(r));
        } catch (IOException e) {
            // Read failures become unchecked; grammar errors are already IllegalArgumentException.
            throw ExceptionUtils.throwRuntime("Failed to read locations", e);
        }
    }

    private Map<String, MontereyLocation> parseAll(BufferedReader reader) throws IOException {
        // blockId is null outside a block; the other three hold the open block's state and are
        // reset on each opening line.
        String blockId = null;
        int blockLine = 0;
        Map<String, String> entries = null;
        Map<String, Integer> entryLines = null;

        String line;
        while ((line = reader.readLine()) != null) {
            lineNum++;
            // Reset on every line, since buildLocation moves errorLine to the line of the entry it
            // is checking.
            errorLine = lineNum;
            String trimmed = line.trim();
            if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                continue;
            }
            if (blockId == null) {
                // Outside a block only an opening line is allowed, so a stray '}' or 'key = value'
                // fails here.
                if (!trimmed.endsWith("{")) {
                    throw error("expected '<location-id> {' but found: "+trimmed);
                }
                blockId = trimmed.substring(0, trimmed.length()-1).trim();
                // E.g. "simulator london {" gives the id "simulator london", rejected for its
                // blank, and "{" alone gives an empty id.
                if (blockId.length() == 0 || !blockId.matches("[^\\s{}=#]+")) {
                    throw error("invalid location id '"+blockId+"'");
                }
                // Only closed blocks are in result, and the open block cannot clash with itself.
                if (result.containsKey(blockId)) {
                    throw error("location '"+blockId+"' is already defined");
                }
                blockLine = lineNum;
                entries = new LinkedHashMap<String, String>();
                entryLines = new LinkedHashMap<String, Integer>();
            } else if (trimmed.equals("}")) {
                // The location is built at once, so a later block can inherit from it, and an
                // error in it stops parsing here.
                result.put(blockId, buildLocation(blockId, entries, entryLines));
                blockId = null;
            } else {
                int eq = trimmed.indexOf('=');
                // An eq of -1 means there is no '=', and an eq of 0 means an empty key, as in "=
                // x"; both fail.
                if (eq <= 0) {
                    throw error("expected 'key = value' in location '"+blockId+"' but found: "+trimmed);
                }
                // Splitting at the first '=' lets values hold '=': "metadata.a = x=y" gives the
                // key "metadata.a" and the value "x=y".
                String key = trimmed.substring(0, eq).trim();
                if (entries.containsKey(key)) {
                    throw error("key '"+key+"' repeated in location '"+blockId+"'");
                }
                // Unquoting runs after trimming, so "\"  a \"" keeps "  a ", while an unquoted
                // value loses its outer blanks.
                entries.put(key, unquote(trimmed.substring(eq+1).trim()));
                entryLines.put(key, lineNum);
            }
        }
        if (blockId != null) {
            // Names the block's opening line, not the end of input.
            errorLine = blockLine;
            throw error("location '"+blockId+"' is not closed with '}'");
        }
        return result;
    }

    private MontereyLocation buildLocation(String id, Map<String, String> entries, Map<String, Integer> entryLines) {
        MontereyLocationBuilder builder = new MontereyLocationBuilder(id);
        boolean instantiable = true;

        // Parents first, so that the block's own values are put over what they bring.
        if (entries.containsKey("inherits")) {
            // Errors about parents name the inherits line.
            errorLine = entryLines.get("inherits");
            // Parents are applied in list order and must be blocks closed earlier,
            // non-instantiable ones included; an empty list applies none.
            for (String parentId : toList(entries.get("inherits"))) {
                MontereyLocation parent = result.get(parentId);
                if (parent == null) {
                    throw error("location '"+id+"' inherits from unknown location '"+parentId+"'");
                }
                builder.inherits(parent);
            }
        }

        // Created only when a postalAddress.* key appears, so a block without one sets no postal
        // address on the builder.
        PostalAddress.PostalAddressBuilder postalAddress = null;
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            // Each entry's own line is used for errors below; entries keep input order, so the
            // first bad key in the block is the one reported.
            errorLine = entryLines.get(key);

            if (key.equals("inherits")) {
                // done above
            } else if (key.equals("instantiable")) {
                // Boolean.parseBoolean ignores case and treats any other text as false, so "TRUE"
                // and "yes" are rejected here instead.
                if (!val.equals("true") && !val.equals("false")) {
                    throw error("instantiable must be true or false, not '"+val+"'");
                }
                instantiable = Boolean.parseBoolean(val);
            } else if (key.equals("displayName")) {
                builder.withDisplayName(val);
            } else if (key.equals("abbr")) {
                builder.withAbbr(val);
            } else if (key.equals("provider")) {
                builder.withProvider(val);
            } else if (key.equals("providerLocationId")) {
                builder.withProviderLocationId(val);
            } else if (key.equals("provisionerId")) {
                builder.withMontereyProvisionerId(val);
            } else if (key.equals("timezone")) {
                // TimeZone.getTimeZone falls back to GMT for an unknown id, so the id is checked
                // against the known list first.
                if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(val)) {
                    throw error("unknown timezone '"+val+"'");
                }
                builder.withTimeZone(val);
            } else if (key.equals("iso3166Codes")) {
                List<String> codes = toList(val);
                builder.withIso3166Codes(codes.toArray(new String[codes.size()]));
            } else if (key.equals("coordinates")) {
                // Latitude goes in with NORTH and longitude with EAST: "51.507, -0.128" gives
                // 51.507 and -0.128 as they stand.
                double[] latLong = toPair(key, val);
                builder.withCoordinates(new GeospatialCoordinates.CoordinatesBuilder()
                        .withLatitude(latLong[0], GeospatialCoordinates.LatitudeDirection.NORTH)
                        .withLongitude(latLong[1], GeospatialCoordinates.LongitudeDirection.EAST)
                        .build());
            } else if (key.equals("normalisedCoordinates")) {
                double[] xy = toPair(key, val);
                builder.withMontereyNormalisedCoordinates(xy[0], xy[1]);
            } else if (key.startsWith(POSTAL_ADDRESS_PREFIX)) {
                if (postalAddress == null) postalAddress = new PostalAddress.PostalAddressBuilder();
                setPostalAddressField(postalAddress, key.substring(POSTAL_ADDRESS_PREFIX.length()), val);
            } else if (key.startsWith(METADATA_PREFIX)) {
                String[] path;
                try {
                    // TypedKey.split turns the text after "metadata." into the path for
                    // withMetadata; its IllegalArgumentException is reported with this line's
                    // number instead.
                    path = TypedKey.split(key.substring(METADATA_PREFIX.length()));
                } catch (IllegalArgumentException e) {
                    throw error("invalid metadata key '"+key+"'");
                }
                builder.withMetadata(path, val);
            } else {
                // Any key not matched above, a misspelt one included, rejects the whole input.
                throw error("unknown key '"+key+"' in location '"+id+"'");
            }
        }
        if (postalAddress != null) {
            builder.withPostalAddress(postalAddress.build());
        }

        // newNonInstantiable marks the location non-instantiable whatever the builder holds.
        return instantiable ? builder.build() : MontereyLocationImpl.newNonInstantiable(builder);
    }

    private void setPostalAddressField(PostalAddress.PostalAddressBuilder postalAddress, String field, String val) {
        if (field.equals("lines")) {
            List<String> lines = toList(val);
            postalAddress.withAddressLines(lines.toArray(new String[lines.size()]));
        } else if (field.equals("city")) {
            postalAddress.withCity(val);
        } else if (field.equals("postalCode")) {
            postalAddress.withPostalCode(val);
        } else if (field.equals("state")) {
            postalAddress.withState(val);
        } else if (field.equals("province")) {
            postalAddress.withProvince(val);
        } else if (field.equals("county")) {
            postalAddress.withCounty(val);
        } else if (field.equals("country")) {
            postalAddress.withCountry(val);
        } else if (field.equals("countryEnglish")) {
            postalAddress.withCountryEnglish(val);
        } else {
            // errorLine already names this entry's line, set by buildLocation.
            throw error("unknown key '"+POSTAL_ADDRESS_PREFIX+field+"'");
        }
    }

    private double[] toPair(String key, String val) {
        List<String> parts = toList(val);
        // Empty items are dropped first, so "1,,2" is accepted as two numbers, while "1" or
        // "1,2,3" is rejected.
        if (parts.size() != 2) {
            throw error(key+" needs two numbers separated by a comma, not '"+val+"'");
        }
        try {
            return new double[] { Double.parseDouble(parts.get(0)), Double.parseDouble(parts.get(1)) };
        } catch (NumberFormatException e) {
            throw error(key+" needs two numbers separated by a comma, not '"+val+"'");
        }
    }

    private static List<String> toList(String val) {
        List<String> result = new ArrayList<String>();
        // Items are trimmed and empties dropped: "GB, , GB-LND" gives [GB, GB-LND], and an empty
        // value gives an empty list.
        for (String item : val.split(",")) {
            item = item.trim();
            if (item.length() > 0) result.add(item);
        }
        return result;
    }

    private static String unquote(String val) {
        // The length test leaves a lone '"' as it is, while "\"\"" becomes the empty string.
        if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
            return val.substring(1, val.length()-1);
        }
        return val;
    }

    private IllegalArgumentException error(String message) {
        // Reads errorLine, so callers set it before building the exception.
        return new IllegalArgumentException("Invalid locations, line "+errorLine+": "+message);
    }
}
