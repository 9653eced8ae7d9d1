package com.soltator.monterey.node.api;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

/**
 * 
 * Provides a handle to the significant subsystems in a Monterey node.
 * 
 */
public interface Node {

    /**
     * The communications used to send and receive messages.
     */
    public @NonNull NodeCommunications getCommunications();

    /**
     * Provides access to the node's properties.
     */
    public @NonNull PropertiesContext getProperties();

    /**
     * Provides access to the address of the node in the underlying comms system.
     * 
     * Null denotes that this node cannot be addressed directly.
     */
    public @Nullable("if this node is not addressable") NodeId getAddress();

    /**
     * Accessor; state indicating whether this node is currently in a running state.
     */
    public boolean isRunning();

    /**
     * Node encountered some error/exception that it can't recover from.
     */
    public void error(@NonNull Throwable throwable);

    /**
     * Node encountered some error that it can't recover from.
     */
    public void error(@NonNull String msg);

    /**
     * Node encountered some error/exception that it can't recover from.
     * 
     * @param msg
     *            The message to describe what happened
     * @param throwable
     *            The throwable attached to the error, may be null
     */
    public void error(@Nullable String msg, @Nullable Throwable throwable);
}
