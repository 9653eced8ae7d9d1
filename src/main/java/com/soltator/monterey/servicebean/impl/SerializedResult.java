/*
 * Reply to a SerializedCall, built only through success or exception and carrying the id of the
 * call it answers. ProxyClient compares that id with its current call, then completes its future
 * with either the result or the throwable, according to the type.
 */
package com.soltator.monterey.servicebean.impl;

import java.io.Serializable;

public class SerializedResult implements Serializable {

    private static final long serialVersionUID = -2830318119972543027L;

    enum ResultType {
        SUCCESS,
        EXCEPTION,
    }

    
    public static SerializedResult success(long callId, Object res) {
        return new SerializedResult(callId, ResultType.SUCCESS, res, null); 
    }
    
    public static SerializedResult exception(long callId, Throwable exception) {
        return new SerializedResult(callId, ResultType.EXCEPTION, null, exception); 
    }

    private final ResultType type;
    private final Throwable throwable;
    private final Object result;
    private final long callId;
    
    private SerializedResult(long callId, ResultType type, Object result, Throwable throwable) {
        this.callId = callId;
        this.type = type;
        this.result = result;
        this.throwable = throwable;
    }
    
    public ResultType getType() {
        return type;
    }
    
    public Object getResult() {
        return result;
    }
    
    public Throwable getException() {
        return throwable;
    }
    
    /** The id of the SerializedCall this replies to. */
    public long getCallId() {
        return callId;
    }
    
    public String toString() {
        // Shows only the field that applies to the type, so a successful call returning 42 prints
        // as SUCCESS:42.
        return type+":"+(type==ResultType.SUCCESS ? result : throwable);
    }
}
