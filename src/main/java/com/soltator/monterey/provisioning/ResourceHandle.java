/*
 * One node creation, identified by creation id and location. The creator reports the result
 * through onSuccess or onFailure, and callers check isDone or block in waitForDone.
 */
package com.soltator.monterey.provisioning;

import com.soltator.monterey.location.api.MontereyLocation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public interface ResourceHandle {
    
    String getCreationId();
    
    MontereyLocation getMontereyLocation();

    boolean waitForDone(long timesToWait, TimeUnit timeUnitToWait) throws InterruptedException, ExecutionException;

    boolean isDone();

    void onSuccess();

    void onFailure(Exception e);
}
