/*
 * Pairs a message with a fixed byte encoding of it, either supplied by the caller or produced once
 * through BasicMessageSerialisation. The same message can then be written many times without
 * encoding it again. Reads of headers, envelope and payload go to the wrapped message. Adding
 * headers is refused, since the cached bytes would no longer match.
 */
package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.util.io.StreamSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BasicPreSerializedMessage implements Message.PreSerializedMessage {

    final Message delegate;

    private byte[] bytes;
    
    public BasicPreSerializedMessage(Message m, byte[] bytes) {
        this.delegate = m;
        this.bytes = bytes;
    }
    
    /**
     * Encodes through the given serialisation; if m is itself pre-serialised, its cached bytes are
     * copied unchanged.
     */
    public BasicPreSerializedMessage(Message m, BasicMessageSerialisation serialisation) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        serialisation.writeMessage(m, baos);
        baos.flush();
        this.delegate = m;
        this.bytes = baos.toByteArray();
    }

    @Override
    public byte[] getCachedSerialization() {
        // Returns the held array itself, not a copy, so a caller's changes alter what later writes
        // send.
        return bytes;
    }

    private static final long serialVersionUID = 2785185491608625911L;

    @Override
    public void addHeader(String key, String value) {
        throw new UnsupportedOperationException("cannot add header once it is pre-serialized");
    }

    @Override
    public MessageEnvelope getEnvelope() {
        return delegate.getEnvelope();
    }

    @Override
    public String getHeader(String key) {
        return delegate.getHeader(key);
    }

    @Override
    public StreamSource getPayload() {
        return delegate.getPayload();
    }

}
