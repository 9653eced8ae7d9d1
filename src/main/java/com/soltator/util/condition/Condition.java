/*
 * Narrows Functor to Boolean results, and adds a parametrised variant whose abstract base stores a
 * fixed message for reporting.
 */
package com.soltator.util.condition;

public interface Condition extends Functor<Boolean> {

    interface ParametrisedCondition<P> extends ParametrisedFunctor<P, Boolean> {}
    
    public static abstract class AbstractParametrisedCondition<P> extends AbstractParametrisedFunctor<P, Boolean> implements ParametrisedCondition<P> {
        public AbstractParametrisedCondition(String message) {
            super(message);
        }
    }
}
