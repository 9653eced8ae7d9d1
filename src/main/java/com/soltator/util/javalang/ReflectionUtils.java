/*
 * Reflection helpers. Instances load classes through one ClassLoadingContext and turn a missing
 * class into a checked ReflectionNotFoundException. The static methods find a public constructor
 * that accepts given argument values, and search a class's supertypes by name.
 */
package com.soltator.util.javalang;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads classes through a {@link ClassLoadingContext}, and finds constructors and supertypes.
 */
public class ReflectionUtils {

    /** Checked: a class, constructor or type could not be found or used. */
    public static class ReflectionNotFoundException extends Exception {
        private static final long serialVersionUID = -2591393012420347347L;

        public ReflectionNotFoundException(String message) {
            super(message);
        }

        public ReflectionNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final ClassLoadingContext classLoadingContext;

    public ReflectionUtils(ClassLoadingContext classLoadingContext) {
        this.classLoadingContext = classLoadingContext;
    }

    public ClassLoadingContext getClassLoadingContext() {
        return classLoadingContext;
    }

    /**
     * The name is passed unchanged to the context. ClassNotFoundException is wrapped with the name
     * and cause added.
     */
    public Class<?> loadClass(String prefixedClassname) throws ReflectionNotFoundException {
        try {
            return classLoadingContext.loadClass(prefixedClassname);
        } catch (ClassNotFoundException e) {
            throw new ReflectionNotFoundException("Class "+prefixedClassname+" not found: "+e, e);
        }
    }

    /**
     * Returns a public constructor of c whose parameters accept args, or null if there is none. A
     * null arg matches any non-primitive parameter, and a boxed arg matches its primitive.
     */
    public static Constructor<?> findCallabaleConstructor(Class<?> c, Object[] args) {
        // Null args is treated as a call with no arguments, so it matches a public no-arg
        // constructor.
        if (args == null) args = new Object[0];
        // Only public constructors are tried, in the order getConstructors returns them. If
        // several match, whichever comes first is returned.
        for (Constructor<?> constructor : c.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            // Arity must match exactly; varargs constructors get no special handling.
            if (params.length != args.length) continue;
            boolean matches = true;
            for (int i=0; i<params.length && matches; i++) {
                matches = isCallableWith(params[i], args[i]);
            }
            if (matches) return constructor;
        }
        return null;
    }

    private static boolean isCallableWith(Class<?> param, Object arg) {
        // A null argument fits any reference parameter but never a primitive one.
        if (arg == null) return !param.isPrimitive();
        // No widening is done. For example, an int parameter accepts an Integer but not a Long or
        // a Short.
        return boxed(param).isInstance(arg);
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == Integer.TYPE) return Integer.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Character.TYPE) return Character.class;
        // The only primitive left is void.
        return Void.class;
    }

    /**
     * Returns the class or interface named typeName among the supertypes of impl's class
     * (including that class itself), or null if there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> findSuperType(T impl, String typeName) {
        // Breadth-first search over the superclass chain and interfaces. The visited set stops an
        // interface reachable by several paths from being checked twice.
        Deque<Class<?>> toVisit = new ArrayDeque<Class<?>>();
        Set<Class<?>> visited = new HashSet<Class<?>>();
        toVisit.add(impl.getClass());
        while (!toVisit.isEmpty()) {
            Class<?> c = toVisit.poll();
            if (!visited.add(c)) continue;
            // Compared with getName, so a nested type must be named as in "a.Outer$Inner".
            if (c.getName().equals(typeName)) return (Class<T>) c;
            if (c.getSuperclass() != null) toVisit.add(c.getSuperclass());
            for (Class<?> i : c.getInterfaces()) toVisit.add(i);
        }
        return null;
    }
}
