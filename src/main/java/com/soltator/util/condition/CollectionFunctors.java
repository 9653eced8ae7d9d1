/*
 * Builds functors over collections and maps for use in conditions: SELF hands back a fixed
 * collection, and the SIZE overloads report an element count read on each evaluate. Each functor
 * also carries a message that shows the current size and contents, so a failing condition can
 * print what it saw.
 */
package com.soltator.util.condition;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionFunctors {

    public static <T> Functor<Collection<T>> SELF(final Collection<T> coll) {
        return new Functor.FunctorWithMessage<Collection<T>>() {
            @Override public Collection<T> evaluate() {
                return coll;
            }
            @Override public String getMessage() {
                return "SELF("+coll+")";
            }
        };
    }
    
    /**
     * Evaluates the wrapped list functor afresh each time, so the size follows whatever list it
     * returns now; getMessage calls it twice more, once for the size and once for the contents.
     */
    public static <T> Functor<Integer> SIZE(final Functor<List<T>> collFunc) {
        return new Functor.FunctorWithMessage<Integer>() {
            @Override public Integer evaluate() {
                return collFunc.evaluate().size();
            }
            @Override public String getMessage() {
                return "SIZE("+evaluate()+")["+collFunc.evaluate()+"]";
            }
        };
    }    

    public static Functor<Integer> SIZE(final Collection<?> coll) {
        return new Functor.FunctorWithMessage<Integer>() {
            @Override public Integer evaluate() {
                return coll.size();
            }
            @Override public String getMessage() {
                return "SIZE("+evaluate()+")["+coll+"]";
            }
        };
    }
    
    public static Functor<Integer> SIZE(final Map<?, ?> coll) {
        return new Functor.FunctorWithMessage<Integer>() {
            @Override public Integer evaluate() {
                return coll.size();
            }
            @Override public String getMessage() {
                return "SIZE("+evaluate()+")["+coll+"]";
            }
        };
    }    
}
