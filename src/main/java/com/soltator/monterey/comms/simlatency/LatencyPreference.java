/*
 * Encodes and decodes latency settings as text, with records of the form from:to:latency separated
 * by ";". LatencyPrefBuilder writes that format, and parseLatencyString reads it back into a map
 * ordered by location pair. extractLatenciesForLocation parses such a string and keeps the
 * latencies that involve one location, in either direction, keyed by the other location.
 */
package com.soltator.monterey.comms.simlatency;

import com.soltator.util.Loggers;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LatencyPreference {
    private static final String FIELD_SEPARATOR = ":";

    private static final String RECORD_SEPARATOR = ";";

    public static final Logger LOG = Loggers.getLoggerForClass();
    
    /**
     * Immutable pair of strings, as a simple value object to represent a
     * latency between a pair of locations.
     */
    public static final class LocationPair implements Comparable<LocationPair> {
        public final String from;
        public final String to;

        public LocationPair(String from, String to) {
            if (from == null || to == null)
                throw new IllegalArgumentException("Can't use null values");
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof LocationPair) {
                LocationPair pair = (LocationPair) o;
                return from.equals(pair.from) && to.equals(pair.to);
            }

            return false;
        }

        /**
         * Prints the location pair in one possible format, not meant to be
         * complied against!
         */
        @Override
        public String toString() {
            return to + ":" + from;
        }

        /**
         * Hash code for this object, based on both field values and their
         * order.
         */
        @Override
        public int hashCode() {
            // Multiplying the hash of from by 41 makes the hash depend on order, matching equals,
            // so (a,b) and (b,a) usually hash differently.
            return 41 * from.hashCode() + to.hashCode();
        }

        @Override
        public int compareTo(LocationPair o) {
            // Comparing from and then to returns 0 only when both fields are equal, so the TreeMap
            // in parseLatencyString treats pairs exactly as equals does.
            int ret = from.compareTo(o.from);
            if (ret == 0) {
                ret = to.compareTo(o.to);
            }
            return ret;
        }
    }

    public static final class LatencyPrefBuilder {
        private StringBuilder sb = new StringBuilder();

        public void append(LocationPair pair, Integer latency) {
            // Names are written unescaped, so a location containing ":" or ";" will not parse back
            // as the same pair; a null latency is written as the text "null" and is later rejected
            // when parsed.
            sb.append(pair.from + FIELD_SEPARATOR + pair.to + FIELD_SEPARATOR + latency + RECORD_SEPARATOR);
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    public static Map<LocationPair, Integer> parseLatencyString(String latencyPrefs) {
        Map<LocationPair, Integer> result = new TreeMap<LocationPair, Integer>();
        if (latencyPrefs != null && latencyPrefs.length() > 0) {

            // split drops trailing empty strings, so the trailing ";" from the builder adds no
            // empty record; "a:b:5;b:c:7;" yields the records "a:b:5" and "b:c:7".
            for (String line : latencyPrefs.split(RECORD_SEPARATOR)) {
                // With a limit of 3, anything after the second colon stays in the latency field,
                // so "a:b:5:x" fails parseInt; a record with fewer than three fields throws an
                // index exception.
                String[] values = line.split(FIELD_SEPARATOR, 3);
                try {
                    result.put(new LocationPair(values[0], values[1]), Integer.parseInt(values[2]));
                } catch (RuntimeException e) {
                    // Each bad record is logged and skipped rather than aborting the parse; if a
                    // pair appears twice, the later value overwrites the earlier one.
                    LOG.log(Level.WARNING, "Invalid latency in prefs: " + line, e);
                }
            }

        }

        return result;
    }
    
    public static Map<String, Integer> extractLatenciesForLocation(String location, String latenciesPerLocationString) {
        Map<String,Integer> result = new HashMap<String, Integer>();
        
        Map<LocationPair, Integer> parsedLatencies = parseLatencyString(latenciesPerLocationString);
        for(LocationPair pair : parsedLatencies.keySet()) {
            // Direction is ignored: "a:b:5" gives {b=5} for location a and {a=5} for location b.
            // When both a:b and b:a exist, the pair iterated later in TreeMap order wins, so for
            // location b the value of (b,a) replaces that of (a,b).
            if (pair.from.equals(location)) {
                result.put(pair.to, parsedLatencies.get(pair));
            } else if (pair.to.equals(location)) {
                result.put(pair.from, parsedLatencies.get(pair));
            }
        }
        
        return result;
    }
}
