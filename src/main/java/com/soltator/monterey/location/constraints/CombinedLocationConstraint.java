/*
 * Combines child location constraints under one connector word (ALL_OF, ANY_OF or NONE_OF), and
 * accepts a location by counting how many children accept it against three limits set from that
 * word. Instances come from the static factories or from parsing a string of the form
 * WORD(child,child,...), where each child token is instantiated through a class-loading context.
 * getFullText builds the same shape from each child's text, and getConstructionString builds it
 * from each child's generated constructor call. Equality depends on the word and the ordered child
 * list.
 */
package com.soltator.monterey.location.constraints;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.StringConstructible;
import com.soltator.util.text.QuotedStringTokenizer;

import java.util.ArrayList;
import java.util.List;

public class CombinedLocationConstraint implements LocationConstraint, StringConstructible.StringConstructibleWithClassLoadingContext {
    private static final long serialVersionUID = 4731158460150211072L;

    /**
     * Kept exactly as given, so getFullText, equals and hashCode reflect this word;
     * setValuesForWord derives the three limits below from it.
     */
    private String connectorWord;
    /**
     * In the three limits a negative value means no limit. The two max limits can make accepts
     * return early, while minTrueRequired is checked only after every child has been counted.
     */
    private int minTrueRequired;
    private int maxTrueAllowed;
    private int maxFalseAllowed;

    /**
     * The constraints list is initialised at its declaration, which runs before this constructor
     * body, so the list exists before the adds here.
     */
    private CombinedLocationConstraint(String connectorWord, LocationConstraint... constraints) {
        setValuesForWord(connectorWord);

        for (LocationConstraint c : constraints) {
            this.constraints.add(c);
        }
    }

    /** This constructor parse a combined constraint given as a string */
    public CombinedLocationConstraint(String stringConstructible) {
        this(stringConstructible, ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
    }

    public CombinedLocationConstraint(String stringConstructible, ClassLoadingContext loader) {
        // Parsing assumes the WORD(...) form: the text before the first '(' is the word, and the
        // last character is dropped as the closing parenthesis without being checked. For example,
        // ANY_OF(a,b) gives the word ANY_OF and the parameter text a,b.
        int paren = stringConstructible.indexOf('(');
        if (paren < 0) {
            throw new IllegalArgumentException("Invalid parameter: " + stringConstructible);
        }
        String connector = stringConstructible.substring(0, paren);
        setValuesForWord(connector);

        String params = stringConstructible.substring(paren + 1, stringConstructible.length() - 1);

        // Splits the parameter text on commas, with the double quote given as the quote character.
        QuotedStringTokenizer qst = new QuotedStringTokenizer(params, "\"", true, ",", false);

        while (qst.hasMoreTokens()) {
            String token = qst.nextToken();

            try {
                constraints.add((LocationConstraint) loader.instantiate(token));
            } catch (Throwable e) {
                throw new IllegalArgumentException("Invalid argument to constructor of CombinedLocationConstraint " + connectorWord + ": "
                        + token, e);
            }
        }
    }

    private void setValuesForWord(String cw) {
        connectorWord = cw;

        // ALL_OF allows zero rejections, ANY_OF needs at least one acceptance, and NONE_OF allows
        // zero acceptances; -1 leaves a limit open.
        if (cw.equals("ALL_OF")) {
            setValues(-1, -1, 0);

        } else if (cw.equals("ANY_OF")) {
            setValues(1, -1, -1);

        } else if (cw.equals("NONE_OF")) {
            setValues(-1, 0, -1);
        }
    }

    private void setValues(int minTrueRequired, int maxTrueAllowed, int maxFalseAllowed) {
        this.minTrueRequired = minTrueRequired;
        this.maxTrueAllowed = maxTrueAllowed;
        this.maxFalseAllowed = maxFalseAllowed;
    }

    public static CombinedLocationConstraint ALL_OF(LocationConstraint... constraints) {
        return new CombinedLocationConstraint("ALL_OF", constraints);
    }

    public static CombinedLocationConstraint ANY_OF(LocationConstraint... constraints) {
        return new CombinedLocationConstraint("ANY_OF", constraints);
    }

    public static CombinedLocationConstraint NONE_OF(LocationConstraint... constraints) {
        return new CombinedLocationConstraint("NONE_OF", constraints);
    }

    List<LocationConstraint> constraints = new ArrayList<LocationConstraint>();

    @Override
    public String getFullText() {
        StringBuffer sb = new StringBuffer(connectorWord);
        sb.append("(");
        boolean first = true;
        for (LocationConstraint constraint : constraints) {
            if (!first) {
                sb.append(",");
            }
            sb.append(constraint.getFullText());
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Example: for ALL_OF whose children answer true, false, true, it stops at the second child
     * because numFalse 1 exceeds 0. With no children, ALL_OF and NONE_OF accept, while ANY_OF
     * rejects because 0 < 1.
     */
    public boolean accepts(MontereyLocation location) {
        int numTrue = 0;
        int numFalse = 0;

        for (LocationConstraint constraint : constraints) {

            if (constraint.accepts(location)) {
                numTrue++;
                if (maxTrueAllowed >= 0 && numTrue > maxTrueAllowed) {
                    return false;
                }
            } else {
                numFalse++;
                if (maxFalseAllowed >= 0 && numFalse > maxFalseAllowed) {
                    return false;
                }
            }
        }

        // Of the three words only ANY_OF sets a positive minimum, so this is where ANY_OF rejects
        // when no child accepts.
        if (numTrue < minTrueRequired) {
            return false;
        }

        return true;
    }

    public String getConstructionString() {
        StringBuffer sb = new StringBuffer(connectorWord);
        sb.append("(");
        boolean first = true;
        for (LocationConstraint constraint : constraints) {
            if (!first) {
                sb.append(",");
            }
            // Each child is rendered as a generated constructor call using the default
            // class-loading context, not any loader that was passed at parse time.
            sb.append(StringConstructible.CodeGeneration.getConstructorCallUnsafe(
                    ClassLoadingContext.Defaults.getDefaultClassLoadingContext(),
                    constraint));
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String toString() {
        return getFullText();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CombinedLocationConstraint)) {
            return false;
        }

        CombinedLocationConstraint oc = (CombinedLocationConstraint) obj;

        // Child order matters because List.equals compares element by element, so ALL_OF(a,b) is
        // not equal to ALL_OF(b,a).
        if (!oc.connectorWord.equals(this.connectorWord)) {
            return false;
        }
        if (!oc.constraints.equals(this.constraints)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal instances have equal hashes.
        return connectorWord.hashCode() + constraints.hashCode();
    }
}
