/*
 * Client-side base for proxies that call a remote web API through a shared WebProxyUtil and hand
 * back futures for tasks that run on the server. A subclass posts a request, receives a TaskId and
 * wraps it with newFuture or newVoidFuture. That future polls "/root/controller/queryTask" until
 * the server reports success, error or cancellation, or until the caller's timeout runs out.
 * newDoneFuture gives an already completed future without any remote call, and writeObjectToStream
 * turns an object into bytes for multipart payloads.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.OsgiUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractWebProxy {
    private static final Logger LOG = Loggers.getLogger(AbstractWebProxy.class);
    
    /**
     * Target type for the JSON reply to each poll, so util.query decodes it as a
     * GsonSerializer.TaskResult.
     */
    private final Type taskResultType = GsonSerializer.TaskResult.class;
    
    protected final Gson gson;
    /**
     * Built from the constructor's url, gson and config, and used by this class and its subclasses
     * for every remote request.
     */
    protected final WebProxyUtil util;
    
    public AbstractWebProxy(String url, Gson gson, CredentialsConfig config) {
        this.gson = gson;
        this.util = new WebProxyUtil(url, gson, config);
    }

    /**
     * Writes obj with OsgiUtils.writeObject under the default class-loading context into a fresh
     * in-memory stream. Any IOException is rethrown unchecked through ExceptionUtils.throwRuntime,
     * so callers see no checked exception.
     */
    protected ByteArrayOutputStream writeObjectToStream(Object obj) {
        ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
        try {
            OsgiUtils.writeObject(
                    obj, 
                    messageStream, 
                    ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        return messageStream;
    }
    
    /**
     * type is the Gson target used to decode the task's JSON result once the server reports
     * success.
     */
    protected <V> DmnFuture<V> newFuture(TaskId id, Type type) {
        return new DmnFutureProxy<V>(id, type);
    }
    
    /**
     * A null type makes deserializeResult skip parsing, so on success get returns null whatever
     * the server sent.
     */
    protected <V> DmnFuture<V> newVoidFuture(TaskId id) {
        return new DmnFutureProxy<V>(id, null);
    }
    
    /**
     * Completed at construction, so get returns result at once and waitForDone returns true
     * without contacting the server.
     */
    protected <V> DmnFuture<V> newDoneFuture(TaskId id, V result) {
        return new DmnFutureDone<V>(id, result);
    }
    
    private class DmnFutureDone<V> implements DmnFuture<V> {
        private final TaskId id;
        private final V result;
        
        DmnFutureDone(TaskId id, V result) {
            this.id = id;
            this.result = result;
        }
        
        public TaskId getTaskId() {
            return id;
        }
        public boolean isCancelled() {
            return false;
        }
        public boolean isDone() {
            return true;
        }
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }
        public V get() throws InterruptedException, ExecutionException {
            return result;
        }
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return result;
        }
        public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
            return true;
        }
    }
    
    /**
     * Future whose state is filled in only by poll. The fields are volatile so that values written
     * by a polling thread are visible to another thread calling isDone or get.
     */
    private class DmnFutureProxy<V> implements DmnFuture<V> {
        
        private final TaskId id;
        private final Type type;
        
        private volatile V result;
        private volatile ExecutionException exception;
        private volatile boolean isSuccessful;
        private volatile boolean cancelled;
        
        DmnFutureProxy(TaskId id, Type type) {
            // The id is sent with every poll, so a null id is rejected when the future is created.
            if (id == null) throw new NullPointerException("ID must not be null: id="+id);
            this.id = id;
            this.type = type;
        }

        public TaskId getTaskId() {
            return id;
        }

        public boolean isCancelled() {
            return cancelled;
        }
        
        public boolean isDone() {
            // Done means a success, an error or a cancellation has been recorded.
            return isSuccessful || exception != null || cancelled;
        }

        /**
         * Always returns false and never contacts the server; cancelled becomes true only when a
         * poll reports CANCELLED.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public V get() throws InterruptedException, ExecutionException {
            try {
                // Long.MAX_VALUE milliseconds is in effect an unbounded wait, so a timeout here is
                // treated as an illegal state instead of being passed to the caller.
                return get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new IllegalStateException(e);
            }
        }

        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The boolean result is ignored; the checks below are ordered success, then error,
            // then cancellation, and if none holds the wait ended on the timeout.
            waitForDone(timeout, unit);
            
            if (isSuccessful) {
                return result;
            } else if (exception != null) {
                // Rethrows the ExecutionException built in poll, whose cause is the error reported
                // by the server.
                throw exception;
            } else if (cancelled) {
                throw new CancellationException("Task "+id+" was cancelled");
            }
            
            throw new TimeoutException("Timeout after "+TimeUtils.makeTimeString(timeout, unit)+" waiting for result of task "+id);
        }

        /**
         * @see com.soltator.monterey.network.control.wipapi.DmnFuture#waitForDone(long, java.util.concurrent.TimeUnit)
         */
        public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
            // Polls at most every 500 ms, and logs at INFO every 10 s while the task is still not
            // done.
            long POLL_PERIOD = 500L;
            long LOG_PERIOD = 10000L;

            long startTime = System.currentTimeMillis();
            long nextLogTime = startTime+LOG_PERIOD;
            long timeRemaining = unit.toMillis(timeout);
            // For example, a 2 s timeout gives a 500 ms sleep between polls, and a 200 ms timeout
            // gives a single 200 ms sleep. A zero timeout gives zero, so the method polls once and
            // then stops.
            long waitTime = Math.min(POLL_PERIOD, timeRemaining);
            
            // At least one poll happens whenever the task is not already done, even with a zero
            // timeout.
            while (!isDone()) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("polling for task "+id+" after "+TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));
                poll();
                
                if (!isDone()) {
                    long now = System.currentTimeMillis();
                    if (now > nextLogTime) {
                        AbstractWebProxy.LOG.info(("Still waiting after "+TimeUtils.makeTimeString((now - startTime))+" for for task "+id));
                        nextLogTime = now+LOG_PERIOD;
                    }
                    // Skips the sleep when no time is left; Thread.sleep rejects a negative value.
                    if (waitTime > 0) {
                        Thread.sleep(waitTime);
                    }
                    // Recomputed on each pass from startTime and the full timeout, not by
                    // subtracting sleep times.
                    timeRemaining = TimeUtils.timeRemaining(startTime, unit.toMillis(timeout));
                    waitTime = Math.min(POLL_PERIOD, timeRemaining);
                }
                
                // Leaves the loop once the task is done or the time is used up; the return value
                // then tells the caller which of the two happened.
                if (isDone() || timeRemaining <=0) {
                    break;
                }
            }
            
            return isDone();
        }
        
        /**
         * Makes one query to the server. Any outcome other than the three handled below leaves the
         * state unchanged, so waitForDone keeps polling.
         */
        void poll() {
            Map<String,String> parameters = new LinkedHashMap<String,String>();
            parameters.put("id", gson.toJson(id));
            
            GsonSerializer.TaskResult state = util.query("/root/controller/queryTask", parameters, taskResultType);
            switch (state.getOutcome()) {
                case SUCCESS: 
                    // result is written before isSuccessful, so a reader that sees isSuccessful as
                    // true also sees the decoded result.
                    result = deserializeResult(state.getJsonResult());
                    isSuccessful = true;
                    break;
                case ERROR: 
                    exception = new ExecutionException("Error executing task "+id, state.getError());
                    break;
                case CANCELLED:
                    cancelled = true;
                    break;
            }
        }
        
        private V deserializeResult(String json) {
            return (type != null) ? gson.<V>fromJson(json, type) : null;
        }
    }
    
}
