/*
 * Combines functors into composite conditions that are re-evaluated on demand, each with a
 * readable message that embeds the messages of its parts. Literal operands are wrapped in
 * Identity, so constants and functors go through the same evaluate path. Messages are built
 * recursively through toString, which prefers a part's getMessage. DESCRIBED swaps in a caller's
 * text for failure reports.
 */
package com.soltator.util.condition;

import com.soltator.util.exception.UserFriendlyMessage;

import java.util.Collection;

public class Conditions {

    /**
     * Falls back to string concatenation, which yields "null" for a null term instead of throwing.
     */
    public static String toString(Object term) {
        if (term instanceof UserFriendlyMessage)
            return ((UserFriendlyMessage) term).getMessage();
        else
            return ""+term;
    }
    
    private static class Equals<T> implements ConditionWithMessage {
        private final Functor<T> arg1;
        private final Functor<T> arg2;
        
        private Equals(Functor<T> arg1, Functor<T> arg2) {
            this.arg1 = arg1;
            this.arg2 = arg2;
        }
        
        /**
         * Null-safe equality: two nulls match, a single null does not, and otherwise v1.equals(v2)
         * decides. Both sides are evaluated before comparing, even when the first is null.
         */
        @Override public Boolean evaluate() {
            T v1 = arg1.evaluate();
            T v2 = arg2.evaluate();
            if (v1 == null) {
                return (v2 == null);
            } else if (v2 == null) {
                return false;
            } else {
                return v1.equals(v2);
            }
        }

        @Override public String getMessage() {
            return "("+Conditions.toString(arg1)+" =?= "+Conditions.toString(arg2)+")";
        }
    }
    
    public static <T> Condition EQUALS(Functor<T> arg1, Functor<T> arg2) {
        return new Equals<T>(arg1, arg2);
    }

    public static <T> Condition EQUALS(Functor<T> arg1, final T arg2) {
        return new Equals<T>(arg1, new Functor.Identity<T>(arg2));
    }

    public static <T> Condition EQUALS(final T arg1, Functor<T> arg2) {
        return new Equals<T>(new Functor.Identity<T>(arg1), arg2);
    }

    public static Condition NOT(final Condition c) {
        return new ConditionWithMessage() {
            @Override public Boolean evaluate() {
                return !c.evaluate();
            }
            @Override public String getMessage() {
                return "NOT("+Conditions.toString(c) +")";
            }};
    }

    /**
     * Returns at the first false part, so later parts are not evaluated; with no parts the loop is
     * skipped and the result is true.
     */
    public static Condition ALL(final Condition... c) {
        return new ConditionWithMessage() {
            @Override public Boolean evaluate() {
                for (Condition ci : c) {
                    if (!ci.evaluate()) {
                        return false;
                    }
                }
                return true;
            }
            @Override public String getMessage() {
                String s = "";
                for (Condition ci : c) {
                    // A comma is prepended only once s is non-empty, so parts join as a,b; if the
                    // first part's message is empty, no comma precedes the next one.
                    s += ((s.length() > 0) ? "," : "") + Conditions.toString(ci);
                }
                return "ALL("+s+")";
            }};
    }
    
    /**
     * Returns at the first true part; with no parts the result is false.
     */
    public static Condition ANY(final Condition... c) {
        return new ConditionWithMessage() {
            @Override public Boolean evaluate() {
                for (Condition ci : c) {
                    if (ci.evaluate()) {
                        return true;
                    }
                }
                return false;
            }
            @Override public String getMessage() {
                String s = "";
                for (Condition ci : c) {
                    s += ((s.length() > 0) ? "," : "") + Conditions.toString(ci);
                }
                return "ANY("+s+")";
            }};
    }    
    
    /**
     * Holds when arg1 compares above arg2, or equal when allowEquality is set. The LESS_THAN
     * factories reuse it by swapping operands.
     */
    private static class GreaterThan<T extends Comparable<T>> implements ConditionWithMessage {
        private final Functor<T> arg1;
        private final Functor<T> arg2;
        private boolean allowEquality;
        
        private GreaterThan(Functor<T> arg1, Functor<T> arg2, boolean allowEquality) {
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.allowEquality = allowEquality;
        }
        
        @Override public Boolean evaluate() {
            // compareTo is called on arg1's value, so a null result from arg1 throws
            // NullPointerException.
            int result = arg1.evaluate().compareTo(arg2.evaluate());
            if (result > 0 || (result == 0 && allowEquality)) {
                return true;
            } else {
                return false;
            }
        }

        @Override public String getMessage() {
            return "("+Conditions.toString(arg1)+" <"+(allowEquality ? "=" : "")+" "+Conditions.toString(arg2)+")";
        }
    }
    
    public static <T extends Comparable<T>> Condition GREATER_THAN(Functor<T> arg1, T arg2) {
        return new GreaterThan<T>(arg1, new Functor.Identity<T>(arg2), false);
    }

    /**
     * The literal becomes arg1: with arg2 = 10 and a functor yielding 7, compareTo(10, 7) > 0, so
     * the condition is true.
     */
    public static <T extends Comparable<T>> Condition LESS_THAN(Functor<T> arg1, T arg2) {
        return new GreaterThan<T>(new Functor.Identity<T>(arg2), arg1, false);
    }
    
    public static <T extends Comparable<T>> Condition GREATER_THAN_OR_EQUALS(Functor<T> arg1, T arg2) {
        return new GreaterThan<T>(arg1, new Functor.Identity<T>(arg2), true);
    }

    public static <T extends Comparable<T>> Condition LESS_THAN_OR_EQUALS(Functor<T> arg1, T arg2) {
        return new GreaterThan<T>(new Functor.Identity<T>(arg2), arg1, true);
    }

    /**
     * Two GreaterThan checks joined by ALL: arg above lower, and upper above arg. With lower 1,
     * upper 5 and inclusive false, a value of 5 fails the second check; with inclusive true it
     * passes.
     */
    public static <T extends Comparable<T>> Condition BETWEEN(Functor<T> arg, T lower, T upper, boolean inclusive) {
        return ALL(new GreaterThan<T>(arg, new Functor.Identity<T>(lower), inclusive), new GreaterThan<T>(new Functor.Identity<T>(upper), arg, inclusive));
    }
    
    /**
     * A null collection counts as not empty, so the condition is false until the functor returns
     * an actual empty collection.
     */
    public static <T> ConditionWithMessage IS_EMPTY(final Functor<? extends Collection<? extends T>> arg) {
        return new ConditionWithMessage() {
            @Override public Boolean evaluate() {
                Collection<?> v1 = arg.evaluate();
                return v1 != null && v1.isEmpty();
            }
            @Override public String getMessage() {
                return "("+Conditions.toString(arg)+" =?= [])";
            }
        };
    }
    
    /**
     * Base for custom conditions: subclasses supply evaluate, and the message given here is
     * returned unchanged.
     */
    public static abstract class AbstractCondition implements ConditionWithMessage {
        
        private String message;
        
        public AbstractCondition(String message) {
            this.message = message;
        }

        @Override public String getMessage() {
            return message;
        }
    }
    
    /**
     * Passes evaluation to target unchanged and replaces only the message; includeTargetMessage
     * appends the target's own message in parentheses.
     */
    private static class Described implements ConditionWithMessage {
        
        String failureMessage;
        boolean includeTargetMessage;
        Condition target;
        
        public Described(String failureMessage, boolean includeTargetMessage, Condition target) {
            this.failureMessage = failureMessage;
            this.includeTargetMessage = includeTargetMessage;
            this.target = target;
        }
        
        @Override
        public Boolean evaluate() {
            return target.evaluate();
        }

        @Override
        public String getMessage() {
            return failureMessage + (!includeTargetMessage ? "" : " ("+Conditions.toString(target)+")");
        }
        
        @Override
        public String toString() {
            return "Described[" + getMessage()+"]";
        }
        
    }
    
    public static Condition DESCRIBED(String failureMessage, boolean includeTargetMessage, Condition target) {
        return new Described(failureMessage, includeTargetMessage, target);
    }
    
    /**
     * True once the thread has terminated; a thread that has not been started is also not alive,
     * so it counts as dead here.
     */
    public static Condition THREAD_DEATH(final Thread t) {
        return new ConditionWithMessage() {
            @Override public Boolean evaluate() {
                return (!t.isAlive());
            }
            @Override public String getMessage() {
                return "Thread "+t+" should be dead (in state "+t.getState()+")";
            }
        };
    }
    
    /**
     * Joins Condition with UserFriendlyMessage so that toString above can print a readable
     * description of each composite.
     */
    public interface ConditionWithMessage extends Condition, UserFriendlyMessage {
    }
    
}
