/*
 * Holds a timestamped text mark with an optional id, using its own binary format. The timestamp is
 * written as a long. Message and then id each follow as a presence boolean and, when present, a
 * UTF string. read must consume fields in exactly the order write emits them.
 */
package com.soltator.monterey.control.rtt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public final class MarkEvent implements Serializable, Externalizable {
    private static final long serialVersionUID = 7644490954496980082L;
    /**
     * Set to wall-clock millis at construction; read overwrites it with the value that was
     * written.
     */
    public long timestamp = System.currentTimeMillis();
    public String message;
    public String id;
    

    public MarkEvent() {
        this("");
    }
    
    public MarkEvent(String message) {
        this.message = message;
        this.id = null;
    }
    
    public MarkEvent(String message, String transitionId) {
        this.message = message;
        this.id = transitionId;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        write(out);
        out.flush();
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        read(in);
    }
    
    public void read(ObjectInput in) throws IOException {
        timestamp = in.readLong();
        // The boolean flag lets null come back as null, since writeUTF cannot carry a null string.
        if (in.readBoolean()) message = in.readUTF(); else message = null;
        if (in.readBoolean()) id = in.readUTF(); else id = null;
    }
    public void write(ObjectOutput out) throws IOException {
        out.writeLong(timestamp);
        out.writeBoolean(message != null);
        if (message != null) out.writeUTF(message);
        out.writeBoolean(id != null);
        if (id != null) out.writeUTF(id);
    }
    
    @Override
    public String toString() {
        return message+":"+id+"@"+timestamp;
    }
}
