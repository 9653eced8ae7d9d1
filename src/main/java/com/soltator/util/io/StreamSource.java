/*
 * Describes byte content that can be opened as a fresh stream any number of times.
 * ArrayBasedStreamSource serves every stream from one in-memory array.
 * DeferredArrayBasedStreamSource takes a stream that can be read only once, reads it the first
 * time its bytes or unknown length are needed, and then behaves like the array form. Equality and
 * hashing compare content.
 */
package com.soltator.util.io;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.proc.ResourceUsageUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Provides way of repeatedly opening the same stream
 */
public interface StreamSource {

    public InputStream getAsNewStream() ;

    public int getLength();
    
    public byte[] getBytes();
    
    /**
     * Keeps the caller's array as is, with no copy, and getBytes returns that same array, so
     * changes to it by anyone show up here.
     */
    public static class ArrayBasedStreamSource implements StreamSource, Serializable {
        private static final long serialVersionUID = 1404487805324181775L;
        
        private final byte[] bytes;
        
        public ArrayBasedStreamSource(byte[] bytes) {
            this.bytes = bytes;
        }
        
        /**
         * Reads at most length bytes. If the stream ends early, the tail of the array stays zero:
         * with length 10 and a 6-byte stream, the last 4 bytes are 0. The assertion fails only
         * when assertions are enabled.
         */
        public ArrayBasedStreamSource(int length, InputStream stream) throws IOException {
            bytes = new byte[length];
            
            int bytesRead = 0;
            while (bytesRead < length) {
                int numRead = stream.read(bytes, bytesRead, length-bytesRead);
                if (numRead == -1) break;
                bytesRead += numRead;
            }
            // Ignore anything beyond destination length
            
            assert bytesRead == length;
        }
        
        @Override
        public InputStream getAsNewStream() {
            // Each call gets an independent stream positioned at the start of the same array.
            return new ByteArrayInputStream(getBytes());
        }

        @Override
        public int getLength() {
            return getBytes().length;
        }

        @Override
        public byte[] getBytes() {
            return bytes;
        }
        
        /**
         * Shared empty source; its zero-length array cannot be changed.
         */
        public static final StreamSource EMPTY = new ArrayBasedStreamSource(new byte[0]);
        
        /**
         * At most this many leading bytes appear in toString.
         */
        private static final int PAYLOAD_TOSTRING_MAX = 40;

        @Override
        public int hashCode() {
            // Hashes content, so array sources with equal bytes hash equally, matching equals for
            // that case.
            return Arrays.hashCode(getBytes());
        }
        
        // FIXME This will give inconsistent results if other stream sources equal one another
        @Override
        public boolean equals(Object other) {
            if (other instanceof ArrayBasedStreamSource)
                return Arrays.equals(((ArrayBasedStreamSource)other).getBytes(), getBytes());
            if (!(other instanceof StreamSource))
                return false;
            
            // Any other StreamSource is read fully from a new stream and then compared byte by
            // byte.
            return equals(new DeferredArrayBasedStreamSource(((StreamSource)other).getAsNewStream()));
        }
        
        @Override
        public String toString() {
            // Shows the class name, a readable size and, for non-empty content, a short form of
            // the first 40 bytes at most.
            return getClass().getSimpleName()+"["+
                    ResourceUsageUtils.makeByteSizeString(getBytes().length)+
                    ((getBytes().length > 0) ? 
                            ":"+new String(getBytes(), 0, (getBytes().length > PAYLOAD_TOSTRING_MAX) ? PAYLOAD_TOSTRING_MAX : getBytes().length).replaceAll("\\w+", " ").replaceAll("[^A-Za-z_0-9?\\w]+", "?") : "") +
                    "]";
        }
    }
    
    /**
     * Passes null to the parent and keeps its own bytes field, which hides the parent's. Every
     * inherited method reads content through the overridden getBytes and getLength, so the stream
     * is read only when something needs the content.
     */
    public static class DeferredArrayBasedStreamSource extends StreamSource.ArrayBasedStreamSource {
        private static final long serialVersionUID = -3521041188048832542L;
        
        private byte[] bytes = null;
        /**
         * -1 means the length is unknown until the stream has been read to its end.
         */
        private int length;
        private InputStream stream;
        
        public DeferredArrayBasedStreamSource(InputStream stream) {
            this(-1, stream);
        }
        
        public DeferredArrayBasedStreamSource(int length, InputStream stream) {
            super(null);
            this.length = length;
            this.stream = stream;
        }
        
        @Override
        public byte[] getBytes() {
            // Once loaded, the cached array is returned without locking.
            if (bytes != null) return bytes;
            return loadBytes();
        }

        @Override
        public int getLength() {
            // A known length is answered without reading the stream.
            if (length >= 0)
                return length;
            loadBytes();
            return length;
        }
        
        /**
         * With a known length, reads exactly that many bytes (zero-filling if the stream ends
         * early) and drops the stream reference. With an unknown length, reads to the end and
         * records the length. IOException is rethrown unchecked, and the stream is not closed
         * here.
         */
        protected synchronized byte[] loadBytes() {
            try {
                
                if (length>=0) {
                    byte[] newBytes = new byte[length];
                    int bytesRead = 0;
                    while (bytesRead < length) {
                        int numRead = stream.read(newBytes, bytesRead, length-bytesRead);
                        if (numRead == -1) break;
                        bytesRead += numRead;
                    }
                    // Ignore anything beyond destination length
                    
                    assert stream.available() <= 0;
                    stream = null;
                    
                    assert bytesRead == length;
                    bytes = newBytes;
                } else {
                    bytes = StreamUtils.getBytesFromStream(stream);
                    length = bytes.length;
                }
                
                
            } catch (IOException e) {
                ExceptionUtils.throwRuntime(e);
            }
            return bytes;
        }
        
    }
}
