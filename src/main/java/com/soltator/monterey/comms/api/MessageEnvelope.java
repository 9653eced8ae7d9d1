/*
 * Holds a message's string headers plus an ordered list of backstamps, each its own key-value
 * list, and serializes both in a compact custom format through Externalizable. write emits each
 * header as key, an '=' byte and value; each backstamp opens with an empty key and a 'B' byte
 * followed by its entries; an empty key and a '.' byte end the stream. read walks the same layout,
 * choosing what to do from the byte that follows each key.
 */
package com.soltator.monterey.comms.api;

import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.proc.ThreadStack;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MessageEnvelope extends StringKeyValuePairArrayList implements Externalizable {
	private static final long serialVersionUID = -3328320177795606203L;
    
    private static final Logger LOG = Loggers.getLogger(MessageEnvelope.class);
    
    public interface Backstamp extends StringKeyValuePairList {
    	//(marker interface)
    }
  
    /**
     * Oldest first; getLastBackstamp returns the one added last. Callers of getBackstamps get this
     * live list itself, so additions through it change the envelope.
     */
    private List<Backstamp> backstamps = new ArrayList<Backstamp>();

    @NonNull
    public List<Backstamp> getBackstamps() {
    	return backstamps;
    }
    
    /** will be null if none have yet been added */
    @Nullable("if no tracking marks present")
    public Backstamp getLastBackstamp() {
    	if (backstamps.size() == 0) {
    		return null;
    	} else {
    		return backstamps.get(backstamps.size()-1);
    	}
    }

	@Override
	public boolean equals(Object o) {
		// Equality comes from the header list alone; backstamps are not compared.
		return super.equals(o);
	}

	@Override
    public String toString() {
    	return ThreadStack.getSimpleClassName(getClass())+"["+size()+" entries; "+getBackstamps().size()+" backstamps]@"+hashCode();
    }   

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		write(out);
		out.flush();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		read(in);
	}

	protected void write(ObjectOutput out) throws IOException {
		for (KeyValuePair<String,String> header : this) {
			out.writeUTF(header.getKey());
			out.writeByte('=');
	        String value=header.getValue();
	        if (value==null) LOG.severe("attempt to serialise null value for key "+header.getKey());
			out.writeUTF(value);
		}
		for (Backstamp backstamp : getBackstamps()) {
	        out.writeUTF("");
	        out.writeByte('B');
			for (KeyValuePair<String,String> entry : backstamp) {
				out.writeUTF(entry.getKey());
				out.writeByte('=');
				out.writeUTF(entry.getValue());
			}
		}
        // For example, one header a=1 and no backstamps writes a, '=', 1, then this empty key and
        // '.'.
        out.writeUTF("");
        out.writeByte('.');
	}
	
	/**
	 * Headers and backstamps are appended to whatever this envelope already holds.
	 */
	protected void read(ObjectInput in) throws IOException {
    	String key = in.readUTF();
		byte type = in.readByte();
		while (type == '=') {
			String value = in.readUTF();
	        add(key, value);
	        key=in.readUTF();
	        type=in.readByte();
		}
		while (type == 'B') {
			// The key read just before a 'B' is the empty placeholder and is dropped here in
			// favour of the backstamp's first key.
			key = in.readUTF();
			type = in.readByte();
			Backstamp b = new BasicMessage.SimpleBackstamp();
			getBackstamps().add(b);
			while (type == '=') {
				String value = in.readUTF();
		        b.add(key, value);
		        key=in.readUTF();
		        type=in.readByte();
			}
		}
		assert type == '.';
	}

	/**
	 * Writes the same bytes write produces for an envelope with no headers and no backstamps.
	 */
	public static void writeExternalEmpty(ObjectOutputStream out) throws IOException {
		out.writeUTF("");
        out.writeByte('.');
        out.flush();
	}
}
