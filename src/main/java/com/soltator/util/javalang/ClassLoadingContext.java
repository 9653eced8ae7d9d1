/*
 * Defines one scope for loading classes and resources, building objects from strings or streams,
 * serializing objects and copying them. The prefix methods supply the text that loadClass is later
 * given to find a class again. Defaults holds one process-wide instance, which starts as a
 * JavaClassLoadingContext and can be swapped at runtime; callers that need no particular loader
 * get it from there.
 */
package com.soltator.util.javalang;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.io.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public interface ClassLoadingContext {

    URL getResource(String pattern) throws IOException;

    Enumeration<URL> getResources(String pattern) throws IOException;

    /**
     * Load class at above the given path (this may be a location in a jar, filesystem folder, etc.
     */
    Class<?> loadClass(String prefix, String className) throws ClassNotFoundException;

    Class<?> loadClass(String prefixedClassname) throws ClassNotFoundException;

    @NonNull String getPrefixForLoading(@NonNull Class<?> cl);
    
    /** Returns classname, prefixed with a package if necessary */
    @NonNull String getPrefixedClassnameForLoading(@NonNull Class<?> cl);

    StreamSource serialize(Object value);

    Object instantiate(String serializedForm) throws ReflectionUtils.ReflectionNotFoundException;

    Object instantiate(InputStream in) throws IOException, ClassNotFoundException;

    <T> T copy(T original);

    static class Defaults {
        
        private Defaults() {}
        
        /**
         * Starts as a JavaClassLoadingContext over the loader that loaded this interface. It
         * changes only through setDefaultClassLoadingContext.
         */
        private static ClassLoadingContext defaultClassLoadingContext = new JavaClassLoadingContext(ClassLoadingContext.class.getClassLoader());

        public static ClassLoadingContext getDefaultClassLoadingContext() {
            return defaultClassLoadingContext;
        }
        
        /**
         * Returns the current default {@link ClassLoadingContext}.
         */
        public static ClassLoadingContext newToothlessClassLoadingContext() {
            // Gives back the same shared instance as getDefaultClassLoadingContext; nothing new is
            // built.
            return defaultClassLoadingContext;
        }
        
        public static void setDefaultClassLoadingContext(ClassLoadingContext defaultClassLoadingContext) {
            // Null is rejected here, so both getters keep returning a usable context after any
            // replacement.
            if (defaultClassLoadingContext == null) throw new NullPointerException("defaultClassLoadingContext must not be null");
            Defaults.defaultClassLoadingContext = defaultClassLoadingContext;
        }
    }
}
