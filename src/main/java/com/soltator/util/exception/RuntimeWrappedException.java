/*
 * Unchecked exception that wraps one or more causes. The standard getCause holds the first cause,
 * and the full list is kept for getAllTargetExceptions. ExceptionUtils creates it for checked
 * throwables and for lists of failures. Its unwrapThrowable descends through getCause.
 */
package com.soltator.util.exception;

import com.soltator.util.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public class RuntimeWrappedException extends RuntimeException implements CloudsoftException {
    private static final long serialVersionUID = 6110995537064639587L;
    /**
     * Empty only when built from a message alone; otherwise it holds the single cause or the list
     * passed in.
     */
    private final List<? extends Throwable> causes;

    public RuntimeWrappedException(String message) {
        super(message);
        this.causes = Collections.emptyList();
    }

    public RuntimeWrappedException(String message, @NonNull Throwable cause) {
        super(message, cause);
        this.causes = Collections.singletonList(cause);
    }

    public RuntimeWrappedException(@NonNull Throwable cause) {
        super(cause);
        this.causes = Collections.singletonList(cause);
    }
    
    public RuntimeWrappedException(String message, @NonNull List<? extends Throwable> causes) {
        // The first list element becomes the standard cause. An empty list makes get(0) throw
        // IndexOutOfBoundsException. ExceptionUtils.toRuntime only uses this constructor for lists
        // of two or more.
        super(message, causes.get(0));
        this.causes = causes;
    }

    @NonNull
    public Throwable getTargetException() {
        return getCause();
    }
    
    /** All causes of this exception; empty if there are none */
    public List<Throwable> getAllTargetExceptions() {
        // unmodifiableList gives a read-only view, not a copy. The list-taking constructor stores
        // the caller's list as it is, so later changes to that list show through here.
        return Collections.unmodifiableList(causes);
    }
}
