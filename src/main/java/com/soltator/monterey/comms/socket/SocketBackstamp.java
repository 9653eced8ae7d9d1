/*
 * Message backstamp stored as a string key-value list, holding a send time in epoch milliseconds
 * and the source and receiver socket addresses. One constructor writes these three entries. The
 * others wrap an existing backstamp, which must be a KeyValuePairList, and keep a
 * PropertiesContext that turns stored address strings back into SocketAddress objects. The getters
 * read the first value under each key.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;

import java.util.Date;

public class SocketBackstamp extends StringKeyValuePairArrayList implements MessageEnvelope.Backstamp {

    private static final long serialVersionUID = -2836383954462152756L;

    public static final String TIMESTAMP_EPOCH = "TimestampEpoch";
    public static final String SOURCE_ADDRESS = "SourceAddress";
    public static final String RECEIVER_ADDRESS = "ReceiverAddress";

    private final PropertiesContext properties;
    
    public SocketBackstamp(@NonNull MessageEnvelope.Backstamp untypedStamp) {
        this(untypedStamp, new PropertiesContext());
    }

    public SocketBackstamp(@NonNull MessageEnvelope.Backstamp untypedStamp, @NonNull PropertiesContext properties) {
        // The cast throws ClassCastException unless the untyped stamp is a KeyValuePairList, whose
        // entries go to the list constructor.
        super((KeyValuePairList<?,?>) untypedStamp);
        this.properties = properties;
    }
    
    public SocketBackstamp(@NonNull SocketAddress source, @NonNull SocketAddress receiver) {
        add(TIMESTAMP_EPOCH, ""+System.currentTimeMillis());
        // Addresses are stored as text, and getSourceAddress and getReceiverAddress rebuild the
        // objects from it with PropertiesContext.instantiate.
        add(SOURCE_ADDRESS, JarUrlUtils.toStringUsingDefaultClassloadingContext(source));
        add(RECEIVER_ADDRESS, JarUrlUtils.toStringUsingDefaultClassloadingContext(receiver));
        this.properties = new PropertiesContext();
    }

    public Date getTimestamp() {
        // Reads the first TimestampEpoch value as epoch milliseconds; text that is not a long
        // makes Long.parseLong throw NumberFormatException.
        return new Date(Long.parseLong(getFirst(TIMESTAMP_EPOCH)));
    }
    
    public SocketAddress getSourceAddress() {
        try {
            // A failed reflective lookup is rethrown unchecked, and the cast fails if the rebuilt
            // object is not a SocketAddress.
            return (SocketAddress) properties.instantiate(getFirst(SOURCE_ADDRESS));
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    public SocketAddress getReceiverAddress() {
        try {
            return (SocketAddress) properties.instantiate(getFirst(RECEIVER_ADDRESS));
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
