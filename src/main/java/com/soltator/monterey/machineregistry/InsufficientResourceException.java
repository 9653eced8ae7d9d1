/*
 * Unchecked exception thrown by the registry's request methods when no matching machine is free,
 * so callers need not declare it.
 */
package com.soltator.monterey.machineregistry;

/**
 * Thrown when a registry has no free machine to hand out.
 */
public class InsufficientResourceException extends RuntimeException {

    private static final long serialVersionUID = -4424567376412795127L;

    public InsufficientResourceException(String msg) {
        super(msg);
    }

    public InsufficientResourceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
