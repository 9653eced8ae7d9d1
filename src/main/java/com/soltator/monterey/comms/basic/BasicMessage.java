/*
 * A mutable message made of a payload stream source and an envelope of string headers. Headers
 * come either from the constructor or from later addHeader calls. They keep insertion order and
 * may repeat a key, and getHeader returns the first match. toString walks the same envelope to
 * show the headers next to the payload.
 */
package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.io.StreamSource;

import java.util.Iterator;

public class BasicMessage implements Message {

    private static final long serialVersionUID = -3502790804648966593L;

    /**
     * A string key/value list that can sit among an envelope's backstamps; the text serialiser
     * builds one for each backstamp it reads back.
     */
    public static class SimpleBackstamp extends StringKeyValuePairArrayList implements MessageEnvelope.Backstamp {
    }

    /**
     * Created per message and never replaced, so getEnvelope always hands out the same live object
     * that the constructor and addHeader fill.
     */
    private final MessageEnvelope envelope = new MessageEnvelope();
    private final StreamSource payload;

    public BasicMessage(StreamSource payload, StringKeyValuePair... headers) {
        this.payload = payload;
        for (KeyValuePair<String,String> header : headers) {
            envelope.add(header);
        }
    }
    
    public void addHeader(@NonNull String key, @NonNull String value) {
        envelope.add(key, value);
    }
    
    @Override
    public String getHeader(String key) {
        return envelope.getFirst(key);
    }
    
    public StreamSource getPayload() {
        return payload;
    }
    
    public MessageEnvelope getEnvelope() {
        return envelope;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("Message[");
        Iterator<KeyValuePair<String,String>> iter = envelope.iterator();
        while (iter.hasNext()) {
            result.append(iter.next());
            // Separator goes only between entries, so a message with no headers prints as
            // "Message[ : " followed by the payload and "]".
            if (iter.hasNext()) result.append("; ");
        }
        result.append(" : "+payload+"]");
        return result.toString();
    }

}
