package com.soltator.util.exception;

import com.soltator.util.Loggers;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionUtils {
    private static final Logger LOG = Loggers.getLoggerForClass();
    
    /**
     * Always throws. The RuntimeException return type lets callers write "throw throwRuntime(t)",
     * so the compiler treats that branch as ending.
     */
    public static RuntimeException throwRuntime(Throwable t) {
        return throwRuntime(null, t);
    }
    
    /**
     * Always throws a plain RuntimeException carrying msg, because the cause is null.
     */
    public static RuntimeException throwRuntime(String msg) {
        return throwRuntime(msg, null);
    }

    /**
     * Order matters. Unchecked throwables are rethrown unchanged and msg is dropped. Timeouts and
     * interrupts get their own wrappers before the general wrap. A null t gives a plain
     * RuntimeException.
     */
    public static RuntimeException throwRuntime(String msg, Throwable t) {
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        if (t instanceof TimeoutException) throw new RuntimeTimeoutException(msg, (TimeoutException)t);
        if (t instanceof InterruptedException) throw new RuntimeInterruptedException(msg, (InterruptedException)t);
        if (t==null) throw new RuntimeException(msg);
        throw new RuntimeWrappedException(msg, t);
    }

    /**
     * Checked exceptions are rethrown unchanged. Only a Throwable that is neither an Exception nor
     * an Error gets wrapped.
     */
    public static Exception throwExceptionOrError(Throwable t) throws Exception, Error {
        return throwExceptionOrError(null, t);
    }
    
    public static Exception throwExceptionOrError(String msg, Throwable t) throws Exception, Error {
        if (t instanceof Exception) throw (Exception) t;
        if (t instanceof Error) throw (Error) t;
        throw new RuntimeWrappedException(msg, t);
    }
    
    /**
     * Given a list of throwables, returns a runtime equivalent:
     * <ul>
     * <li>if the list is empty, a {@link RuntimeWrappedException} without a cause;
     * <li>if there is a single element, it is converted as by {@link #toRuntime(String, Throwable)};
     * <li>otherwise, if any element is an interrupt, a {@link RuntimeInterruptedException};
     * <li>otherwise a {@link RuntimeWrappedException} holding all of them.
     * </ul>
     */
    public static RuntimeException toRuntime(List<? extends Throwable> ts) {
        return toRuntime(null, ts);
    }

    /**
     * @see #toRuntime(List), specifying a message
     */
    public static RuntimeException toRuntime(String msg, List<? extends Throwable> ts) {
        // An empty list yields a wrapper with no cause, which is returned rather than thrown.
        if (ts.isEmpty())
            return new RuntimeWrappedException(msg);
        else if (ts.size()==1)
            return toRuntime(msg, ts.get(0));
        else {
            // Any interrupt takes precedence over the other causes, which are then dropped. The
            // first one in list order is used.
            for (Throwable t : ts) {
                if (t instanceof InterruptedException)
                    return new RuntimeInterruptedException(msg, (InterruptedException)t);
                else if (t instanceof RuntimeInterruptedException)
                    return (RuntimeInterruptedException)t;
            }
            return new RuntimeWrappedException(msg, ts);
        }
    }
    

    /**
     * Convenience method for converting to a runtime exception, optionally wrapping.
     */
    public static RuntimeException toRuntime(String msg, Throwable t) {
        // Unlike throwRuntime, this returns instead of throwing, and an Error is wrapped rather
        // than rethrown.
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof InterruptedException) return new RuntimeInterruptedException(msg, (InterruptedException)t);
        if (t instanceof TimeoutException) return new RuntimeTimeoutException(msg, (TimeoutException)t);
        return new RuntimeWrappedException(msg, t);
    }

    /**
     * Always wraps, even a RuntimeException, so msg is never lost.
     */
    public static RuntimeException throwWrappedRuntime(String msg, Throwable t) {
        throw new RuntimeWrappedException(msg, t);
    }

    /** Goes deep inside various exceptions to find the target exception.
     * @see #unwrapThrowable(Throwable, Set)
     */
    public static Throwable unwrapThrowable(Throwable t) {
        // A fresh visited set for each top-level call.
        return unwrapThrowable(t, new HashSet<Throwable>());
    }
    
    /**
     * Unwraps an exception, going inside any of:
     * <ul>
     *  <li> {@link RuntimeWrappedException#getCause()} (if of that type)
     *  <li> {@link InvocationTargetException#getCause()} (if of that type)
     *  <li> {@link ExecutionException#getCause()} (if of that type)
     * </ul>
     * @param layers Set of layers already visited, used to detect circular causes
     * @return the innermost throwable reached
     */
    private static Throwable unwrapThrowable(Throwable t, Set<Throwable> layers) {
        // Each throwable is recorded before descending, so a cause chain that loops back stops at
        // the repeated throwable instead of recursing forever.
        if (layers.contains(t)) {
            LOG.log(Level.SEVERE, "Throwable has circular cause", t);
            return t;
        }
        layers.add(t);
        
        // RuntimeInterruptedException is a subclass, so it too is unwrapped. A wrapper with no
        // cause unwraps to null, since null matches none of these types.
        if (t instanceof RuntimeWrappedException) {
            return unwrapThrowable(((RuntimeWrappedException)t).getCause(), layers);
        } else if (t instanceof InvocationTargetException) {
            return unwrapThrowable(((InvocationTargetException)t).getCause(), layers);
        } else if (t instanceof ExecutionException) {
            return unwrapThrowable(((ExecutionException)t).getCause(), layers);
        }
        return t;
    }
}
