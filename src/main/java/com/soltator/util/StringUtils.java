/*
 * Static string helpers: random ids, joining, prefix and suffix stripping, and capitalisation.
 * Each method is independent and keeps no state apart from the shared random source.
 */
package com.soltator.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

public class StringUtils {

    private StringUtils() {}

    /**
     * 62 symbols, so each generated character carries about 5.95 bits.
     */
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * One SecureRandom is shared by all callers. java.util.Random subclasses are safe to call from
     * several threads.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * Random alphanumeric id of the given length, for uids, salts and temporary names.
     */
    public static String makeRandomId(int length) {
        // A length of 0 gives an empty string. A negative length throws from the StringBuilder
        // constructor.
        StringBuilder result = new StringBuilder(length);
        for (int i=0; i<length; i++) {
            result.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return result.toString();
    }

    /**
     * Joins the toString of each item, with sep between them; a null item gives "null".
     */
    public static String join(Iterable<?> items, String sep) {
        StringBuilder result = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            result.append(it.next());
            // The separator is written only between items. For example, a, b, c with ", " gives
            // "a, b, c", and no items give "".
            if (it.hasNext()) result.append(sep);
        }
        return result.toString();
    }

    public static String join(Object[] items, String sep) {
        // The array is wrapped as a list view, not copied.
        return join(Arrays.asList(items), sep);
    }

    /** Strips the suffix if s ends with it; otherwise returns s unchanged. */
    public static String removeFromEnd(String s, String suffix) {
        if (s==null || suffix==null || !s.endsWith(suffix)) return s;
        // For example, "Foo.class" with ".class" gives "Foo". Null arguments return s as it is.
        return s.substring(0, s.length()-suffix.length());
    }

    /** Strips the prefix if s starts with it; otherwise returns s unchanged. */
    public static String removeFromStart(String s, String prefix) {
        if (s==null || prefix==null || !s.startsWith(prefix)) return s;
        // For example, "com.acme.Foo" with "com." gives "acme.Foo".
        return s.substring(prefix.length());
    }

    /** For example "RED" and "red" both give "Red". */
    public static String toInitialCapOnly(String s) {
        if (s==null || s.length()==0) return s;
        // The case changes use the JVM's default locale.
        return s.substring(0, 1).toUpperCase()+s.substring(1).toLowerCase();
    }
}
