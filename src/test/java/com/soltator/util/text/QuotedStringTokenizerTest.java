/*
 * Tests that QuotedStringTokenizer keeps quoted text as one token even when it contains
 * delimiters.
 */
package com.soltator.util.text;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QuotedStringTokenizerTest {

    private static List<String> tokens(QuotedStringTokenizer qst) {
        List<String> result = new ArrayList<String>();
        while (qst.hasMoreTokens()) result.add(qst.nextToken());
        return result;
    }

    @Test
    public void delimitersInsideQuotesDoNotSplit() {
        // children of a combined location constraint, as CombinedLocationConstraint splits them
        String params = "p.G(\"eq('a,b')\"),,p.C(\"ALL_OF(p.G(\\\"x,y\\\"))\"),p.N";
        // With quotes kept and delimiters not returned, the empty field between the two commas
        // gives no token, and escaped inner quotes do not close the outer quote.
        assertEquals(Arrays.asList("p.G(\"eq('a,b')\")", "p.C(\"ALL_OF(p.G(\\\"x,y\\\"))\")", "p.N"),
                tokens(new QuotedStringTokenizer(params, "\"", true, ",", false)));
        // Here the quotes are stripped and each delimiter comes back as its own token.
        assertEquals(Arrays.asList("a", " ", "b c", ",", "d"),
                tokens(new QuotedStringTokenizer("a \"b c\",d", "\"", false, " ,", true)));
    }
}
