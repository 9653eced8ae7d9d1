/*
 * Installs an uncaught-exception handler on a given thread, before it starts.
 */
package com.soltator.util.exception;

public interface UncaughtHandlerFactory {
    public void applyUncaughtExceptionHandler(Thread t);
}
