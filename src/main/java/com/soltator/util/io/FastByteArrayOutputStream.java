/*
 * Extends DirectAccessByteArrayOutputStream, using its buf and count fields, to hand back written
 * data either as a trimmed copy or as a stream over the same buffer.
 */
package com.soltator.util.io;

import java.io.InputStream;
import java.util.Arrays;

/**
 * A byte array output stream that can be read back without copying its buffer, through
 * {@link #getInputStream()}.
 */
public class FastByteArrayOutputStream extends DirectAccessByteArrayOutputStream {

    /** Exactly the bytes written, as a new array. */
    public byte[] getByteArray() {
        // Trimmed to count, so unused capacity at the end of buf is dropped.
        return Arrays.copyOf(buf, count);
    }

    /** Reads the bytes written so far from the internal buffer, without copying. */
    public InputStream getInputStream() {
        // The returned stream is fixed to the count at this moment and reads the same array. Bytes
        // written after this call are not seen through it.
        return new FastByteArrayInputStream(buf, count);
    }
}
