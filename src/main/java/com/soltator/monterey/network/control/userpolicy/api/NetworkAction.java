package com.soltator.monterey.network.control.userpolicy.api;

/**
 * An action that a {@link UserPolicy} runs on the network.
 */
public interface NetworkAction {

    /**
     * Runs the action, using the supplied handle to the monterey service/network/app.
     */
    void run(NetworkHandle handle);
}
