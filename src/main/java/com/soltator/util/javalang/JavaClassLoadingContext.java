/*
 * Implements ClassLoadingContext over one plain ClassLoader, with no prefixes: a class is named by
 * its own name. Names that begin with jar: get a fresh URLClassLoader, child of the held loader,
 * for the jar part of the name. String forms are built through JarUrlUtils over this context. Byte
 * forms use Java serialization, and reading them back goes through the held loader.
 */
package com.soltator.util.javalang;

import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamSource;
import com.soltator.util.io.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

public class JavaClassLoadingContext implements ClassLoadingContext {

    private final ClassLoader classLoader;

    public JavaClassLoadingContext(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
    
    public URL getResource(String pattern) {
        return classLoader.getResource(pattern);
    }

    public Enumeration<URL> getResources(String pattern) throws IOException {
        return classLoader.getResources(pattern);
    }

    public Class<?> loadClass(String prefix, String className) throws ClassNotFoundException {
        // The prefix is ignored, which matches getPrefixForLoading always returning an empty
        // string.
        return loadClass(className);
    }

    @Override
    public String getPrefixForLoading(Class<?> cl) {
        return "";
    }
    
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // A new URLClassLoader is created for each "jar:" name that is loaded.
        if (name.startsWith("jar:")) {
            // For jar:path/to/foo.jar!/mypkg/MyBean.class, url becomes jar:path/to/foo.jar!/ and
            // name becomes mypkg.MyBean after the replacements below. Without a !, the index is
            // -1, url is just j, and the malformed URL turns into ClassNotFoundException.
            int sepCharIndex = name.indexOf('!');
            String url = name.substring(0, sepCharIndex + 2);
            URLClassLoader cl;
            try {
                cl = new URLClassLoader(new URL[]{new URL(url)}, classLoader);
            } catch (MalformedURLException e) {
                throw new ClassNotFoundException("Error instantiating class " + name, e);
            }
            name = name.substring(sepCharIndex + 2);
            name = name.replace('/', '.');
            name = StringUtils.removeFromEnd(name, ".class");
            // A slash right after !/ turns into a leading dot, which this strips.
            name = StringUtils.removeFromStart(name, ".");
            return cl.loadClass(name);
        } else {
            return classLoader.loadClass(name);
        }
    }

    @Override
    public String getPrefixedClassnameForLoading(Class<?> cl) {
        return cl.getName();
    }

    public Object instantiate(String serializedForm) throws ReflectionUtils.ReflectionNotFoundException {
        // A new JarUrlUtils is built per call over this context, so nested class loading also uses
        // this loader.
        return new JarUrlUtils(this).instantiate(serializedForm);
    }

    public Object instantiate(InputStream in) throws IOException, ClassNotFoundException {
        // Reading goes through the held loader, so classes that exist only under it can still be
        // deserialized.
        return new ObjectInputStreamWithLoader(in, classLoader).readObject();
    }

    public StreamSource serialize(Object value) {
        // Runs only when assertions are enabled; otherwise a StreamSource is serialized like any
        // other value.
        assert !(value instanceof StreamSource) : "Attempt to create StreamSource from a StreamSource: "+value;
        
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bo);
            os.writeObject(value);
            // Closing flushes the object stream's buffer; taking the bytes before this could miss
            // the tail.
            os.close();
            return new StreamSource.ArrayBasedStreamSource(bo.toByteArray());
        } catch (IOException e) {
            // A value that cannot be serialized surfaces as a runtime exception naming the value.
            throw ExceptionUtils.throwRuntime("Cannot serialize: "+value, e);
        }
    }

    public <T> T copy(T original) {
        return StreamUtils.copy(original, classLoader);
    }
}
