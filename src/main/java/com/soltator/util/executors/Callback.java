/*
 * Completion callback that reports either success or the throwable of a failure; NOOP ignores
 * both. Sub-interfaces also report each finished item, one of them with an extra parameter.
 */
package com.soltator.util.executors;

public interface Callback {
    public static final Callback NOOP = new Callback() {
        @Override public void onFailure(Throwable error) { }
        @Override public void onSuccess() { }
    };
    
    public void onSuccess();

    public void onFailure(Throwable error);

    public interface MultiItemCallback<T> extends Callback {
        public void onItemComplete(T item);
    }
    public interface MultiItemParametrisedCallback<T,U> extends Callback {
        public void onItemComplete(T item, U param);
    }
}
