package com.soltator.util.exception;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Converts uncaught exceptions into log messages.
 * (Also chains to the handler it wraps, if appropriate.) Use with:
 * <p>
 * <pre>
 * UncaughtHandlerLogging.Factory f = new UncaughtHandlerLogging.Factory(false);
 * ...
 * Thread executingThread = new Thread(this, "My thread");
 * f.applyUncaughtExceptionHandler(executingThread);
 * executingThread.start();
 * </pre>
 */
public class UncaughtHandlerLogging implements java.lang.Thread.UncaughtExceptionHandler {

    private final Map<Thread, Throwable> uncaughtExceptionsRecord;
    private final Thread.UncaughtExceptionHandler chainedHandler;
    
    /**
     * One record map is shared by every handler this factory installs, so all those threads report
     * into the same map.
     */
    public static class Factory implements UncaughtHandlerFactory {
        private final Map<Thread, Throwable> record;
        public Factory(Map<Thread, Throwable> optionalUncaughtExceptionsRecord) {
            record = optionalUncaughtExceptionsRecord;
        }
        
        /**
         * true creates a ConcurrentHashMap. false leaves the record null, so nothing is recorded.
         */
        public Factory(boolean rememberUncaughtExceptions) {
            this(rememberUncaughtExceptions ? new ConcurrentHashMap<Thread, Throwable>() : null);
        }
        
        public Map<Thread, Throwable> getUncaughtExceptionsRecord(){
            return record;
        }
        
        @Override
        public void applyUncaughtExceptionHandler(Thread t) {
            // The existing handler is read and wrapped, so it stays reachable through chaining.
            // With no handler set, Java returns the thread's ThreadGroup here.
            Thread.UncaughtExceptionHandler chain = t.getUncaughtExceptionHandler();
            t.setUncaughtExceptionHandler(new UncaughtHandlerLogging(record, chain));
        }
        
    }
    /**
     * 
     * @param uncaugeExceptionsRecord Optional Map into which it will add all uncaught exceptions, indexed by their threads. 
     * NB NOT cleared in-between operations of this facility, so should be periodically cleared.THREAD SYNC:
     * Locks on uncaughtExceptionsRecord before any operations, you need to too if you want to coordinate your ops with them.
     * @param optionalChainedHandler
     */
    public UncaughtHandlerLogging(Map<Thread, Throwable> uncaugeExceptionsRecord, Thread.UncaughtExceptionHandler optionalChainedHandler) {
        this.uncaughtExceptionsRecord = uncaugeExceptionsRecord;
        this.chainedHandler = optionalChainedHandler;
    }
    
    /**
     * 
     * @param rememberExceptions whether to keep a Map of all uncaught exceptions, indexed by their threads.  
     * NB NOT cleared in-between operations of this facility, so should be periodically cleared.THREAD SYNC:
     * Locks on uncaughtExceptionsRecord before any operations, you need to too if you want to coordinate your ops with them.
     * @param parent
     */
    public UncaughtHandlerLogging(boolean rememberExceptions, Thread.UncaughtExceptionHandler parent) {
        this(rememberExceptions ? new ConcurrentHashMap<Thread, Throwable>() : null, parent);
    }
    /**
     * A Map into which it will add all uncaught exceptions, indexed by their threads.  
     * NB NOT cleared in-between operations of this facility, so should be periodically cleared.
     * THREAD SYNC:
     * Locks on uncaughtExceptionsRecord before any operations, you need to too if you want to coordinate your ops with them.
     * null iff rememberExceptions is false
     */
    @Nullable("iff rememberExceptions is false")
    public Map<Thread, Throwable> getUncaughtExceptions() {
        // Each call wraps the stored map in a new synchronized view.
        if (uncaughtExceptionsRecord==null) return null;
        return Collections.synchronizedMap(uncaughtExceptionsRecord);
    }
 
    @Override
    public void uncaughtException(Thread t, @NonNull Throwable e) {
        if (uncaughtExceptionsRecord!=null) {
            // Keep a record of the uncaught exceptions for later check
            synchronized(uncaughtExceptionsRecord) {
                uncaughtExceptionsRecord.put(t, e);
            }
        }
        final String msg;
        final Throwable original = e;
        // For these, only the message and thread name are logged, with no stack trace, because e
        // is set to null before logging.
        if (e instanceof UserFriendlyMessage) { //these are best accompanied by undecorated messages (as these are for the user on the console)
        	msg = e.getMessage()+" (unhandled in thread '"+ t.getName() +"')";
        	e = null;
        } else {
        	// Other throwables are logged with their toString and full stack trace.
        	msg = "Uncaught exception in "+t.getName()+": "+e;
        }
        Loggers.ERRORS_UNCAUGHT.log(logLevel, msg, e);
        // Chain to the wrapped handler; a ThreadGroup is only chained to when a default handler is set
        if (chainedHandler!=null
                && (!(chainedHandler instanceof ThreadGroup) || Thread.getDefaultUncaughtExceptionHandler() != null)) {
            // A ThreadGroup with no default handler set would print the trace to System.err as
            // well, duplicating the log entry.
            chainedHandler.uncaughtException(t, original);
        }
    }

    /**
     * SEVERE unless setLogLevel is called; read on every uncaught exception.
     */
    Level logLevel = Level.SEVERE;

    public Level getLogLevel() {
        return logLevel;
    }
    
    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }
}
