/*
 * Records one round-trip measurement: wall-clock send time in millis, trip duration in nanos, and
 * an optional eventstamp label. write emits two longs, then a presence flag and a UTF string for
 * the eventstamp, and read takes them back in the same order. The no-argument constructor gives
 * read a fresh instance to fill. RttComparator orders instances by trip time, and
 * RttReportAnalysis sorts with it before computing statistics.
 */
package com.soltator.monterey.control.rtt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Comparator;

public final class MessageRtt implements Serializable, Externalizable {
    private static final long serialVersionUID = 7335126786605857269L;
    /** UTC timestamp in millis (as returned by {@link System#currentTimeMillis()}) */
    public long sentTimestampUtc;
    /** Trip time in nanos (e.g. as measured using {@link System#nanoTime()}) */
    public long tripTimeNanos;
    /**
     * Null means no eventstamp; the eventstamp filters in MarksAndRttReport treat null as never
     * matching.
     */
    public String eventstamp = null;

    /**
     * This constructor is purely for serialization.
     */
    @Deprecated 
    public MessageRtt() {
    }
    
    public MessageRtt(long sentTimestampUtc, long tripTimeNanos, String eventstamp) {
        this.sentTimestampUtc = sentTimestampUtc;
        this.tripTimeNanos = tripTimeNanos;
        this.eventstamp = eventstamp;
    }

    @Deprecated 
    public static class RttComparator implements Comparator<MessageRtt> {
        /**
         * Compares explicitly instead of subtracting the two longs, so a large difference cannot
         * overflow into the wrong sign.
         */
        public int compare(MessageRtt first, MessageRtt second) {
            if (first.tripTimeNanos < second.tripTimeNanos)
                return -1;
            else if (first.tripTimeNanos > second.tripTimeNanos)
                return 1;
            else
                return 0;
        }
    }

    public double getTripTimeMillisDouble() {
        // Converts nanos to millis, e.g. 2,500,000 ns gives 2.5 ms.
        return 0.000001d*tripTimeNanos;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        write(out);
        out.flush();
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        read(in);
    }
    public void read(ObjectInput in) throws IOException {
        sentTimestampUtc = in.readLong();
        tripTimeNanos = in.readLong();
        // The flag lets a null eventstamp survive the round trip, since readUTF cannot return
        // null.
        if (in.readBoolean()) eventstamp = in.readUTF(); else eventstamp = null;
    }
    public void write(ObjectOutput out) throws IOException {
        out.writeLong(sentTimestampUtc);
        out.writeLong(tripTimeNanos);
        out.writeBoolean(eventstamp != null);
        if (eventstamp != null) out.writeUTF(eventstamp);
    }
}
