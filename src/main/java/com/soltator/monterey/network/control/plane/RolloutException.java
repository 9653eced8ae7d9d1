/*
 * Unchecked exception raised for rollout failures, always built by wrapping another throwable.
 */
package com.soltator.monterey.network.control.plane;

public class RolloutException extends RuntimeException {
    private static final long serialVersionUID = -2181123350439498851L;

    public RolloutException(Throwable e) {
        super(e);
    }
}
