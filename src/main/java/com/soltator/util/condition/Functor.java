/*
 * Defines the zero-argument evaluator that conditions are built from, along with helpers: Identity
 * returns a fixed value, FunctorWithMessage adds a readable description, and
 * AbstractParametrisedFunctor takes an input and keeps a message given at construction.
 */
package com.soltator.util.condition;

import com.soltator.util.exception.UserFriendlyMessage;

public interface Functor<T> {

    T evaluate();
    
    public static interface FunctorWithMessage<T> extends Functor<T>, UserFriendlyMessage {
    }
    
    /**
     * Lets a constant stand where a Functor is expected; the comparison factories in Conditions
     * wrap their literal arguments this way. Its message is the value's string form, or "null"
     * when the value is null.
     */
    public static class Identity<T> implements FunctorWithMessage<T> {
       
        private final T value;
        
        public Identity(T value) {
            this.value = value;
        }
        
        @Override public T evaluate() {
            return value;
        }

        @Override
        public String getMessage() {
            return ""+value;
        }
    }
    
    public static abstract class AbstractUserFriendlyMessage implements UserFriendlyMessage {
        
        private String message;
        
        public AbstractUserFriendlyMessage(String message) {
            this.message = message;
        }

        @Override public String getMessage() {
            return message;
        }
    }
    
    public static interface ParametrisedFunctor<P, T> {
        T evaluate(P input);
    }
    
    public static abstract class AbstractParametrisedFunctor<P, T> extends AbstractUserFriendlyMessage implements ParametrisedFunctor<P, T> {
        public AbstractParametrisedFunctor(String message) {
            super(message);
        }
    }
}
