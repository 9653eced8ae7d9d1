/*
 * Carries one remote method call as data: the method name, the parameter types as class-name
 * strings, the argument array and the caller's call id. ProxyService uses the name and type names
 * to find the method again, and the id comes back in SerializedResult to pair the reply with its
 * call.
 */
package com.soltator.monterey.servicebean.impl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SerializedCall implements Serializable {

    private static final long serialVersionUID = -951310047529612766L;

    private final String methodName;
    private final List<String> paramTypes;
    private final Object[] args;
    private final long callId;

    
    public SerializedCall(Method method, Object[] args, long callId) {
        this.methodName = method.getName();
        this.paramTypes = new ArrayList<String>(method.getParameterTypes().length);
        for (Class<?> paramType : method.getParameterTypes()) {
            paramTypes.add(paramType.getName());
        }
        this.args = args;
        this.callId = callId;
    }
    
    public String getMethodName() {
        return methodName;
    }
    
    public List<String> getParamTypes() {
        return paramTypes;
    }
    
    public Object[] getArgs() {
        return args;
    }
    
    public long getCallId() {
        return callId;
    }

}
