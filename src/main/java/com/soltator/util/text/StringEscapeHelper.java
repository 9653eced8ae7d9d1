package com.soltator.util.text;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Escaping and quoting of strings: as Java string literals (escape, wrap in double quotes, and
 * the inverse), and as a single bash argument.
 */
public class StringEscapeHelper {

    private StringEscapeHelper() {}

    /**
     * Escapes the string so it can go between quotes in Java source, within either double or
     * single quotes, or in Groovy source within single quotes only, as '$' is not escaped:
     * backslash, both quote characters and control characters are escaped. Other characters,
     * including non-ASCII ones, are kept as they are.
     */
    public static String escapeJavaString(String value) {
        StringBuilder result = new StringBuilder(value.length()+8);
        for (int i = 0; i < value.length(); i++) {
            appendEscaped(value.charAt(i), result);
        }
        return result.toString();
    }

    private static void appendEscaped(char c, StringBuilder out) {
        switch (c) {
            case '\\': out.append("\\\\"); break;
            case '"': out.append("\\\""); break;
            case '\'': out.append("\\'"); break;
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            case '\t': out.append("\\t"); break;
            case '\b': out.append("\\b"); break;
            case '\f': out.append("\\f"); break;
            default:
                if (c < 0x20 || c == 0x7f) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
        }
    }

    /** Returns the string as a Java string literal: escaped, inside double quotes. */
    public static String wrapJavaString(String value) {
        return "\"" + escapeJavaString(value) + "\"";
    }

    /** Writes the string as a Java string literal to the writer. */
    public static void wrapJavaString(String value, Writer out) throws IOException {
        out.write(wrapJavaString(value));
    }

    /**
     * True if the string is a single double-quoted literal: it starts with a quote and its first
     * unescaped closing quote is the last character. So "a" is wrapped, while "a" + "b" and "a\"
     * are not.
     */
    public static boolean isWrappedInQuotes(String s) {
        if (s == null || s.length() < 2 || s.charAt(0) != '"') return false;
        return indexOfClosingQuote(s, 0) == s.length()-1;
    }

    /**
     * Given the index of an opening double quote, returns the index of the quote that closes it,
     * skipping backslash escapes, or -1 if there is none.
     */
    static int indexOfClosingQuote(String s, int openIndex) {
        for (int i = openIndex+1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                return i;
            }
        }
        return -1;
    }

    /**
     * The inverse of {@link #wrapJavaString(String)}: removes the quotes and resolves the escapes.
     * 
     * @throws IllegalArgumentException if the string is not a single quoted literal, or holds an
     *         invalid escape
     */
    public static String unwrapJavaString(String s) {
        if (!isWrappedInQuotes(s)) {
            throw new IllegalArgumentException("String is not wrapped in quotes: "+s);
        }
        return unescapeJavaString(s.substring(1, s.length()-1));
    }

    /**
     * Resolves Java escapes: \\ \" \' \n \r \t \b \f, octal escapes and unicode escapes.
     */
    static String unescapeJavaString(String s) {
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                result.append(c);
                continue;
            }
            if (i+1 >= s.length()) {
                throw new IllegalArgumentException("Incomplete escape at end of string: "+s);
            }
            char e = s.charAt(++i);
            switch (e) {
                case '\\': result.append('\\'); break;
                case '"': result.append('"'); break;
                case '\'': result.append('\''); break;
                case 'n': result.append('\n'); break;
                case 'r': result.append('\r'); break;
                case 't': result.append('\t'); break;
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'u':
                    // Java allows several u's in a unicode escape, e.g. \\uuu0041
                    while (i+1 < s.length() && s.charAt(i+1) == 'u') i++;
                    if (i+4 >= s.length()) {
                        throw new IllegalArgumentException("Incomplete unicode escape in string: "+s);
                    }
                    try {
                        result.append((char) Integer.parseInt(s.substring(i+1, i+5), 16));
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Invalid unicode escape in string: "+s);
                    }
                    i += 4;
                    break;
                default:
                    if (e >= '0' && e <= '7') {
                        // octal escape: up to three digits, value at most 0377
                        int end = i+1;
                        int maxLength = (e <= '3') ? 3 : 2;
                        while (end < s.length() && end-i < maxLength && s.charAt(end) >= '0' && s.charAt(end) <= '7') end++;
                        result.append((char) Integer.parseInt(s.substring(i, end), 8));
                        i = end-1;
                    } else {
                        throw new IllegalArgumentException("Invalid escape '\\"+e+"' in string: "+s);
                    }
            }
        }
        return result.toString();
    }

    /**
     * Parses a list of quoted Java strings separated by the separator, with optional whitespace
     * around each item: for example <code>"a", "b\"c"</code> with separator "," gives [a, b"c].
     * A blank string gives an empty list.
     * 
     * @throws IllegalArgumentException if an item is not quoted, or items are not separated by
     *         the separator
     */
    public static List<String> unwrapQuotedJavaStringList(String s, String separator) {
        List<String> result = new ArrayList<String>();
        int i = skipWhitespace(s, 0);
        if (i >= s.length()) return result;
        while (true) {
            if (s.charAt(i) != '"') {
                throw new IllegalArgumentException("Expected a quoted string at position "+i+" of: "+s);
            }
            int close = indexOfClosingQuote(s, i);
            if (close < 0) {
                throw new IllegalArgumentException("Unterminated quoted string at position "+i+" of: "+s);
            }
            result.add(unescapeJavaString(s.substring(i+1, close)));
            i = skipWhitespace(s, close+1);
            if (i >= s.length()) return result;
            if (!s.startsWith(separator, i)) {
                throw new IllegalArgumentException("Expected '"+separator+"' at position "+i+" of: "+s);
            }
            i = skipWhitespace(s, i+separator.length());
            if (i >= s.length()) {
                throw new IllegalArgumentException("Missing item after final '"+separator+"' in: "+s);
            }
        }
    }

    private static int skipWhitespace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /**
     * Quotes the string as one bash argument: it goes inside single quotes, where bash expands
     * nothing, and each embedded single quote becomes '\'' (close, escaped quote, reopen).
     * Newlines are kept, so a multi-line value stays one argument.
     */
    public static String wrapBash(String value) {
        StringBuilder result = new StringBuilder(value.length()+2);
        result.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'') {
                result.append("'\\''");
            } else {
                result.append(c);
            }
        }
        result.append('\'');
        return result.toString();
    }
}
