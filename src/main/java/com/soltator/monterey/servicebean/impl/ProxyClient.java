/*
 * Acts as the invocation handler behind a service proxy. Calls to methods of the service type are
 * packed into a SerializedCall and sent through the gateway context as a mediation request for one
 * segment. The calling thread then blocks until onResponse completes the matching future or the
 * timeout passes. Methods found on this handler class rather than on the type run locally.
 * invokeRemotely is synchronized, so each handler has at most one remote call in flight, and the
 * callId and callFuture fields are shared with onResponse, which is called with the reply.
 */
package com.soltator.monterey.servicebean.impl;

import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.RuntimeTimeoutException;
import com.soltator.util.executors.AsyncFuture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyClient implements InvocationHandler {

    private static final Logger LOG = Loggers.getLogger(ProxyClient.class);

    private final ClientGatewayContext context;
    private final Class<?> type;
    private final String proxyId;
    private final String segment;
    /**
     * Milliseconds each remote call waits for its reply before RuntimeTimeoutException is thrown.
     */
    private final long serviceCallsTimeoutInMillis;

    private volatile AsyncFuture<Object> callFuture;
    /**
     * Starts at 0 and is incremented before each send, so the first call carries id 1.
     */
    private volatile long callId;

    public ProxyClient(ClientGatewayContext context, Class<?> type, String proxyId, String segment, long serviceCallsTimeoutInMillis) {
        this.context = context;
        this.type = type;
        this.proxyId = proxyId;
        this.segment = segment;
        this.serviceCallsTimeoutInMillis = serviceCallsTimeoutInMillis;
    }

    /**
     * The type is checked first, so a method present on both the type and this class goes remote;
     * toString on an interface that does not declare it fails the first check and runs on this
     * handler.
     */
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        if (isMethodOnInterface(m)) {
            return invokeRemotely(m, args);
        } else if (isMethodOnThis(m)) {
            return invokeOnThis(m, args);
        } else {
            throw new IllegalArgumentException("Unknown method " + m.getName() + "(" + Arrays.toString(m.getParameterTypes()) + ") on " + type + " or proxy");
        }
    }

    private synchronized Object invokeRemotely(Method m, Object[] args) throws Throwable {
        // A fresh future is made for each call, and onResponse completes it only with the reply
        // that carries this call's id; a late reply to an earlier call is dropped.
        callId++;
        callFuture = new AsyncFuture<Object>();
        SerializedCall serializedCall = new SerializedCall(m, args, callId);

        context.sendMediationRequest(proxyId, segment, serializedCall);

        try {
            return callFuture.get(serviceCallsTimeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            LOG.log(Level.WARNING, "Error when executing remote method: method=" + m.getName(), e);
            // Throws the cause rather than the ExecutionException wrapper, so the proxy caller
            // sees the underlying failure.
            throw e.getCause();
        } catch (InterruptedException ie) {
            LOG.log(Level.WARNING, "Error when executing remote method: method=" + m.getName(), ie);
            throw new RuntimeInterruptedException(ie);
        } catch (TimeoutException t) {
            LOG.log(Level.WARNING, "Timeout when executing remote method after " + TimeUtils.makeTimeString(serviceCallsTimeoutInMillis) + ": method="
                    + m.getName(), t);
            throw new RuntimeTimeoutException(t);
        }
    }

    private Object invokeOnThis(Method m, Object[] args) throws Throwable {
        // Runs the method on the handler itself, for example public methods of this class or those
        // inherited from Object.
        return m.invoke(this, args);
    }

    /**
     * Anything other than a SerializedResult is rejected. A reply whose id differs from the
     * current callId is logged and dropped, so after a timeout a late reply cannot complete the
     * next call's future.
     */
    public void onResponse(Object data) {
        if (!(data instanceof SerializedResult)) {
            throw new IllegalArgumentException("Invalid response type: " + data);
        }
        if (((SerializedResult) data).getCallId() != callId) {
            LOG.info("Ignoring late reply to an earlier call on segment " + segment + ": " + data);
            return;
        }
        if (((SerializedResult) data).getType() == SerializedResult.ResultType.SUCCESS) {
            callFuture.setResult(((SerializedResult) data).getResult());
        } else {
            callFuture.setException(((SerializedResult) data).getException());
        }
    }

    /**
     * getMethod searches public methods, including inherited ones, with exactly these parameter
     * types, and throws rather than returning null when none matches, hence the catch.
     */
    private boolean isMethodOnInterface(Method m) {
        try {
            return type.getMethod(m.getName(), m.getParameterTypes()) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private boolean isMethodOnThis(Method m) {
        try {
            return getClass().getMethod(m.getName(), m.getParameterTypes()) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
