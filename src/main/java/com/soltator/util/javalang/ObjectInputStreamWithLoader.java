/*
 * Deserializes objects whose classes come from a chosen class loader, for example classes visible
 * only inside a plugin bundle. Both the class and the dynamic-proxy hooks use the loader when one
 * is given. A null loader gives plain ObjectInputStream behaviour.
 */
package com.soltator.util.javalang;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * Resolves the classes of the objects read through the given class loader. Primitive types, and
 * classes the loader cannot find, fall back to the default resolution.
 */
public class ObjectInputStreamWithLoader extends ObjectInputStream {

    private final ClassLoader loader;

    public ObjectInputStreamWithLoader(InputStream in, ClassLoader loader) throws IOException {
        // The ObjectInputStream constructor reads the stream header here, so it can block or fail
        // before the loader is stored.
        super(in);
        this.loader = loader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // A null loader means the default resolution is used for every class.
        if (loader == null) return super.resolveClass(desc);
        try {
            // forName also resolves array names such as "[Ljava.lang.String;"
            return Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException e) {
            // e.g. primitive types such as "int"
            return super.resolveClass(desc);
        }
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        // A null loader means the default proxy resolution is used.
        if (loader == null) return super.resolveProxyClass(interfaces);
        Class<?>[] classes = new Class<?>[interfaces.length];
        for (int i=0; i<interfaces.length; i++) {
            // Unlike resolveClass, there is no fallback here: an interface the loader cannot find
            // makes this throw ClassNotFoundException.
            classes[i] = Class.forName(interfaces[i], false, loader);
        }
        // The proxy class is defined in the given loader, so every interface must be visible from
        // it.
        return Proxy.getProxyClass(loader, classes);
    }
}
