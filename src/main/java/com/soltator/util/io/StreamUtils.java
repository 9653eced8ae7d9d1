/*
 * Holds stream helpers: reading a stream fully into memory, copying between streams, serializing
 * and deserializing objects against a chosen class loader, deep copying through serialization, and
 * loading properties files. None of the stream helpers close the streams passed to them.
 */
package com.soltator.util.io;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ObjectInputStreamWithLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public class StreamUtils {

    /**
     * Reads in chunks of 1024 bytes until read returns -1; the -2 starting value only makes the
     * loop run once. Zero-byte reads are skipped.
     */
    public static byte[] getBytesFromStream(InputStream s) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int numRead = -2;
        while (numRead != -1) {
            numRead = s.read(buf);

            if (numRead > 0) {
                bos.write(buf, 0, numRead);
            }
        }
        
        return bos.toByteArray();
    }

    /**
     * Array-based sources, including deferred ones, return their own array rather than a copy. Any
     * other source is read fully from a new stream.
     */
    public static byte[] getBytesFromStream(StreamSource source) throws IOException {
        if (source instanceof StreamSource.ArrayBasedStreamSource) {
            return ((StreamSource.ArrayBasedStreamSource)source).getBytes();
        } else {
            return getBytesFromStream(source.getAsNewStream());
        }
    }
    
    /**
     * Copies until the source ends and flushes dest, so buffered output reaches its target before
     * returning.
     */
    public static void copy(InputStream from, OutputStream dest) throws IOException{
        BufferedInputStream source = new BufferedInputStream(from);
        byte[] buffer = new byte[1024];
        int count;
        
        while ((count = source.read(buffer)) != -1) {
            dest.write(buffer, 0, count);
        }
        dest.flush();
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T copy(T orig) {
        // Resolves classes with orig's own class loader.
        return (orig != null) ? copy(orig, orig.getClass().getClassLoader()) : null;
    }
    
    /**
     * Copies using serialization
     */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T orig, ClassLoader classLoader) {
        // Deep-copies by serializing into memory and reading the result back. Every object
        // reachable from orig must be Serializable, and any failure is rethrown unchecked. Classes
        // are resolved through classLoader, so the copy can be built from classes of a different
        // loader.
        if (orig == null) return null;

        try {
            FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(fbos);
            out.writeObject(orig);
            out.flush();
            out.close();

            // Reads the serialized form back from the same in-memory buffer.
            ObjectInputStream in = new ObjectInputStreamWithLoader(fbos.getInputStream(), classLoader);
            return (T) in.readObject();
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (ClassNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Each call writes its own serialization header, so it pairs with one readObject call per
     * object.
     */
    public static void writeObject(Object obj, OutputStream stream) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(stream);
        out.writeObject(obj);
        out.flush();
    }

    public static Object readObject(InputStream stream, ClassLoader classLoader) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStreamWithLoader(stream, classLoader);
        return in.readObject();
    }

    /**
     * Returns the loaded properties and rethrows read or close failures as unchecked exceptions
     * that name the file.
     */
    public static Properties loadProperties(File file) {
        Properties result = new Properties();
        
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            result.load(in);
            return result;
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Failed to read properties file "+file, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw ExceptionUtils.throwRuntime("Failed to close stream for properties file "+file, e);
                }
            }
        }
    }
}
