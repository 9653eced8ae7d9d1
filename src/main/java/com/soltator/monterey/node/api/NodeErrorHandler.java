package com.soltator.monterey.node.api;

/**
 * 
 * Interface for the {@link Node} to throw back anything that goes wrong.
 * 
 */
public interface NodeErrorHandler {

    /** An error with a node manifested itself */
    public void onNodeError(String msg, Throwable throwable);
}
