package com.soltator.util.io;

import java.io.ByteArrayOutputStream;

/**
 * Gives direct access to the internal buffer, without copying.
 */
public class DirectAccessByteArrayOutputStream extends ByteArrayOutputStream {
    /**
     * The array may be longer than size(); only the first size() bytes hold data.
     */
    public byte[] getBytes() {
        return buf;
    }
}
