/*
 * Tests ConfigParser's one-line map format. Parsing keeps key order and accepts keys without
 * values, comma or space separators, and bracketed or quoted values. toLine writes a map or a list
 * that parses back equal, including nested lines and escaped quotes.
 */
package com.soltator.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConfigParserTest {

    @Test
    public void parsesBareKeysInOrderAndKeepsBracketsAndUnquotes() {
        // a machines line (address and location by position) and a geography line
        Map<String, String> m = ConfigParser.parseMap("host1 /EU/UK sshUser=admin,sshPort = 22, c=[0.2, 0.3] d=\"x, \\\"y\\\"\" e=");
        assertEquals(Arrays.asList("host1", "/EU/UK", "sshUser", "sshPort", "c", "d", "e"), Arrays.asList(m.keySet().toArray()));
        assertNull(m.get("host1"));
        assertEquals("22", m.get("sshPort"));
        assertEquals("[0.2, 0.3]", m.get("c"));
        assertEquals("x, \"y\"", m.get("d"));
        // An = with nothing after it gives an empty string, unlike the null of a bare key.
        assertEquals("", m.get("e"));
        assertTrue(ConfigParser.parseMap("  ").isEmpty());
        assertTrue(ConfigParser.parseList(null).isEmpty());
    }

    @Test
    public void toLineRoundTripsNestedLinesAndConstructionStrings() {
        // as BasicSegmentSummary writes its tags and location constraint into one line
        List<String> tags = Arrays.asList("a b", "c,d", "", "e=f", "[g");
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("uid", "seg1");
        m.put("tags", ConfigParser.toLine(tags));
        // A null value must survive the round trip as null, and the last entry puts quotes, =, a
        // newline and a trailing backslash through escaping.
        m.put("description", null);
        m.put("locationConstraint", "pkg.Combined(\"ANY_OF(pkg.G(\\\"equalsIgnoreCase('x')\\\"))\")");
        m.put("k=\"ey\"", "multi\nline\\");

        String line = ConfigParser.toLine(m);
        assertTrue(line, line.startsWith("uid=seg1, tags="));
        Map<String, String> read = ConfigParser.parseMap(line);
        assertEquals(m, read);
        assertEquals(Arrays.asList(read.keySet().toArray()), Arrays.asList(m.keySet().toArray()));
        assertEquals(tags, ConfigParser.parseList(read.get("tags")));
    }

    @Test
    public void malformedLinesFail() {
        // An unclosed quote, an unclosed bracket, and text right after a closing quote are each
        // rejected.
        for (String bad : new String[] {"a=\"unterminated", "a=[0.2, 0.3", "a=\"x\"y"}) {
            try {
                ConfigParser.parseMap(bad);
                fail("parsed "+bad);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
