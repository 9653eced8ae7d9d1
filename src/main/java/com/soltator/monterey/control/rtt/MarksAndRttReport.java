/*
 * Holds one node's recorded marks and round-trip times, with helpers that pick out the rtts
 * falling between two named marks and summarize them. The full constructor copies the given marks
 * and rtts into public lists. The no-argument constructor leaves the reporter null for
 * deserialization, which then replaces both lists. Static helpers filter rtt lists by eventstamp,
 * gather marks or bounded rtts across many reports, and pass a list to RttReportAnalysis.
 * Serialization writes the reporter as an object, then a counted run of marks, then a counted run
 * of rtts.
 */
package com.soltator.monterey.control.rtt;

import com.soltator.monterey.node.api.NodeId;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MarksAndRttReport implements Serializable, Externalizable {
    private static final long serialVersionUID = -4772998702589636657L;
    
    /**
     * A value indicating when the RTT should be measured relative to when 
     * the marks are emitted.
     */
    public static enum MessageTime { SENT, RECV }

    private NodeId reporter;
    /**
     * The lists cannot be replaced but their contents can be changed by anyone, and getRtts and
     * getMarks return these same lists.
     */
    public final List<MarkEvent> recordedMarks = new ArrayList<MarkEvent>();
    public final List<MessageRtt> recordedRtts = new ArrayList<MessageRtt>();

    public MarksAndRttReport(NodeId reporter, Collection<MessageRtt> recordedRtts, Collection<MarkEvent> recordedMarks) {
        if (reporter == null)
            throw new NullPointerException("Reporter must not be null");
        this.reporter = reporter;
        // Null collections leave the lists empty instead of failing.
        if (recordedRtts != null)
            this.recordedRtts.addAll(recordedRtts);
        if (recordedMarks != null)
            this.recordedMarks.addAll(recordedMarks);
    }
    
    /**
     * For deserialization; reporter stays null until read runs.
     */
    public MarksAndRttReport() {
    }

    public NodeId getReporter() {
        return reporter;
    }

    @Override
    public String toString() {
        return "node "+reporter+" with "+recordedRtts.size()+" rtts and "+recordedMarks.size()+" marks";
    }

    public List<MessageRtt> getRtts() {
        return recordedRtts;
    }
    
    public List<MarkEvent> getMarks() {
        return recordedMarks;
    }
    
    /**
     * Checks to see if there are marks that bound the measurement of interest
     * and if so returns the rtts that where created between those marks. 
     * If the marks are not found, returns null. 
     * If the rtts cannot found, returns the empty list.
     */
    @Deprecated
    public List<MessageRtt> extractRttsFromMarks(String startMarker, MessageTime start, String endMarker, MessageTime end) {
        // If no mark matches the start marker, startTime stays at Double.MAX_VALUE and the check
        // below returns null; Double.MIN_VALUE is the smallest positive double, so an unmatched
        // end marker leaves endTime below any real timestamp and also gives null.
        double startTime = Double.MAX_VALUE;
        double endTime = Double.MIN_VALUE;
        for (MarkEvent m : recordedMarks) {
            // Matching is by substring and a later mark overwrites an earlier one, so the last
            // matching mark in list order sets each bound.
            if (m.message.contains(startMarker)) startTime = m.timestamp;
            if (m.message.contains(endMarker)) endTime = m.timestamp;
        }
        if (startTime >= endTime) return null; 

        List<MessageRtt> rtts = new ArrayList<MessageRtt>();
        for (MessageRtt rtt : recordedRtts) {
            // An rtt is kept when its start point is at or after startTime and its end point is
            // strictly before endTime, where SENT means the send time and RECV means send time
            // plus trip millis; with marks at 1000 and 2000, an rtt sent at 1990 with a 15 ms trip
            // is kept for end SENT (1990 < 2000) but dropped for end RECV (2005 >= 2000).
            if (
                (start.equals(MessageTime.SENT) && rtt.sentTimestampUtc >= startTime || start.equals(MessageTime.RECV) && (rtt.sentTimestampUtc+rtt.getTripTimeMillisDouble()) >= startTime) 
                && 
                (end.equals(MessageTime.SENT) && rtt.sentTimestampUtc < endTime || end.equals(MessageTime.RECV) && (rtt.sentTimestampUtc+rtt.getTripTimeMillisDouble()) < endTime) 
            ) rtts.add(rtt);
        }
        return rtts;
    }
    
    /**
     * RttReportAnalysis sorts the list it is given in place, so the caller's list order changes.
     */
    public static RttReportAnalysis getRttSummary(List<MessageRtt> rtts) {
        return new RttReportAnalysis(rtts);
    }

    /**
     * Remove all rtts that contain the marker.
     */
    @Deprecated
    public static List<MessageRtt> removeRttsByEventStamp(List<MessageRtt> rtts, String marker) {
        List<MessageRtt> newrtts = new ArrayList<MessageRtt>();
        for (MessageRtt rtt : rtts) {
            // Rtts with no eventstamp are kept, since they cannot contain the marker.
            if (rtt.eventstamp == null || !rtt.eventstamp.contains(marker))
                newrtts.add(rtt);
        }
        return newrtts;
    }
    
    /**
     * Filter the rtts to those that contain this marker.
     */
    @Deprecated
    public static List<MessageRtt> filterRttsByEventStamp(List<MessageRtt> rtts, String marker) {
        List<MessageRtt> newrtts = new ArrayList<MessageRtt>();
        for (MessageRtt rtt : rtts) {
            // Rtts with no eventstamp are dropped, so for one marker this and
            // removeRttsByEventStamp split a list into two disjoint parts.
            if (rtt.eventstamp != null && rtt.eventstamp.contains(marker))
                newrtts.add(rtt);
        }
        return newrtts;
    }
    
    @Deprecated
    public static List<MarkEvent> getAllMarks(List<MarksAndRttReport> reports) {
        List<MarkEvent> marks = new ArrayList<MarkEvent>();
        // Null reports are skipped; marks come out in report order, then in each report's own
        // order.
        for (MarksAndRttReport r : reports) {
            if (r != null)
                marks.addAll(r.getAllMarks());
        }
        return marks;
    }
    
    @SuppressWarnings("deprecation")
    @Deprecated
    private List<MarkEvent> getAllMarks() {
        // Copies recordedMarks into a new list.
        ArrayList<MarkEvent> marks = new ArrayList<MarkEvent>();
        for (MarkEvent m : recordedMarks) marks.add(m);
        return marks;
    }

    /**
     * Collects, across all reports, the rtts created between the marks that
     * bound the measurement of interest. Reports without those marks are skipped.
     */
    @Deprecated
    public static List<MessageRtt> getAllRtts(String startMarker, MessageTime start, String endMarker, MessageTime end, List<MarksAndRttReport> reports) {
        List<MessageRtt> rtts = new ArrayList<MessageRtt>();
        // A report whose marks do not bound a window gives null and adds nothing; the result
        // concatenates each report's kept rtts in report order.
        for (MarksAndRttReport r : reports) {
            @SuppressWarnings("deprecation")
            List<MessageRtt> newrtts = r.extractRttsFromMarks(startMarker, start, endMarker, end);
            if (newrtts != null)
                rtts.addAll(newrtts);
        }
        return rtts;
    }
    
    @Deprecated
    public static Set<String> getRttEventStamps(List<MessageRtt> duringrtts) {
        // Collects distinct non-null eventstamps; the HashSet keeps no particular order.
        Set<String> stamps = new HashSet<String>();
        for (MessageRtt rtt : duringrtts) {
            if (rtt.eventstamp != null)
                stamps.add(rtt.eventstamp);
        }
        return stamps;
    }

    @Deprecated
    public static MarkEvent getMarker(List<MarkEvent> oldmarks, String mark) {
        // Returns the first mark whose message contains the text, by substring, whereas
        // extractRttsFromMarks keeps the last match.
        for (MarkEvent m : oldmarks)
            if (m.message.contains(mark))
                return m;
        return null;
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        write(out);
        out.flush();
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        read(in);
    }

    public void read(ObjectInput in) throws IOException, ClassNotFoundException {
        // The order must mirror write: reporter object, mark count and marks, then rtt count and
        // rtts.
        reporter = (NodeId) in.readObject();
        int size = in.readInt();
        MarkEvent e;
        // Cleared first so that reading into an existing report replaces its marks rather than
        // appending to them.
        recordedMarks.clear();
        // size-- > 0 runs exactly size times and does nothing for a zero or negative count.
        while (size-->0) { 
            e = new MarkEvent(); 
            e.read(in);
            recordedMarks.add(e);
        }
        size = in.readInt();
        MessageRtt r;
        recordedRtts.clear();
        while (size-->0) {
            r = new MessageRtt();
            r.read(in);
            recordedRtts.add(r);
        }
    }
    
    public void write(ObjectOutput out) throws IOException {
        out.writeObject(reporter);
        int size = recordedMarks.size();
        out.writeInt(size);
        for (int i=0; i < size; i++) { recordedMarks.get(i).write(out); }
        size = recordedRtts.size();
        out.writeInt(size);
        for (int i=0; i < size; i++) {
            recordedRtts.get(i).write(out);
        }
    }
}
