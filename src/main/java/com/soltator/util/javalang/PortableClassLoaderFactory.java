/*
 * Builds URLClassLoaders over a set of jar files and directories, and can be serialized so the
 * same set can be rebuilt in another VM. An instance is either file-backed, holding jar and
 * directory paths from the Builder, or byte-backed, holding a SerializationProxy with each jar's
 * bytes and each directory packed as a jar. Java serialization always goes through the proxy:
 * writeReplace builds and caches it, readResolve turns it back into a byte-backed factory, and
 * readObject refuses direct reads. For a byte-backed factory, newClassLoader writes the bytes to
 * temporary jars. Every loader it returns looks in its own URLs before its parent.
 */
package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.proc.ResourceUsageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ClassLoaderFactory} which is "portable". Portable means the following:
 * <ol>
 *   <li>Its identity does not matter (e.g. does not change equality / hashCode).
 *   <li>Portability long-lived: the {@link ClassLoader} it generates remains usable after execution is resumed on a
 *       different VM (i.e. the jar file must not be referenced by a path local to a particular machine/vm)
 *   <li>Portability is not garanteed, and is environment specific.
 * </ol>
 * 
 * The idea is that this represents "a set of resources which can be accessed via a classloader" in a (relatively)
 * long-lived form, so that arbitrary classloades can be generated from it.
 */
public class PortableClassLoaderFactory implements Serializable, ClassLoaderFactory {

    private static final Logger LOG = Loggers.getLogger(PortableClassLoaderFactory.class);
    
    private static final long serialVersionUID = -7862963757862339698L;

    /**
     * Both lists are filled only by the Builder-path constructor; a factory rebuilt from
     * serialized form leaves them empty.
     */
    private final List<File> jars = new ArrayList<File>();
    
    private final List<File> dirs = new ArrayList<File>();

    // guarded by serializedForm
    private final AtomicReference<SerializationProxy> serializedForm = new AtomicReference<SerializationProxy>();

    /**
     * Methods are synchronized so one builder can be filled from several threads. The factory
     * copies the lists, so later additions do not change factories already built.
     */
    public static class Builder {
        private final List<File> jars = new ArrayList<File>();
        private final List<File> dirs = new ArrayList<File>();
        
        /** Adds a jar which can be accessed by the classloader */
        public synchronized Builder addJar(File f) {
            jars.add(f);
            return this;
        }
        
        /** Adds a directory which can provide a classloader's resources */
        public synchronized Builder addDirectory(File dir) {
            dirs.add(dir);
            return this;
        }
        
        public synchronized PortableClassLoaderFactory build() {
            return new PortableClassLoaderFactory(jars, dirs);
        }
    }
    
    /**
     * For use by to support {@link PortableClassLoaderFactory#writeReplace}.
     */
    private static class SerializationProxy implements Serializable {
        private static final long serialVersionUID = -3680068437257229640L;
        
        /**
         * One entry per jar or directory that could be read, jars first and then directories;
         * unreadable ones are left out after logging.
         */
        private final List<NamedBytes> classpathEntries;

        SerializationProxy(PortableClassLoaderFactory portable) {
            classpathEntries = new ArrayList<NamedBytes>();
            
            for (File jar : portable.jars) {
                try {
                    // The whole jar is read into memory and stored under its file name alone,
                    // without its path.
                    classpathEntries.add(new NamedBytes(jar.getName(), StreamUtils.getBytesFromStream(new FileInputStream(jar))));
                } catch (IOException e) {
                    // no ability to read jar
                    // will proceed; result will just be a PortableClassLoaderFactory with fewer jars
                    LOG.log(Level.INFO, "Portable classloader cannot read jar "+jar+" for serialization", e);
                }
            }

            for (File dir : portable.dirs) {
                try {
                    // A directory is packed into jar bytes, so after deserialization it is loaded
                    // as a jar; only the directory's own name is kept.
                    classpathEntries.add(new NamedBytes(dir.getName(), JarCreationUtils.createJarForDirectoryContents(dir)));
                } catch (IllegalArgumentException e) {
                    LOG.log(Level.INFO, "Portable classloader cannot read directory "+dir+" for serialization", e);
                } catch (IOException e) {
                    // no ability to read dir
                    // will proceed; result will just be a PortableClassLoaderFactory with fewer dirs
                    LOG.log(Level.INFO, "Portable classloader cannot read directory "+dir+" for serialization", e);
                }
            }
        }
        
        /**
         * Called by Java deserialization in place of returning this proxy.
         */
        private Object readResolve() {
            // create a PortableClassLoaderFactory, not this SerializationProxy
            return new PortableClassLoaderFactory(this);
        }
    }

    private static class NamedBytes implements Serializable {
        private static final long serialVersionUID = 4730264930375783078L;
        
        final String name;
        final byte[] data;
        public NamedBytes(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            // Gives the name plus a readable size of the stored bytes.
            return name + "[" + ResourceUsageUtils.makeByteSizeString(data.length) + "]";
        }
    }
    
    public boolean isEmpty() {
        // A byte-backed factory counts as empty when the proxy holds no entries, since its file
        // lists are always empty.
        return jars.isEmpty() && dirs.isEmpty() && (!isSerialized() || getSerializedEntries().size() <= 0);
    }
    
    /**
     * Copies both lists so the factory shares no list with the Builder.
     */
    private PortableClassLoaderFactory(List<File> jars, List<File> dirs) {
        this.jars.addAll(jars);
        this.dirs.addAll(dirs);
        StringBuilder sb = new StringBuilder();
        for (File jar : jars) {
            sb.append(jar.getName()).append(", ");
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Added jars: "+sb.toString());

        sb = new StringBuilder();
        for (File dir : dirs) {
            sb.append(dir.getAbsolutePath()).append(", ");
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Added dirs: "+sb.toString());
    }
    
    /**
     * Byte-backed form: only the proxy is set and the file lists stay empty.
     */
    private PortableClassLoaderFactory(SerializationProxy proxy) {
        assert proxy != null;
        serializedForm.set(proxy);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ClassLoader newClassLoader(ClassLoader parent) {
        List<URL> urls = new ArrayList<URL>();

        if (isSerialized()) {
            // The random id keeps temp file names of different loaders apart, and the running
            // index keeps apart entries with the same name.
            String id = StringUtils.makeRandomId(6);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("creating new class loader ("+id+") to access "+getSerializedEntries());
            int i = 0;
            for (NamedBytes jar : getSerializedEntries()) {
                try {
                    File f = File.createTempFile("cloudsoft-url-jar-"+id+"-"+(i++)+"-"+jar.name, ".jar");
                    if (LOG.isLoggable(Level.FINEST)) LOG.fine("writing JAR "+jar.name+" for classpath access in "+f.getAbsolutePath());
                    FileOutputStream fout = new FileOutputStream(f);
                    // The file is closed even when the write fails, and is registered for deletion
                    // when the VM exits.
                    try { fout.write(jar.data); } finally {fout.close(); f.deleteOnExit();}
                    // Each temp file is addressed as the root of a jar URL, e.g.
                    // "jar:file:/tmp/x.jar!/".
                    urls.add(new URL("jar:"+f.toURI()+"!/"));
                } catch (MalformedURLException e) {
                    // Any failure to write a temp jar aborts the whole loader creation with an
                    // unchecked exception.
                    throw ExceptionUtils.throwRuntime(e);
                } catch (IOException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }            
            }
        } else {
            for (File jar : jars) {
                try {
                    // Jars and directories are used in place through file URLs; File.toURI adds
                    // the trailing slash for an existing directory, which URLClassLoader needs in
                    // order to treat the URL as a directory.
                    urls.add(jar.toURI().toURL());
                } catch (MalformedURLException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }            
            }
            for (File dir : dirs) {
                try {
                    urls.add(dir.toURI().toURL());
                } catch (MalformedURLException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }            
            }
        }
        
        // this loader resolves conflicts by looking locally first (unlike the default URLClassloader
        // behaviour), so our local jars override the parent loaders.
        return new HighPrecendenceURLClassLoader(urls.toArray(new URL[urls.size()]), parent);
    }

    private boolean isSerialized() {
        return (serializedForm.get() != null);
    }
    
    private List<NamedBytes> getSerializedEntries() {
        assert (serializedForm.get() != null);
        return serializedForm.get().classpathEntries;
    }

    /**
     * compareAndSet means that when two threads serialize at once, both return the proxy that was
     * set first.
     */
    private Object writeReplace() {
        if (serializedForm.get() == null) {
            serializedForm.compareAndSet(null, new SerializationProxy(this));
        }
        return serializedForm.get();
    }

    private void readObject(ObjectInputStream stream) throws InvalidObjectException {
        // Reached only if a stream holds this class directly rather than the proxy; it is rejected
        // so every instance comes through readResolve.
        throw new InvalidObjectException("Proxy required");
    }
    
    /**
     * A non-static inner class, so every loader it creates keeps a reference to this factory.
     */
    private class HighPrecendenceURLClassLoader extends URLClassLoader {
        public HighPrecendenceURLClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }
        /**
         * findLoadedClass and then findClass over this loader's own URLs run first. Only on
         * ClassNotFoundException does the standard parent-first loadClass run. If a class exists
         * both in a local jar and in the parent, the local copy wins.
         */
        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name == null) {
                throw new NullPointerException("Class name must not be null");
            }

            /* BEGIN of difference from URLClassLoader */
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            /* END of difference from URLClassLoader */

            if (resolve) {
                // The class is linked only when the caller asks, as in the standard loader.
                resolveClass(c);
            }
            return c;
        }
    }
}
