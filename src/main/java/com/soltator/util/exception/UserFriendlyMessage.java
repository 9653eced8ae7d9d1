package com.soltator.util.exception;

import com.soltator.util.annotation.NonNull;

/**
 * Marks a throwable whose message is meant to be shown to the user.
 */
public interface UserFriendlyMessage {
    /**
     * UncaughtHandlerLogging logs implementations with this message only, without a stack trace.
     */
    @NonNull public String getMessage();
}
