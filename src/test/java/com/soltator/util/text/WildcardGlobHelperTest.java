/*
 * Tests glob matching with *, ? and braces, and brace expansion with nested alternatives and
 * numeric ranges. It also checks how quoted phrases and parenthesised text shield commas and
 * braces, and that unbalanced patterns throw InvalidPatternException.
 */
package com.soltator.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.util.text.WildcardGlobHelper.InvalidPatternException;
import com.soltator.util.text.WildcardGlobHelper.PhraseTreatment;

import java.util.Arrays;

import org.junit.Test;

public class WildcardGlobHelperTest {

    private static final PhraseTreatment PLAIN = PhraseTreatment.NOT_A_SPECIAL_CHAR;

    @Test
    public void matchesWildcardsBracesAndEscapes() throws InvalidPatternException {
        assertTrue(WildcardGlobHelper.isGlobMatched("EU/*", "EU/UK"));
        assertTrue(WildcardGlobHelper.isGlobMatched("*-{east,west}-?", "us-west-1"));
        // ? matches exactly one character, so a trailing 12 fails.
        assertFalse(WildcardGlobHelper.isGlobMatched("*-{east,west}-?", "us-west-12"));
        assertTrue(WildcardGlobHelper.isGlobMatched("a*b*c", "aXbYbZc"));
        // * can skip past the first b, but the pattern must end on c, which aXbYcZ does not.
        assertFalse(WildcardGlobHelper.isGlobMatched("a*b*c", "aXbYcZ"));
        // The escaped * matches only a literal star, and plain matching reads {1-2} as a single
        // alternative, the text 1-2.
        assertTrue(WildcardGlobHelper.isGlobMatched("\\*{1-2}", "*1-2"));
        assertFalse(WildcardGlobHelper.isNoBraceGlobMatched("\\*", "x"));
    }

    @Test
    public void expandsNestedBracesAndNumericRanges() throws InvalidPatternException {
        // Expansion is a cross product in left-to-right order, and the true flag lets {1-2} expand
        // to 1 and 2.
        assertEquals(Arrays.asList("na-1", "na-2", "nb1-1", "nb1-2", "nb2-1", "nb2-2"),
                WildcardGlobHelper.getGlobsAfterBraceExpansion("n{a,b{1,2}}-{1-2}", true, PLAIN, PLAIN));
        // Leading zeros set the width of the range, so 08-10 gives n08, n09 and n10.
        assertEquals(Arrays.asList("n08", "n09", "n10", "nx"),
                WildcardGlobHelper.getGlobsAfterBraceExpansion("n{08-10,x}", true, PLAIN, PLAIN));
        // With numeric expansion off, the range stays as literal text.
        assertEquals(Arrays.asList("n1-3"), WildcardGlobHelper.getGlobsAfterBraceExpansion("n{1-3}", false, PLAIN, PLAIN));
        assertTrue(new SpecialistGlobExpander(true, PLAIN, PLAIN).isGlobMatchedNumeric("node{1-12}", "node7"));
    }

    @Test
    public void phrasesProtectCommasAndOptionallyBraces() throws InvalidPatternException {
        // By default a quote is an ordinary character, so the comma inside it splits the
        // alternatives.
        assertEquals(Arrays.asList("\"a", "b\"", "c"),
                WildcardGlobHelper.getGlobsAfterBraceExpansion("{\"a,b\",c}", false, PLAIN, PLAIN));
        // With INTERIOR_NOT_EXPANDABLE the quoted phrase stays whole and its braces stay literal.
        assertEquals(Arrays.asList("\"a,{b}\"", "c"),
                WildcardGlobHelper.getGlobsAfterBraceExpansion("{\"a,{b}\",c}", false, PhraseTreatment.INTERIOR_NOT_EXPANDABLE, PLAIN));
        // The last argument governs parentheses: their comma does not split, yet the braces inside
        // them still expand.
        assertEquals(Arrays.asList("f(x1, y)", "f(x2, y)", "z"),
                WildcardGlobHelper.getGlobsAfterBraceExpansion("{f(x{1,2}, y),z}", false, PLAIN, PhraseTreatment.INTERIOR_EXPANDABLE));
    }

    @Test
    public void unbalancedPatternsThrow() {
        // Unclosed or stray braces, and a quote left open under phrase treatment, all throw.
        for (String bad : new String[] {"{a,b", "a}b", "{a,{b}", "{\"a,b}"}) {
            try {
                WildcardGlobHelper.getGlobsAfterBraceExpansion(bad, true, PhraseTreatment.INTERIOR_NOT_EXPANDABLE, PLAIN);
                fail("expanded "+bad);
            } catch (InvalidPatternException e) {
                // expected
            }
        }
    }
}
