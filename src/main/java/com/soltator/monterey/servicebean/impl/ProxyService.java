/*
 * Runs a SerializedCall against a local delegate by finding a public method with the call's name
 * and parameter type names, then invoking it with the call's arguments. Lookup and invocation
 * exceptions pass straight to the caller.
 */
package com.soltator.monterey.servicebean.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ProxyService {

    private final Object delegate;
    
    public ProxyService(Object delegate) {
        this.delegate = delegate;
    }
    
    public Object invoke(SerializedCall call) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Method m = findMethod(call.getMethodName(), call.getParamTypes());
        return m.invoke(delegate, call.getArgs());
    }
    
    private Method findMethod(String name, List<String> paramTypes) throws NoSuchMethodException {
        for (Method m : delegate.getClass().getMethods()) {
            // Names are compared exactly as Class.getName reports them, so an int parameter must
            // be listed as "int"; the first match in getMethods order wins.
            if (m.getName().equals(name) && m.getParameterTypes().length == paramTypes.size()) {
                boolean match = true;
                for (int i = 0 ; match && i < m.getParameterTypes().length; i++) {
                    if (!m.getParameterTypes()[i].getName().equals(paramTypes.get(i))) {
                        match = false;
                    }
                }
                if (match) return m;
            }
        }
        throw new NoSuchMethodException("No matching method: "+name+"("+paramTypes+"); type="+delegate.getClass());
    }
}
