/*
 * Checks that Groovy expression constraints such as equalsIgnoreCase(...) accept or reject
 * locations by the id each location was built with, and that CombinedLocationConstraint's ALL_OF,
 * ANY_OF and NONE_OF combine them. A combination is also round-tripped through its construction
 * string, and the parsed copy must be equal to it and behave the same. A syntactically broken
 * expression must be refused by checkConstraint.
 */
package com.soltator.monterey.location.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;

import org.junit.Test;

public class GroovyLocationConstraintTest {

    /**
     * Two simulator locations and one outside that prefix, so the prefix constraint meets one of
     * each.
     */
    private final MontereyLocation london = new MontereyLocationBuilder("simulator.london").build();
    private final MontereyLocation tokyo = new MontereyLocationBuilder("simulator.tokyo").build();
    private final MontereyLocation paris = new MontereyLocationBuilder("lab.paris").build();

    @Test
    public void groovyConstraintsAndTheirCombinationsAcceptAndReject() {
        // The argument is upper case, so accepting london depends on the comparison ignoring case.
        LocationConstraint inLondon = new GroovyLocationConstraint("equalsIgnoreCase('SIMULATOR.LONDON')");
        LocationConstraint inTokyo = new GroovyLocationConstraint("equalsIgnoreCase('simulator.tokyo')");
        LocationConstraint simulated = new GroovyLocationConstraint("startsWith('simulator.')");

        assertTrue(inLondon.accepts(london));
        assertFalse(inLondon.accepts(tokyo));

        assertTrue(CombinedLocationConstraint.ALL_OF(simulated, inLondon).accepts(london));
        // tokyo passes the prefix check but not inLondon, so ALL_OF fails on its second member.
        assertFalse(CombinedLocationConstraint.ALL_OF(simulated, inLondon).accepts(tokyo));
        assertTrue(CombinedLocationConstraint.ANY_OF(inLondon, inTokyo).accepts(tokyo));
        assertFalse(CombinedLocationConstraint.ANY_OF(inLondon, inTokyo).accepts(paris));
        // paris is not a simulator location, so NONE_OF(simulated) accepts it.
        assertTrue(CombinedLocationConstraint.NONE_OF(simulated).accepts(paris));
        assertFalse(CombinedLocationConstraint.NONE_OF(simulated).accepts(london));

        CombinedLocationConstraint any = CombinedLocationConstraint.ANY_OF(inLondon, inTokyo);
        // Rebuilds the combination from its text form alone; the equals check and the later
        // accepts calls show that nothing is lost.
        CombinedLocationConstraint parsed = new CombinedLocationConstraint(any.getConstructionString());
        assertEquals(any, parsed);
        assertTrue(parsed.accepts(tokyo));
        assertFalse(parsed.accepts(paris));
    }

    @Test
    public void invalidGroovyFailsTheCheck() {
        try {
            // The closing parenthesis is missing, so the expression does not parse.
            new GroovyLocationConstraint("equalsIgnoreCase('simulator.london'").checkConstraint();
            fail();
        } catch (IllegalArgumentException e) {
            // The message quotes the expression exactly as it was given.
            assertEquals("Invalid location constraint: equalsIgnoreCase('simulator.london'", e.getMessage());
        }
    }
}
