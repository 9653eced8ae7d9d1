/*
 * Declares a hook that builds a new ClassLoader over a given parent loader.
 */
package com.soltator.util.javalang;

public interface ClassLoaderFactory {
    ClassLoader newClassLoader(ClassLoader parentClassloader);
}
