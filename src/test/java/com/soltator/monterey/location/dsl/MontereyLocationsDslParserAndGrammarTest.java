/*
 * Feeds malformed text to MontereyLocationsDsl.parse and requires each input to fail with an
 * IllegalArgumentException. Each message starts with a fixed prefix and names the line at fault.
 * The inputs cover an unknown key, a missing equals sign, an unknown parent, a single coordinate
 * and an unclosed block.
 */
package com.soltator.monterey.location.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class MontereyLocationsDslParserAndGrammarTest {

    @Test
    public void badEntriesRejectTheInputNamingTheirLine() {
        assertRejected("a {\n  displayName = A\n}\nb {\n  colour = red\n}\n", "line 5: unknown key 'colour' in location 'b'");
        assertRejected("a {\n  displayName A\n}\n", "line 2: expected 'key = value' in location 'a' but found: displayName A");
        assertRejected("a {\n  inherits = b\n}\nb {\n}\n", "line 2: location 'a' inherits from unknown location 'b'");
        assertRejected("a {\n  coordinates = 51.5\n}\n", "line 2: coordinates needs two numbers separated by a comma, not '51.5'");
        assertRejected("a {\n  abbr = A\n", "line 1: location 'a' is not closed with '}'");
    }

    private static void assertRejected(String input, String expectedMessage) {
        try {
            MontereyLocationsDsl.parse(new StringReader(input));
            fail("accepted: " + input);
        } catch (IllegalArgumentException e) {
            // Every rejection carries the same prefix before its detail.
            assertEquals("Invalid locations, " + expectedMessage, e.getMessage());
        }
    }
}
