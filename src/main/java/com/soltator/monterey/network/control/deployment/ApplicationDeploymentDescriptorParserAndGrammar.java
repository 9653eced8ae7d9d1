/*
 * Turns a line-oriented descriptor into a MontereyDeploymentDescriptor in two passes. The first
 * pass reads lines, skips blanks and comments, and sorts each pair into one of three places: the
 * segment map, the per-segment service overrides, or the single-value map, which also records line
 * numbers. The second pass checks the two required keys and builds the application descriptor. It
 * then builds the deployment descriptor, calling a builder setter only for keys actually present
 * so the builder's own defaults stand otherwise. Helpers convert lists, booleans, enums,
 * resilience settings and segment location constraints. Every failure passes through error(), so a
 * line number travels in both the message and the offset.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a deployment descriptor file. The grammar, one entry per line:
 * <pre>
 * descriptor   := { line }
 * line         := blank | "#" comment | key "=" value
 * key          := "name" | "bundles" | "client-gateway" | "segment-service" | "segment-service." segment
 *               | "segment" | "resilience" | "resilience.replication" | "resilience.replicas"
 *               | "resilience.strategy" | "bot-setup-service" | "management-bundles" | "use-hub-lpps"
 *               | "external-lpps" | "node-transport"
 * segment value := uid [ "@" constraint ]
 * constraint   := location { "," location }      (any one of these location ids, ignoring case)
 *               | "groovy:" code                  (a Groovy expression on the location id)
 * </pre>
 * Keys and values are trimmed. "client-gateway" and "segment-service" are required; "segment",
 * "segment-service.&lt;segment&gt;" may repeat, every other key may appear once. "bundles" and
 * "management-bundles" are comma-separated lists. Defaults: name empty (the loader then uses the
 * file name), resilience NONE (replication SYNC, replicas 0, or 1 for another mode), no segments,
 * use-hub-lpps false, external-lpps NONE, node-transport UNI_DIR.
 * <p>
 * Any error is a ParseException whose message names the line, and whose error offset is the
 * line number.
 */
public class ApplicationDeploymentDescriptorParserAndGrammar {

    private static final String NAME = "name";
    private static final String BUNDLES = "bundles";
    private static final String CLIENT_GATEWAY = "client-gateway";
    private static final String SEGMENT_SERVICE = "segment-service";
    private static final String SEGMENT_SERVICE_OVERRIDE_PREFIX = "segment-service.";
    private static final String SEGMENT = "segment";
    private static final String RESILIENCE = "resilience";
    private static final String RESILIENCE_REPLICATION = "resilience.replication";
    private static final String RESILIENCE_REPLICAS = "resilience.replicas";
    private static final String RESILIENCE_STRATEGY = "resilience.strategy";
    private static final String BOT_SETUP_SERVICE = "bot-setup-service";
    private static final String MANAGEMENT_BUNDLES = "management-bundles";
    private static final String USE_HUB_LPPS = "use-hub-lpps";
    private static final String EXTERNAL_LPPS = "external-lpps";
    private static final String NODE_TRANSPORT = "node-transport";
    
    /**
     * Keys allowed at most once. "segment-service" is here, but the exact "segment" test and the
     * "segment-service." prefix test run first in parse(), so repeatable keys never reach this
     * set.
     */
    private static final Set<String> SINGLE_KEYS = new LinkedHashSet<String>(Arrays.asList(
            NAME, BUNDLES, CLIENT_GATEWAY, SEGMENT_SERVICE, RESILIENCE, RESILIENCE_REPLICATION, RESILIENCE_REPLICAS, 
            RESILIENCE_STRATEGY, BOT_SETUP_SERVICE, MANAGEMENT_BUNDLES, USE_HUB_LPPS, EXTERNAL_LPPS, NODE_TRANSPORT));
    
    private static final String GROOVY_PREFIX = "groovy:";

    /**
     * Holds only static methods, so no instance is ever created.
     */
    private ApplicationDeploymentDescriptorParserAndGrammar() {}
    
    public static MontereyDeploymentDescriptor parse(Reader reader) throws IOException, ParseException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        // Remembers the line of each single key, so later checks that run after reading, such as
        // duplicate, enum, boolean or number errors, can still name the right line.
        Map<String, Integer> lineNumbers = new LinkedHashMap<String, Integer>();
        Map<String, String> overriddenSegmentServices = new LinkedHashMap<String, String>();
        Map<String, SegmentSummary> segments = new LinkedHashMap<String, SegmentSummary>();
        
        BufferedReader in = new BufferedReader(reader);
        String line;
        // Counts every physical line, blank and comment lines included, so reported numbers match
        // what an editor shows.
        int lineNumber = 0;
        while ((line = in.readLine()) != null) {
            lineNumber++;
            String trimmed = line.trim();
            if (trimmed.length() == 0 || trimmed.startsWith("#")) continue;
            
            // Splits at the first '=', so a value may itself contain '='; for example
            // "resilience.strategy = a=b" gives the value "a=b".
            int split = trimmed.indexOf('=');
            if (split < 0) throw error(lineNumber, "expected key = value, but was '"+trimmed+"'");
            String key = trimmed.substring(0, split).trim();
            String value = trimmed.substring(split+1).trim();
            // An empty value is rejected even for optional keys, so "bundles =" is an error rather
            // than an empty list.
            if (value.length() == 0) throw error(lineNumber, "no value for "+key);
            
            // Branch order matters: "segment" must match exactly, and the override prefix includes
            // the dot, so plain "segment-service" falls through to the single-key branch.
            if (key.equals(SEGMENT)) {
                SegmentSummary segment = parseSegment(value, lineNumber);
                if (segments.containsKey(segment.getUid())) throw error(lineNumber, "duplicate segment "+segment.getUid());
                segments.put(segment.getUid(), segment);
            } else if (key.startsWith(SEGMENT_SERVICE_OVERRIDE_PREFIX)) {
                // For "segment-service.s1 = svc" this yields the segment "s1", which maps to
                // "svc"; a key that ends right after the dot is rejected.
                String segment = key.substring(SEGMENT_SERVICE_OVERRIDE_PREFIX.length()).trim();
                if (segment.length() == 0) throw error(lineNumber, "no segment named in "+key);
                if (overriddenSegmentServices.containsKey(segment)) throw error(lineNumber, "duplicate "+key);
                overriddenSegmentServices.put(segment, value);
            } else if (SINGLE_KEYS.contains(key)) {
                if (values.containsKey(key)) throw error(lineNumber, "duplicate "+key+" (first on line "+lineNumbers.get(key)+")");
                values.put(key, value);
                lineNumbers.put(key, lineNumber);
            } else {
                throw error(lineNumber, "unknown key '"+key+"'");
            }
        }
        
        for (String required : new String[] {CLIENT_GATEWAY, SEGMENT_SERVICE}) {
            // Required keys are checked only after the whole file is read, so a syntax error on
            // any line is reported first; these errors have no line to blame and use offset 0.
            if (!values.containsKey(required)) throw new ParseException("Invalid deployment descriptor: missing "+required, 0);
        }
        
        // An absent "bundles" key reaches parseList as null and becomes an empty list.
        MontereyApplicationDescriptor app = new MontereyApplicationDescriptor.Builder()
                .name(values.containsKey(NAME) ? values.get(NAME) : "")
                .bundles(parseList(values.get(BUNDLES)))
                .clientGateway(values.get(CLIENT_GATEWAY))
                .segmentService(values.get(SEGMENT_SERVICE))
                .overriddenSegmentServices(overriddenSegmentServices)
                .build();
        
        MontereyDeploymentDescriptor.Builder builder = new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(app)
                .segments(new ArrayList<SegmentSummary>(segments.values()))
                .managementBundles(parseList(values.get(MANAGEMENT_BUNDLES)));
        
        // A resilience config is built if any one of the four resilience keys appears; otherwise
        // the builder's default is kept.
        if (values.containsKey(RESILIENCE) || values.containsKey(RESILIENCE_REPLICATION) || values.containsKey(RESILIENCE_REPLICAS) || values.containsKey(RESILIENCE_STRATEGY)) {
            builder.resilience(parseResilience(values, lineNumbers));
        }
        if (values.containsKey(BOT_SETUP_SERVICE)) {
            builder.botSetupService(values.get(BOT_SETUP_SERVICE));
        }
        if (values.containsKey(USE_HUB_LPPS)) {
            builder.useHubLpps(parseBoolean(values.get(USE_HUB_LPPS), lineNumbers.get(USE_HUB_LPPS)));
        }
        if (values.containsKey(EXTERNAL_LPPS)) {
            builder.externalLpps(parseEnum(ExternalLppsMode.class, values.get(EXTERNAL_LPPS), lineNumbers.get(EXTERNAL_LPPS)));
        }
        if (values.containsKey(NODE_TRANSPORT)) {
            builder.nodeTransport(parseEnum(NodeTransport.class, values.get(NODE_TRANSPORT), lineNumbers.get(NODE_TRANSPORT)));
        }
        return builder.build();
    }
    
    private static ResilienceConfig parseResilience(Map<String, String> values, Map<String, Integer> lineNumbers) throws ParseException {
        // Missing mode falls back to NONE, so "resilience.replicas = 2" alone still produces a
        // config with mode NONE.
        ResilienceMode mode = values.containsKey(RESILIENCE) 
                ? parseEnum(ResilienceMode.class, values.get(RESILIENCE), lineNumbers.get(RESILIENCE)) 
                : ResilienceMode.NONE;
        ResilienceReplicationMode replication = values.containsKey(RESILIENCE_REPLICATION) 
                ? parseEnum(ResilienceReplicationMode.class, values.get(RESILIENCE_REPLICATION), lineNumbers.get(RESILIENCE_REPLICATION)) 
                : ResilienceReplicationMode.SYNC;
        int replicas;
        if (values.containsKey(RESILIENCE_REPLICAS)) {
            try {
                // Any text that is not a whole number, such as "two" or "1.5", is turned into a
                // ParseException that names the replicas line.
                replicas = Integer.parseInt(values.get(RESILIENCE_REPLICAS));
            } catch (NumberFormatException e) {
                throw error(lineNumbers.get(RESILIENCE_REPLICAS), RESILIENCE_REPLICAS+" must be a whole number, but was '"+values.get(RESILIENCE_REPLICAS)+"'");
            }
        } else {
            // The default depends on the mode: NONE gives 0 replicas, and any other mode gives 1.
            replicas = (mode == ResilienceMode.NONE) ? 0 : 1;
        }
        // Errors raised when building the config, such as a rejected combination, are blamed on
        // the resilience line if present, else on the replicas line.
        try {
            return new ResilienceConfig(mode, replication, replicas, values.get(RESILIENCE_STRATEGY));
        } catch (RuntimeException e) {
            int line = lineNumbers.containsKey(RESILIENCE) ? lineNumbers.get(RESILIENCE) : lineNumbers.get(RESILIENCE_REPLICAS);
            throw error(line, e.getMessage());
        }
    }
    
    private static SegmentSummary parseSegment(String value, int lineNumber) throws ParseException {
        // Splits at the first '@'. For example, "seg1 @ loc-a, loc-b" gives the uid "seg1" and the
        // constraint text "loc-a, loc-b".
        int at = value.indexOf('@');
        String uid = (at >= 0 ? value.substring(0, at) : value).trim();
        if (uid.length() == 0) throw error(lineNumber, "no segment id in '"+value+"'");
        if (at < 0) {
            // Without '@' the segment is created from its uid alone, with no location constraint.
            return SegmentSummary.Factory.newInstance(uid);
        }
        String constraintText = value.substring(at+1).trim();
        if (constraintText.length() == 0) throw error(lineNumber, "no location after @ for segment "+uid);
        
        LocationConstraint constraint;
        try {
            // The prefix is matched case-sensitively on the trimmed text, and the code after it is
            // trimmed before being handed over.
            if (constraintText.startsWith(GROOVY_PREFIX)) {
                constraint = LocationConstraintFactory.newGroovyConstraint(constraintText.substring(GROOVY_PREFIX.length()).trim());
            } else {
                List<LocationConstraint> locations = new ArrayList<LocationConstraint>();
                for (String location : parseList(constraintText)) {
                    // Each comma-separated location id is converted by LocationUtils before
                    // becoming an in-location constraint.
                    locations.add(LocationConstraintFactory.inLocation(LocationUtils.toAccountAndLocationId(location)));
                }
                // A single location is used directly rather than wrapped; in the "loc-a, loc-b"
                // example, two constraints are combined with any.
                constraint = (locations.size() == 1) ? locations.get(0) : LocationConstraintFactory.any(locations.toArray(new LocationConstraint[locations.size()]));
            }
            // Both kinds of constraint are checked inside the try. Any runtime failure from
            // building or checking becomes a ParseException naming the segment uid and the line.
            LocationConstraintFactory.checkConstraint(constraint);
        } catch (RuntimeException e) {
            throw error(lineNumber, "invalid location constraint for segment "+uid+": "+e.getMessage());
        }
        return SegmentSummary.Factory.newInstance(uid, Collections.<String>emptySet(), uid, null, constraint);
    }
    
    /**
     * Null gives an empty list. Items are trimmed and empty ones dropped, so "a, ,b," gives [a,
     * b].
     */
    private static List<String> parseList(String value) {
        List<String> result = new ArrayList<String>();
        if (value == null) return result;
        for (String item : value.split(",")) {
            if (item.trim().length() > 0) result.add(item.trim());
        }
        return result;
    }
    
    private static boolean parseBoolean(String value, int lineNumber) throws ParseException {
        // Comparison ignores case, so "TRUE" and "False" are accepted; anything else, such as
        // "yes", is an error.
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        throw error(lineNumber, "expected true or false, but was '"+value+"'");
    }
    
    private static <T extends Enum<T>> T parseEnum(Class<T> type, String value, int lineNumber) throws ParseException {
        try {
            // Upper-cases the value so that, for example, "sync" matches SYNC. On failure, the
            // message lists every constant of the enum.
            return Enum.valueOf(type, value.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw error(lineNumber, "expected one of "+Arrays.toString(type.getEnumConstants())+", but was '"+value+"'");
        }
    }
    
    /**
     * Returns the exception instead of throwing it, so callers write "throw error(...)" and the
     * compiler sees that the branch ends there.
     */
    private static ParseException error(int lineNumber, String message) {
        return new ParseException("Invalid deployment descriptor, line "+lineNumber+": "+message, lineNumber);
    }
}
