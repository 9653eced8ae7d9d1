/*
 * Matches text against globs and expands brace alternatives into plain globs. isGlobMatched runs
 * the full brace expansion first, with numeric ranges off and quotes and parentheses ordinary,
 * then tries each brace-free result with isNoBraceGlobMatched until one matches. BraceExpander
 * does the expansion with a set of index finders that all step over a backslash and the character
 * after it. Escapes therefore pass through expansion unchanged and are only interpreted by the
 * matcher.
 */
package com.soltator.util.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Glob matching with <code>*</code> (any run of characters, including none), <code>?</code> (any
 * one character) and brace alternatives <code>{a,b}</code>, which may nest. A backslash makes the
 * next character literal.
 * <p>
 * Brace expansion turns one glob into several brace-free globs, e.g. <code>us-{east,west}-*</code>
 * into <code>us-east-*</code> and <code>us-west-*</code>. Optionally an alternative that is a
 * numeric range expands to each number: <code>node{1-3}</code> gives node1, node2, node3, and
 * <code>{08-10}</code> keeps the width: 08, 09, 10.
 */
public class WildcardGlobHelper {

    /**
     * How a phrase inside double quotes, or inside parentheses, is handled in brace expansion.
     */
    public enum PhraseTreatment {
        /** The quote or parenthesis characters are ordinary characters. */
        NOT_A_SPECIAL_CHAR,
        /** The phrase is kept whole: commas and braces inside it are literal. */
        INTERIOR_NOT_EXPANDABLE,
        /** Commas inside the phrase do not split alternatives, but braces inside it are expanded. */
        INTERIOR_EXPANDABLE
    }

    /**
     * Checked exception for unbalanced braces, quotes or parentheses, or an unparsable numeric
     * range, found during brace expansion.
     */
    public static class InvalidPatternException extends Exception {
        private static final long serialVersionUID = -1969068264338310749L;

        public InvalidPatternException(String msg) {
            super(msg);
        }
    }

    /**
     * Two unsigned digit runs joined by a hyphen, with optional whitespace around each part, such
     * as " 1 - 3 "; a negative bound never matches.
     */
    private static final Pattern NUMERIC_RANGE = Pattern.compile("\\s*(\\d+)\\s*-\\s*(\\d+)\\s*");

    private WildcardGlobHelper() {}

    /**
     * True if the text matches the glob, with brace alternatives (no numeric ranges; quotes and
     * parentheses are ordinary characters).
     * 
     * @throws InvalidPatternException if the braces are unbalanced
     */
    public static boolean isGlobMatched(String glob, String text) throws InvalidPatternException {
        // Expansion finishes before any matching, so an unbalanced brace throws even if an early
        // glob would have matched.
        for (String g : getGlobsAfterBraceExpansion(glob, false, PhraseTreatment.NOT_A_SPECIAL_CHAR, PhraseTreatment.NOT_A_SPECIAL_CHAR)) {
            if (isNoBraceGlobMatched(g, text)) return true;
        }
        return false;
    }

    /**
     * True if the whole text matches the glob, where only <code>*</code>, <code>?</code> and
     * backslash are special; braces are ordinary characters.
     */
    public static boolean isNoBraceGlobMatched(String glob, String text) {
        // Greedy scan with one backtrack point. A '*' first takes nothing, and each later mismatch
        // hands it one more text character and restarts the glob just after it. Example, "a*c"
        // against "abbc": 'a' matches and the '*' takes nothing. 'c' then fails on 'b' twice while
        // the '*' grows to "bb". Finally 'c' matches and the glob is used up.
        int g = 0, t = 0;
        // position in the glob just after the last '*', and the text position it is matched up to
        int starGlob = -1, starText = -1;
        while (t < text.length()) {
            if (g < glob.length()) {
                char c = glob.charAt(g);
                if (c == '*') {
                    // Record the glob position after the '*' and the text position it starts from;
                    // the glob advances but the text does not, so the '*' takes nothing yet.
                    starGlob = ++g;
                    starText = t;
                    continue;
                }
                if (c == '?') {
                    g++; t++;
                    continue;
                }
                int next = g+1;
                // An escaped character is compared literally, so "\*" only matches a '*'; a
                // backslash that ends the glob is itself a literal backslash.
                if (c == '\\' && next < glob.length()) {
                    c = glob.charAt(next++);
                }
                if (c == text.charAt(t)) {
                    g = next; t++;
                    continue;
                }
            }
            // mismatch: let the last '*' take one more character, or fail if there is none
            if (starGlob < 0) return false;
            // Restart the glob after the '*' and move the text to one past the '*''s previous end;
            // this also covers a glob used up while text remains, provided a '*' was seen.
            g = starGlob;
            t = ++starText;
        }
        while (g < glob.length() && glob.charAt(g) == '*') g++;
        return g == glob.length();
    }

    /**
     * Expands all braces in the glob, giving brace-free globs in order (left alternatives first).
     * A glob without braces gives itself.
     * 
     * @param expandNumericRanges whether an alternative such as <code>1-3</code> gives 1, 2, 3
     * @param quoteTreatment how phrases in double quotes are handled
     * @param parenthesesTreatment how phrases in parentheses are handled
     * @throws InvalidPatternException if braces, quotes (unless ordinary) or parentheses (unless
     *         ordinary) are unbalanced
     */
    public static List<String> getGlobsAfterBraceExpansion(String glob, boolean expandNumericRanges,
            PhraseTreatment quoteTreatment, PhraseTreatment parenthesesTreatment) throws InvalidPatternException {
        return new BraceExpander(glob, expandNumericRanges, quoteTreatment, parenthesesTreatment).expand(glob);
    }

    /**
     * Recursive brace expansion over substrings of one glob. The numeric-range switch and the two
     * phrase treatments decide what the index finders skip, and fullGlob is kept only to name the
     * whole glob in error messages.
     */
    private static class BraceExpander {
        private final String fullGlob;
        private final boolean expandNumericRanges;
        private final PhraseTreatment quoteTreatment;
        private final PhraseTreatment parenthesesTreatment;

        BraceExpander(String fullGlob, boolean expandNumericRanges, PhraseTreatment quoteTreatment, PhraseTreatment parenthesesTreatment) {
            this.fullGlob = fullGlob;
            this.expandNumericRanges = expandNumericRanges;
            this.quoteTreatment = (quoteTreatment != null) ? quoteTreatment : PhraseTreatment.NOT_A_SPECIAL_CHAR;
            this.parenthesesTreatment = (parenthesesTreatment != null) ? parenthesesTreatment : PhraseTreatment.NOT_A_SPECIAL_CHAR;
        }

        /**
         * Splits at the first top-level brace into prefix, interior and rest. The rest is expanded
         * recursively once, and each alternative of the interior is expanded on its own, which
         * handles nested braces. Results are joined as prefix + alternative + suffix, with the
         * suffix varying fastest: "a{b,c}{1,2}" gives ab1, ab2, ac1, ac2. "x{}" gives "x", and
         * "x{a,}" gives "xa" and "x".
         */
        List<String> expand(String glob) throws InvalidPatternException {
            int open = findOpenBrace(glob);
            if (open < 0) {
                return Collections.singletonList(glob);
            }
            int close = findMatchingClose(glob, open);
            String prefix = glob.substring(0, open);
            List<String> suffixes = expand(glob.substring(close+1));

            List<String> result = new ArrayList<String>();
            for (String alternative : splitAlternatives(glob.substring(open+1, close))) {
                for (String expandedAlternative : expandAlternative(alternative)) {
                    for (String suffix : suffixes) {
                        result.add(prefix + expandedAlternative + suffix);
                    }
                }
            }
            return result;
        }

        private List<String> expandAlternative(String alternative) throws InvalidPatternException {
            // A range is only recognised as a whole alternative, so "{1-3,7}" gives 1, 2, 3, 7
            // while "{a1-3}" is expanded as an ordinary glob.
            if (expandNumericRanges) {
                Matcher m = NUMERIC_RANGE.matcher(alternative);
                if (m.matches()) {
                    return expandNumericRange(m.group(1), m.group(2));
                }
            }
            return expand(alternative);
        }

        /**
         * Counts from start to end inclusive, upwards or downwards: "3-1" gives 3, 2, 1 and "5-5"
         * gives 5. Digit runs too long for a long are reported as an invalid range.
         */
        private List<String> expandNumericRange(String from, String to) throws InvalidPatternException {
            long start, end;
            try {
                start = Long.parseLong(from);
                end = Long.parseLong(to);
            } catch (NumberFormatException e) {
                throw new InvalidPatternException("Invalid numeric range "+from+"-"+to+" in glob: "+fullGlob);
            }
            // a bound written with a leading zero fixes the width, e.g. 08-10
            boolean padded = (from.length() > 1 && from.charAt(0) == '0') || (to.length() > 1 && to.charAt(0) == '0');
            // The width is the longer bound: "08-10" gives width 2, so 8 and 9 become 08 and 09
            // while 10 stays. "1-010" gives 001 to 010, and unpadded ranges use width 0, which
            // adds no zeros.
            int width = padded ? Math.max(from.length(), to.length()) : 0;
            List<String> result = new ArrayList<String>();
            long step = (start <= end) ? 1 : -1;
            for (long i = start; ; i += step) {
                StringBuilder number = new StringBuilder(Long.toString(i));
                while (number.length() < width) number.insert(0, '0');
                result.add(number.toString());
                if (i == end) break;
            }
            return result;
        }

        private PhraseTreatment treatmentOf(char ch) {
            if (ch == '"') return quoteTreatment;
            if (ch == '(') return parenthesesTreatment;
            return PhraseTreatment.NOT_A_SPECIAL_CHAR;
        }

        /** Phrases whose braces are literal are skipped whole when looking for braces. */
        private boolean hidesBraces(char ch) {
            return treatmentOf(ch) == PhraseTreatment.INTERIOR_NOT_EXPANDABLE;
        }

        /** Any special phrase is skipped whole when looking for the commas between alternatives. */
        private boolean hidesCommas(char ch) {
            // Both INTERIOR treatments hide commas, but only INTERIOR_NOT_EXPANDABLE also hides
            // braces. This lets braces inside an INTERIOR_EXPANDABLE phrase be expanded while its
            // commas stay literal.
            return treatmentOf(ch) != PhraseTreatment.NOT_A_SPECIAL_CHAR;
        }

        /**
         * Returns the index of the first '{' to expand, or -1. A '}' before any '{' is unbalanced.
         */
        private int findOpenBrace(String glob) throws InvalidPatternException {
            for (int i = 0; i < glob.length(); i++) {
                char ch = glob.charAt(i);
                if (ch == '\\') {
                    i++;
                } else if (ch == '{') {
                    return i;
                } else if (ch == '}') {
                    throw new InvalidPatternException("Unbalanced braces (unexpected '}') in glob: "+fullGlob);
                } else if (hidesBraces(ch)) {
                    i = findPhraseEnd(glob, i);
                }
            }
            return -1;
        }

        /** Given the index of a '{', returns the index of the '}' that closes it. */
        private int findMatchingClose(String glob, int open) throws InvalidPatternException {
            for (int i = open+1; i < glob.length(); i++) {
                char ch = glob.charAt(i);
                if (ch == '\\') {
                    i++;
                } else if (ch == '}') {
                    return i;
                } else if (ch == '{') {
                    i = findMatchingClose(glob, i);
                } else if (hidesBraces(ch)) {
                    i = findPhraseEnd(glob, i);
                }
            }
            throw new InvalidPatternException("Unbalanced braces (no '}' for '{') in glob: "+fullGlob);
        }

        /** Returns the index of the next top-level comma in a brace interior, from start, or -1. */
        private int findComma(String body, int start) throws InvalidPatternException {
            // Only used on a brace interior; nested braces and comma-hiding phrases are stepped
            // over whole, so the interior "a,{b,c}" has one top-level comma.
            for (int i = start; i < body.length(); i++) {
                char ch = body.charAt(i);
                if (ch == '\\') {
                    i++;
                } else if (ch == ',') {
                    return i;
                } else if (ch == '{') {
                    i = findMatchingClose(body, i);
                } else if (hidesCommas(ch)) {
                    i = findPhraseEnd(body, i);
                }
            }
            return -1;
        }

        /** Given the index of an opening quote or parenthesis, returns the index of its end. */
        private int findPhraseEnd(String glob, int open) throws InvalidPatternException {
            // A quote ends at the next unescaped quote after the opener, hence i > open. For a
            // parenthesis, depth counts from the opener itself, so "(a(b)c)" ends at its last ')'.
            char opener = glob.charAt(open);
            int depth = 0;
            for (int i = open; i < glob.length(); i++) {
                char ch = glob.charAt(i);
                if (ch == '\\') {
                    i++;
                } else if (opener == '"') {
                    if (ch == '"' && i > open) return i;
                } else if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    if (--depth == 0) return i;
                }
            }
            throw new InvalidPatternException("Unterminated "+(opener == '"' ? "quote" : "parenthesis")+" in glob: "+fullGlob);
        }

        /** Splits the interior of a brace pair at its top-level commas. */
        private List<String> splitAlternatives(String body) throws InvalidPatternException {
            // Always yields at least one alternative: an empty interior gives one empty string,
            // and a trailing comma adds an empty last alternative.
            List<String> result = new ArrayList<String>();
            int start = 0;
            int comma;
            while ((comma = findComma(body, start)) >= 0) {
                result.add(body.substring(start, comma));
                start = comma+1;
            }
            result.add(body.substring(start));
            return result;
        }
    }
}
