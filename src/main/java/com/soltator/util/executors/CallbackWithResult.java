/*
 * Completion callback that receives the result on success or the failure's throwable.
 */
package com.soltator.util.executors;

public interface CallbackWithResult<T> {

    public void onSuccess(T result);

    public void onFailure(Throwable error);
}
