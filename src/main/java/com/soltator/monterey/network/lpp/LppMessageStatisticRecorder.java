/*
 * Accumulates round-trip times and counts of sent requests, received responses and received
 * broadcasts. Each event goes into one combined averager and into one averager per mediation
 * segment, which is created on first use. getWorkrateReports turns these into workrate items with
 * the combined item first, and can reset everything once a report exists. Each averager
 * synchronizes its own updates, and the volatile map reference lets a reset swap in a fresh map
 * that later updates see.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LppMessageStatisticRecorder {

    /**
     * Never replaced, only cleared, so it always holds the totals across all segments since the
     * last reset.
     */
    LppMessageCountAverager combined = LppMessageCountAverager.newLppNodeCounter();
    /**
     * A ConcurrentHashMap. getWorkrateReports may swap it for a new instance.
     */
    volatile Map<String,LppMessageCountAverager> segmentAverages = new ConcurrentHashMap<String,LppMessageCountAverager>();

    /**
     * Records the time twice, once in the combined totals and once in its segment's averager.
     */
    public void addNewTripTime(String segment, long time) {
        
        combined.addNewTripTime(time);

        LppMessageCountAverager msgCountAverager = getCountAverager(segment);
        msgCountAverager.addNewTripTime(time);
    }

    public void incrementSentRequestCount(String segment) {
        combined.incrementSentRequestCount();
        getCountAverager(segment).incrementSentRequestCount();
    }

    public void incrementReceivedResponseCount(String segment) {
        combined.incrementReceivedResponseCount();
        getCountAverager(segment).incrementReceivedResponseCount();
    }

    public void incrementReceivedBroadcastCount(String segment) {
        combined.incrementReceivedBroadcastCount();
        getCountAverager(segment).incrementReceivedBroadcastCount();
    }

    /**
     * When the combined averager has no counts, an empty list is returned and nothing is reset.
     * The map is read once before any swap, so the reports come from the old map while new events
     * go into the new one.
     */
    public List<WorkrateItem> getWorkrateReports(boolean clearOnSuccess) {
        WorkrateItem report = combined.getWorkrateReport();
        Map<String,LppMessageCountAverager> avgs = segmentAverages;
        if (report != null) {
            if (clearOnSuccess) {
                segmentAverages = new ConcurrentHashMap<String,LppMessageCountAverager>();
                combined.clear();
            }
            try {
                ArrayList<WorkrateItem> reports = new ArrayList<WorkrateItem>();
                reports.add(report);
                for (String segment : avgs.keySet()) {
                    WorkrateItem segmentWorkrateReport = avgs.get(segment).getWorkrateReport();
                    if( segmentWorkrateReport != null )
                        reports.add(segmentWorkrateReport);
                }
                return reports;
            } catch( ConcurrentModificationException e ) {
                // With clearOnSuccess the exception is swallowed and an empty list is returned,
                // although the data has already been reset; otherwise it is rethrown.
                if (!clearOnSuccess)
                    throw e;
            }
        } 
        return Collections.emptyList();
    }

    /**
     * Synchronizing makes the check-then-put atomic among callers, so each segment gets a single
     * averager per map. The map is read once so that a concurrent swap cannot split the lookup and
     * the put across two maps.
     */
    private synchronized LppMessageCountAverager getCountAverager(String segment) {
        Map<String,LppMessageCountAverager> avgs = segmentAverages;
        LppMessageCountAverager msgCountAverager = avgs.get(segment);
        if (msgCountAverager == null) {
            avgs.put(segment, msgCountAverager = LppMessageCountAverager.newSegmentCounter(segment));
        }
        return msgCountAverager;
    }
    

    abstract static class LppMessageCountAverager {

        static LppMessageCountAverager newSegmentCounter(final String segment) {
            return new LppMessageCountAverager() {
                synchronized SegmentLppWorkrateItem getWorkrateReport() {
                    // Returns null when no requests, responses or broadcasts were counted, even if
                    // trip times exist. The mean uses integer division: a total of 250 over 3
                    // trips gives 83, and zero trips give 0.
                    if (mediationRequestCount <= 0 && mediationResponseCount <= 0 && mediationBroadcastCount <= 0)
                        return null;
                    return new SegmentLppWorkrateItem(segment, rttMessageCount, minTime, maxTime, (rttMessageCount == 0 ? 0
                            : totalTime / rttMessageCount), mediationRequestCount, mediationResponseCount,
                            mediationBroadcastCount);
                }
            };
        }

        static LppMessageCountAverager newLppNodeCounter() {
            return new LppMessageCountAverager() {
                synchronized BasicLppWorkrateItem getWorkrateReport() {
                    if (mediationRequestCount <= 0 && mediationResponseCount <= 0 && mediationBroadcastCount <= 0)
                        return null;
                    return new BasicLppWorkrateItem(rttMessageCount, minTime, maxTime, (rttMessageCount == 0 ? 0
                            : totalTime / rttMessageCount), mediationRequestCount, mediationResponseCount,
                            mediationBroadcastCount);
                }
            };
        }

        int rttMessageCount = 0;
        /**
         * These sentinels let the first sample set both the minimum and the maximum; with no
         * samples they are reported unchanged.
         */
        long minTime = Long.MAX_VALUE;
        long maxTime = Long.MIN_VALUE;
        long totalTime = 0;
        long mediationRequestCount = 0;
        long mediationResponseCount = 0;
        long mediationBroadcastCount = 0;

        /**
         * For example, times 40 then 10 give count 2, total 50, min 10 and max 40.
         */
        synchronized void addNewTripTime(long time) {
            rttMessageCount++;
            totalTime += time;
            if (time > maxTime)
                maxTime = time;
            if (time < minTime)
                minTime = time;
        }

        public synchronized void incrementSentRequestCount() {
            mediationRequestCount++;
        }

        public synchronized void incrementReceivedResponseCount() {
             mediationResponseCount++;
        }
        
        public synchronized void incrementReceivedBroadcastCount() {
            mediationBroadcastCount++;
        }
        
        /**
         * Restores the initial sentinels and zeros, so the next report reflects only events after
         * this call.
         */
        synchronized void clear() {
            rttMessageCount = 0;
            minTime = Long.MAX_VALUE;
            maxTime = Long.MIN_VALUE;
            totalTime = 0;
            mediationBroadcastCount = 0;
            mediationResponseCount = 0;
            mediationRequestCount = 0;
        }
        
        abstract LppWorkrateItem getWorkrateReport();
    }
}
