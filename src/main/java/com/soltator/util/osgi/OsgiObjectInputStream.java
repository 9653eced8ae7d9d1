/*
 * Deserialises objects whose class descriptors were each followed by a loading prefix, and
 * resolves every class through a ClassLoadingContext using that prefix and the class name.
 */
package com.soltator.util.osgi;

import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/** counterpart to {@link OsgiObjectOutputStream} */
public class OsgiObjectInputStream extends ObjectInputStream {

    private ClassLoadingContext osgiContext;
    
    public OsgiObjectInputStream(InputStream in, ClassLoadingContext osgiContext) throws IOException {
        super(in);
        this.osgiContext = osgiContext;
    }

    /**
     * Reads the loading prefix written for the class and loads the class through the context with it
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Must consume exactly what OsgiObjectOutputStream.annotateClass wrote at this point; a
        // stream from a plain ObjectOutputStream carries no such prefix.
        String prefix = readUTF();
        String className = desc.getName();
        return osgiContext.loadClass(prefix, className);
    }
}
