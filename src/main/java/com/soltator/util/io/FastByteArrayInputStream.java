/*
 * Reads bytes back from a shared array with no locking and no copying. Only the first count bytes
 * can be read; anything past them is never returned.
 */
package com.soltator.util.io;

import java.io.InputStream;

/**
 * An unsynchronized stream over the first count bytes of an array.
 */
public class FastByteArrayInputStream extends InputStream {

    /**
     * The caller's array is used as it is, so later changes to its first count bytes show up in
     * what is read.
     */
    private final byte[] buf;
    private final int count;
    private int pos = 0;

    public FastByteArrayInputStream(byte[] buf, int count) {
        this.buf = buf;
        this.count = count;
    }

    @Override
    public int read() {
        // Masking with 0xff maps a stored byte such as -1 to 255, so -1 is returned only at the
        // end of the data.
        return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (pos >= count) return -1;
        // The read is clamped to what remains. With 3 bytes left and len 10, 3 bytes are copied
        // and 3 is returned.
        if (len > count - pos) len = count - pos;
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    @Override
    public int available() {
        return count - pos;
    }

    @Override
    public long skip(long n) {
        if (n <= 0) return 0;
        // Clamped to the bytes left, so skip never moves past count. The cast is safe after
        // clamping.
        if (n > count - pos) n = count - pos;
        pos += (int) n;
        return n;
    }
}
