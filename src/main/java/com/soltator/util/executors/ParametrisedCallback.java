/*
 * Receives either a result on success or the error on failure.
 */
package com.soltator.util.executors;

public interface ParametrisedCallback<U> {
    public void onSuccess(U res);
    public void onFailure(Throwable error);
}
