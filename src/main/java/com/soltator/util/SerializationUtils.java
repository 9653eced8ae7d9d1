/*
 * Java serialisation helpers. isSerializable does a trial write into a shared stream that throws
 * its bytes away. serialize writes an object to a byte array, and deserialize reads one back,
 * resolving classes through the supplied class loader. Null input maps to null for both
 * conversions, and IO or class-lookup failures are passed to ExceptionUtils.throwRuntime and its
 * result is thrown.
 */
package com.soltator.util;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FastByteArrayInputStream;
import com.soltator.util.io.FastByteArrayOutputStream;
import com.soltator.util.javalang.ObjectInputStreamWithLoader;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerializationUtils {
	
	private static final Logger LOG = Loggers.getLogger(SerializationUtils.class);
	
	/**
	 * One stream serves every isSerializable call, which is why that method is synchronized.
	 */
	private static ObjectOutputStream nullSerializer;
	
	static {
		try {
			nullSerializer = new ObjectOutputStream(new NullOutputStream());
		} catch (IOException e) {
			LOG.log(Level.SEVERE, "Error creating null-serializer", e);
		}
	}
	
	public static synchronized boolean isSerializable(Object o) {
		try {
			// Any IOException, including the two subclasses caught separately, yields false. Other
			// exceptions propagate after the reset in finally.
			nullSerializer.writeObject(o);
			
			return true;
		} catch (NotSerializableException e) {
			// ignore
		} catch (InvalidClassException e) {
			// ignore
		} catch (IOException e) {
			// silently ignore (could consider logging?)
		} finally {
			try {
				// Resetting clears the stream's handle table. An object checked earlier is then
				// written in full again rather than as a back-reference, and the table stops
				// holding checked objects.
				nullSerializer.reset();
			} catch (IOException e) {
				// ignore
			}
		}
		
		return false;
	}

	public static byte[] serialize(Object orig) {
		if (orig == null) return null;
		try {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(fbos);
			out.writeObject(orig);
			out.flush();
			out.close();
			return fbos.getByteArray();
		} catch (IOException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] bytes, ClassLoader classLoader) {
		if (bytes == null) return null;
		try {
			ObjectInputStream in = new ObjectInputStreamWithLoader(new FastByteArrayInputStream(bytes, bytes.length), classLoader);
			// The cast is unchecked, so a wrong T only shows up as a ClassCastException where the
			// caller uses the result.
			return (T) in.readObject();
		} catch (IOException e) {
			throw ExceptionUtils.throwRuntime(e);
		} catch (ClassNotFoundException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	/**
	 * Discards every byte, so trial writes keep nothing in memory.
	 */
	public static class NullOutputStream extends OutputStream {
		@Override
		public void write(int i) throws IOException {
			// ignore
		}
		
		@Override
		public void write(byte[] bytes) throws IOException {
			// ignore
		}
		
		@Override
		public void write(byte[] bytes, int off, int len) throws IOException {
			// ignore
		}
	}
}
