package com.soltator.monterey.location.dsl;

import com.soltator.monterey.location.api.MontereyLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class MontereyLocationsDsl {

    /**
     * Parses the contents of the reader, into a map of location id to location.
     * 
     * If a location cannot be instantiated, then it will not be included.
     * FIXME Is this the correct behaviour? E.g. for user-facing error messages.
     * 
     * @param r A source of characters, whose lifecycle is managed elsewhere (i.e. we will not close it).
     */
    public static Map<String, MontereyLocation> parse(Reader r) {
        // Entries are removed through the iterator so the map can change while it is being walked.
        // Locations that are not instantiable are dropped without any error.
        Map<String, MontereyLocation> result = MontereyLocationsDslParserAndGrammar.parse(r);
        Iterator<MontereyLocation> iter = result.values().iterator();
        while (iter.hasNext()) {
            MontereyLocation location = iter.next();
            if (!location.isInstantiable()) {
                iter.remove();
            }
        }
        return result;
    }

    /**
     * Opens an input stream, and reads from it as characters in the platform's default encoding.
     */
    public static Map<String, MontereyLocation> parse(URL resource) throws IOException {
        InputStream stream = null;
        try {
            stream = resource.openStream();
            // Uses the platform default charset. The stream is closed in the finally block even if
            // parsing throws; the reader wrapping it is not closed separately.
            return parse(new InputStreamReader(stream));
        } finally {
            if (stream != null) stream.close();
        }
    }
}
