/*
 * Unchecked exception marked as a CloudsoftException. Its constructors only pass the message and
 * cause on to RuntimeException, and it keeps no list of causes.
 */
package com.soltator.util.exception;

import com.soltator.util.annotation.NonNull;

public class WorkInProgressException extends RuntimeException implements CloudsoftException {

    private static final long serialVersionUID = 219936676082225816L;

    public WorkInProgressException() {
        super();
    }

    public WorkInProgressException(String message) {
        super(message);
    }

    public WorkInProgressException(String message, @NonNull Throwable cause) {
        super(message, cause);
    }
}
