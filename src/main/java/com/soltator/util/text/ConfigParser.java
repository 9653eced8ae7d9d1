/*
 * Converts between one-line text and string maps or lists. Parsing walks the line once with a
 * private Reader that holds a position: parseMap reads a key and then a value when an '=' follows,
 * while parseList reads values only. readItem handles either a quoted literal, unescaped through
 * StringEscapeHelper, or raw text tracked with a bracket stack. The toLine methods join entries
 * with a comma and a space and pass every key, value or item through quoteIfNeeded, so the two
 * directions round-trip.
 */
package com.soltator.util.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one-line configurations such as:
 * <pre>
 * host1.example.com /EU/UK sshUser=admin, sshPort=22
 * name=EU/UK, abbr=UK, normalisedCoordinates=[0.45, 0.3], timezone=Europe/London
 * </pre>
 * Entries are separated by commas and/or whitespace. An entry is either <code>key=value</code>
 * (spaces around the '=' are allowed) or a bare <code>key</code>, which maps to null.
 * <p>
 * A key or value is either a Java string literal in double quotes, which is unescaped, or raw
 * text that runs to the next separator. In raw text, separators inside brackets ([], (), {}) or
 * inside double quotes do not end it, and the text is kept exactly as written, so
 * <code>[0.45, 0.3]</code> stays one value. A bracket left open is an error.
 * <p>
 * {@link #toLine(Map)} and {@link #toLine(Collection)} quote whatever would not read back as
 * itself, so {@link #parseMap(String)} and {@link #parseList(String)} return what was written,
 * including nested lines.
 */
public class ConfigParser {

    /**
     * Both toLine methods use this; parsing accepts any comma or whitespace as a separator, so it
     * does not depend on this exact text.
     */
    private static final String ENTRY_SEPARATOR = ", ";

    private ConfigParser() {}

    /**
     * Parses a line into an insertion-ordered map. Bare keys map to null; a blank or null line
     * gives an empty map. If a key repeats, its last value wins but it keeps its first position.
     * 
     * @throws IllegalArgumentException if the line is malformed, e.g. an unterminated quote or
     *         bracket, or text straight after a closing quote
     */
    public static Map<String, String> parseMap(String line) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (line == null) return result;
        Reader reader = new Reader(line);
        // Each pass starts at a non-separator. For "a b=c" the key a is followed by b rather than
        // '=', so a maps to null and b=c is read on the next pass.
        while (reader.skipSeparators()) {
            String key = reader.readItem(true);
            String value = null;
            if (reader.skipWhitespaceBefore('=')) {
                // Steps over the '=' that skipWhitespaceBefore stopped on; the spaces after it are
                // skipped too, so "k = v" gives v.
                reader.pos++;
                reader.skipWhitespace();
                // Values are read with isKey false, so an '=' inside raw text is kept: k=a=b gives
                // the value a=b.
                value = reader.readItem(false);
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Parses a line of items, as written by {@link #toLine(Collection)}. A null or blank line
     * gives an empty list.
     */
    public static List<String> parseList(String line) {
        List<String> result = new ArrayList<String>();
        if (line == null) return result;
        Reader reader = new Reader(line);
        while (reader.skipSeparators()) {
            // Every item is read as a value, so an '=' stays part of the item's text.
            result.add(reader.readItem(false));
        }
        return result;
    }

    /**
     * Writes the map as one line, in its iteration order; a null value writes the key alone.
     */
    public static String toLine(Map<String, String> map) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (result.length() > 0) result.append(ENTRY_SEPARATOR);
            result.append(quoteIfNeeded(entry.getKey()));
            // A null value writes the key alone, which parseMap reads back as null; an empty value
            // is written as two quote marks, so it stays distinct from null.
            if (entry.getValue() != null) {
                result.append('=').append(quoteIfNeeded(entry.getValue()));
            }
        }
        return result.toString();
    }

    /**
     * Writes the items as one line, in their iteration order.
     */
    public static String toLine(Collection<String> items) {
        StringBuilder result = new StringBuilder();
        for (Iterator<String> iter = items.iterator(); iter.hasNext();) {
            result.append(quoteIfNeeded(iter.next()));
            if (iter.hasNext()) result.append(ENTRY_SEPARATOR);
        }
        return result.toString();
    }

    private static String quoteIfNeeded(String s) {
        // Keys, values and items must not be null, because their length is read. An empty string
        // is written as a pair of quotes, since empty raw text would vanish from the line.
        if (s.length() == 0) return "\"\"";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Any separator, '=', quote, backslash, control character or bracket forces the quoted
            // form, so "a b" is written with quotes while "ab" is written raw.
            if (isSeparator(c) || c == '=' || c == '"' || c == '\\' || c < 0x20 || "[](){}".indexOf(c) >= 0) {
                return StringEscapeHelper.wrapJavaString(s);
            }
        }
        return s;
    }

    private static boolean isSeparator(char c) {
        return c == ',' || Character.isWhitespace(c);
    }

    private static class Reader {
        private final String line;
        private int pos = 0;

        Reader(String line) {
            this.line = line;
        }

        /** Moves past separators; returns whether anything is left. */
        boolean skipSeparators() {
            while (pos < line.length() && isSeparator(line.charAt(pos))) pos++;
            return pos < line.length();
        }

        void skipWhitespace() {
            while (pos < line.length() && Character.isWhitespace(line.charAt(pos))) pos++;
        }

        /**
         * True if the next non-whitespace character is c; then moves to it. Otherwise stays put.
         */
        boolean skipWhitespaceBefore(char c) {
            // Scans with a local index, so that when c is not found the position is left unchanged
            // for the caller.
            int i = pos;
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
            if (i < line.length() && line.charAt(i) == c) {
                pos = i;
                return true;
            }
            return false;
        }

        /**
         * Reads a quoted literal or a raw item. A raw key also ends at a top-level '='. A raw
         * value of nothing (e.g. "k=" at the end) is the empty string.
         */
        String readItem(boolean isKey) {
            if (pos < line.length() && line.charAt(pos) == '"') {
                // The closing quote is found while skipping backslash escapes, so an escaped quote
                // inside the literal does not end it.
                int close = StringEscapeHelper.indexOfClosingQuote(line, pos);
                if (close < 0) {
                    throw new IllegalArgumentException("Unterminated quote at position "+pos+" in: "+line);
                }
                String result = StringEscapeHelper.unescapeJavaString(line.substring(pos+1, close));
                pos = close+1;
                // A quoted item must be followed by the end of the line, a separator or '='; for
                // example the text "a"b is rejected.
                if (pos < line.length() && !isSeparator(line.charAt(pos)) && line.charAt(pos) != '=') {
                    throw new IllegalArgumentException("Unexpected text after quoted string at position "+pos+" in: "+line);
                }
                return result;
            }

            int start = pos;
            // Stack of the brackets still open, innermost last; separators end the item only while
            // this is empty.
            StringBuilder openBrackets = new StringBuilder();
            while (pos < line.length()) {
                char c = line.charAt(pos);
                // At top level a separator ends the item, and so does '=' when reading a key,
                // which lets k=v split without spaces.
                if (openBrackets.length() == 0 && (isSeparator(c) || (isKey && c == '='))) {
                    break;
                }
                if (c == '"') {
                    int close = StringEscapeHelper.indexOfClosingQuote(line, pos);
                    if (close < 0) {
                        throw new IllegalArgumentException("Unterminated quote at position "+pos+" in: "+line);
                    }
                    // Jumps to the closing quote so that separators and brackets inside quotes are
                    // ignored; the pos++ below then steps past it, and the quotes stay in the raw
                    // text.
                    pos = close;
                } else if ("[({".indexOf(c) >= 0) {
                    openBrackets.append(c);
                } else if ("])}".indexOf(c) >= 0) {
                    // a closing bracket that matches no open one is plain text
                    int last = openBrackets.length()-1;
                    // Matches by index in the two strings, e.g. '(' and ')' are both at index 1.
                    // In [a(b)] the ')' pops '(' and the ']' pops '['. In [a) the ')' is plain
                    // text and '[' stays open, so the check after the loop throws.
                    if (last >= 0 && "[({".indexOf(openBrackets.charAt(last)) == "])}".indexOf(c)) {
                        openBrackets.setLength(last);
                    }
                }
                pos++;
            }
            if (openBrackets.length() > 0) {
                throw new IllegalArgumentException("Unclosed '"+openBrackets.charAt(openBrackets.length()-1)+"' in: "+line);
            }
            return line.substring(start, pos);
        }
    }
}
