/*
 * Splits a string into tokens at delimiter characters, treating text between matching quote
 * characters as one unsplittable run. The tokenizer keeps only a position: hasMoreTokens moves it
 * past leading delimiters, and nextToken moves it past the token it returns. Tokens therefore come
 * out in order, and each instance is read once from front to back.
 */
package com.soltator.util.text;

import java.util.NoSuchElementException;

/**
 * Like {@link java.util.StringTokenizer}, but delimiters inside quotes do not split. A quoted
 * section runs from a quote character to the next unescaped occurrence of the same character;
 * a backslash inside quotes escapes the next character, which is kept as it is.
 * <p>
 * For example, with quote chars <code>"</code> and delimiter <code>,</code>, the string
 * <code>a("x,y"),b</code> gives the tokens <code>a("x,y")</code> and <code>b</code>. As with
 * StringTokenizer, empty tokens between adjacent delimiters are skipped.
 */
public class QuotedStringTokenizer {

    private final String string;
    private final String quoteChars;
    private final boolean includeQuotes;
    private final String delimiters;
    private final boolean includeDelimiters;

    /**
     * Index of the next character to examine; it only ever moves forward.
     */
    private int position = 0;

    /**
     * @param includeQuotes whether the quote characters are kept in the tokens
     * @param includeDelimiters whether each delimiter character is returned as a token of its own
     */
    public QuotedStringTokenizer(String string, String quoteChars, boolean includeQuotes, String delimiters, boolean includeDelimiters) {
        this.string = string;
        this.quoteChars = quoteChars;
        this.includeQuotes = includeQuotes;
        this.delimiters = delimiters;
        this.includeDelimiters = includeDelimiters;
    }

    private boolean isDelimiter(char c) {
        return delimiters.indexOf(c) >= 0;
    }

    private void skipDelimiters() {
        // When delimiters are returned as tokens nothing is skipped, so each delimiter character
        // comes back from nextToken on its own.
        if (includeDelimiters) return;
        while (position < string.length() && isDelimiter(string.charAt(position))) {
            position++;
        }
    }

    public boolean hasMoreTokens() {
        skipDelimiters();
        return position < string.length();
    }

    public String nextToken() {
        // hasMoreTokens also skips leading delimiters, so after it the position is at the first
        // character of a token.
        if (!hasMoreTokens()) {
            throw new NoSuchElementException("No more tokens in: "+string);
        }
        if (isDelimiter(string.charAt(position))) {
            // only reached when delimiters are returned as tokens
            return string.substring(position, ++position);
        }

        StringBuilder token = new StringBuilder();
        // 0 means outside quotes; otherwise it holds the quote character that must close the
        // section, so a single quote inside double quotes is plain text.
        char openQuote = 0;
        while (position < string.length()) {
            char c = string.charAt(position);
            if (openQuote == 0) {
                if (isDelimiter(c)) break;
                if (quoteChars.indexOf(c) >= 0) {
                    openQuote = c;
                    if (includeQuotes) token.append(c);
                } else {
                    token.append(c);
                }
            } else if (c == '\\' && position+1 < string.length()) {
                // Inside quotes a backslash and the character after it are both kept, so an
                // escaped quote does not close the section; outside quotes a backslash is ordinary
                // text.
                token.append(c).append(string.charAt(++position));
            } else if (c == openQuote) {
                openQuote = 0;
                if (includeQuotes) token.append(c);
            } else {
                token.append(c);
            }
            position++;
        }
        // An unclosed quoted section runs to the end of the string; with includeQuotes false, a
        // pair of quote marks alone gives an empty token.
        return token.toString();
    }
}
