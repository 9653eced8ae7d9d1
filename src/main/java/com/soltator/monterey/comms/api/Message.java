package com.soltator.monterey.comms.api;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.io.StreamSource;

import java.io.Serializable;

/**
 * A serializable message with an optional payload, a mandatory envelope and string headers. Header
 * lookup returns the last value added for a key.
 */
public interface Message extends Serializable {
	
	/**
	 * Interface meaning that the Message has already been serialized once. getCachedSerialization() contains the serialized 
	 * bytes and can therefore be used directly in future, in order to improve performance (by re-using the same
	 * bytes next time in CommunicaionStrategy.createStreamSource).
	 */
	public interface PreSerializedMessage extends Message {
		
		/**
		 * These bytes are reused instead of serializing again. They therefore reflect the message
		 * as it was when first serialized.
		 */
		public byte[] getCachedSerialization();
	}

	/** may return null (e.g. to save space when no payload); in which case will be stored/transmitted this way. may be reused on next call if not dirty */
    @Nullable("if no payload (null may be disallowed in instances in certain domains or with certain settings in envelope)")
    public StreamSource getPayload();

    /** may be modified but must not be null */
    @NonNull
    public MessageEnvelope getEnvelope();

    /** requires the destination environment reliably to maintain headers with message.
     * optionally used with filters at the receiving end to identify particular messages. */
    public void addHeader(@NonNull String key, @NonNull String value);

    /** gets the last instance with a given key (may have been added by this or another node) */
    @Nullable("if no matching header")
    public String getHeader(String key);
}
