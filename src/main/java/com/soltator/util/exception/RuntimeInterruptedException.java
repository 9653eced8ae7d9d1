/*
 * Unchecked wrapper for an InterruptedException that is also a RuntimeWrappedException. So it
 * records its cause in the causes list, and ExceptionUtils.unwrapThrowable looks inside it.
 * Constructors given no cause create a fresh InterruptedException.
 */
package com.soltator.util.exception;

import com.soltator.util.annotation.NonNull;

public class RuntimeInterruptedException extends RuntimeWrappedException {

    private static final long serialVersionUID = -2066766718090525761L;

    public RuntimeInterruptedException() {
        super(new InterruptedException());
    }

    public RuntimeInterruptedException(String message, @NonNull InterruptedException cause) {
        super(message, cause);
    }

    public RuntimeInterruptedException(String message) {
        super(message, new InterruptedException());
    }

    public RuntimeInterruptedException(@NonNull InterruptedException cause) {
        super(cause);
    }
}
