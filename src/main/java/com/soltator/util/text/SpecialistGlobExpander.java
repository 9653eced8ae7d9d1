/*
 * Fixes three brace-expansion settings at construction and passes them to WildcardGlobHelper on
 * every expansion, so one instance expands all globs the same way. Matching expands a pattern
 * first and then tests each brace-free result against the text.
 */
package com.soltator.util.text;

import com.soltator.util.exception.ExceptionUtils;

import java.util.List;

/**
 * Expands the brace syntax of glob patterns into a list of brace-free globs,
 * which can then be matched with WildcardGlobHelper.isNoBraceGlobMatched().
 */
public class SpecialistGlobExpander {

    private boolean expandNumericRanges;

    private WildcardGlobHelper.PhraseTreatment quoteTreatment;

    private WildcardGlobHelper.PhraseTreatment parenthesesTreatment;


    public SpecialistGlobExpander(boolean expandNumericRanges,
                         WildcardGlobHelper.PhraseTreatment quoteTreatment,
                         WildcardGlobHelper.PhraseTreatment parenthesesTreatment) {

        this.expandNumericRanges = expandNumericRanges;
        this.quoteTreatment = quoteTreatment;
        this.parenthesesTreatment = parenthesesTreatment;
    }

    public List<String> expand(String glob) throws WildcardGlobHelper.InvalidPatternException {
        return WildcardGlobHelper.getGlobsAfterBraceExpansion(glob, expandNumericRanges, quoteTreatment, parenthesesTreatment);
    }

    public boolean isGlobMatchedNumeric(String globPattern, String targetText)
            throws WildcardGlobHelper.InvalidPatternException
    {
        // Returns true at the first expanded pattern that matches; an expansion that yields no
        // patterns matches nothing.
        List<String> patterns = expand(globPattern);

        for (String p : patterns) {
            if (WildcardGlobHelper.isNoBraceGlobMatched(p, targetText)) {
                return true;
            }
        }
        return false;
    }

    public String[] expandToArrayUnchecked(String glob) {
        try {
            return expand(glob).toArray(new String[0]);
        }
        catch (WildcardGlobHelper.InvalidPatternException e) {
            // Passes the checked InvalidPatternException through ExceptionUtils.throwRuntime; the
            // throw keyword lets the compiler treat this branch as ending.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
