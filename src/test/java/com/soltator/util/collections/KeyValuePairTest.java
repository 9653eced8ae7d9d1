/*
 * Exercises the string key/value pair list and its explicit-separator serialization. It covers how
 * pairs join into text, how removal and equality compare key and value together, and how a written
 * list reads back with separators, quotes, newlines and backslashes escaped.
 */
package com.soltator.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.soltator.util.StringUtils;
import com.soltator.util.collections.KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class KeyValuePairTest {

    @Test
    public void joinedPairsGiveKeyEqualsValueLines() {
        // as the node start-script properties argument is built
        StringKeyValuePairArrayList props = new StringKeyValuePairArrayList(StringKeyValuePair.pair("a", "1"), StringKeyValuePair.pair("b", null));
        // Each pair prints as key=value, with a null value shown as the word null, and join puts
        // the separator only between pairs.
        assertEquals("a=1\nb=null", StringUtils.join(props, "\n"));
    }

    @Test
    public void removeTakesOutTheEqualPairOnly() {
        StringKeyValuePairArrayList list = new StringKeyValuePairArrayList(StringKeyValuePair.pair("k", "1"), StringKeyValuePair.pair("k", "2"));
        // Removal matches key and value together, so only the pair k=2 goes and k=1 stays.
        list.remove(new KeyValuePair<String,String>("k", "2"));
        assertEquals(1, list.size());
        assertEquals("1", list.getFirst("k"));
    }

    @Test
    public void writtenListReadsBackWithSeparatorsEscaped() throws IOException {
        StringKeyValuePairSerializationWithExplicitSeparators s = new StringKeyValuePairSerializationWithExplicitSeparators();
        StringKeyValuePairArrayList list = new StringKeyValuePairArrayList(
                StringKeyValuePair.pair("plain", "v"),
                StringKeyValuePair.pair("k=ey", "line1\nline2"),
                StringKeyValuePair.pair("\"quoted\"", "x=y \"z\""),
                StringKeyValuePair.pair("backslash", "ends\n\\"),
                StringKeyValuePair.pair("empty", ""),
                StringKeyValuePair.pair("none", null));
        StringWriter out = new StringWriter();
        s.writeKeyValuePairList(list, out);
        // The first 8 characters are the first pair plus its line end, so a pair with nothing to
        // escape is written unchanged.
        assertEquals("plain=v\n", out.toString().substring(0, 8));

        StringKeyValuePairList read = s.readKeyValuePairList(new StringReader(out.toString()));
        // Only the first five pairs are compared for equality here; the sixth, whose value is
        // null, is checked by key below.
        assertEquals(list.subList(0, 5), read.subList(0, 5));
        // a null value is written as nothing, so it reads back as null
        assertNull(read.getFirst("none"));
    }

    @Test
    public void parsesQuotedValueContainingSeparators() {
        // The value is quoted, so its = does not split the pair, and the \n escape becomes a real
        // newline.
        StringKeyValuePair pair = new StringKeyValuePairSerializationWithExplicitSeparators().parseKeyValuePair("a=\"x=y\\n\"");
        assertEquals(new KeyValuePair<String,String>("a", "x=y\n"), pair);
    }

    @Test(expected=IOException.class)
    public void listWithoutTerminatorFails() throws IOException {
        // The input holds a pair but no list terminator, so reading throws instead of returning a
        // partial list.
        new StringKeyValuePairSerializationWithExplicitSeparators().readKeyValuePairList(new StringReader("a=1\n"));
    }

    @Test
    public void equalityIsNullSafe() {
        // Pairs with null key and value compare equal across the two classes, and a null value
        // differs from an empty one.
        assertEquals(new KeyValuePair<String,String>(null, null), new StringKeyValuePair(null, null));
        assertFalse(new KeyValuePair<String,String>("k", null).equals(new KeyValuePair<String,String>("k", "")));
    }
}
