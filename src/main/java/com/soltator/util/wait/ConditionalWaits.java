/*
 * Polls a Condition until it holds or a deadline passes, sleeping at most pollPeriodMillis between
 * checks. waitFor does the polling; waitForAndLog repeats waitFor in slices of one log period and
 * logs progress after each failed slice. Subclasses read pollPeriodMillis directly.
 */
package com.soltator.util.wait;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.condition.Condition;

import java.util.logging.Logger;

public class ConditionalWaits {

    private static final Logger LOG = Loggers.getLogger(ConditionalWaits.class);

    public static final long FOREVER = Long.MAX_VALUE;
    public static final long DONT_WAIT = -1L;
    
    /**
     * The only constructor always replaces this default.
     */
    long pollPeriodMillis = 50L;
    
    public ConditionalWaits(long pollPeriod) {
        this.pollPeriodMillis = pollPeriod;
    }
    
    public boolean waitFor(long timeoutMillis, Condition cond) throws InterruptedException {
        boolean conditionHeld = false;
        long endTime = Long.MAX_VALUE;
        // -2 also means no deadline, and anything below it is rejected. With DONT_WAIT or 0 the
        // deadline is already reached, so the loop evaluates the condition once and returns
        // without sleeping.
        if (timeoutMillis==FOREVER|| timeoutMillis==-2L) {
            // Ok - we're infinite!
            endTime = Long.MAX_VALUE;
        } else if (timeoutMillis<-2L) {
            throw new IllegalArgumentException("timeout should be positive, or -1 not to wait");
        } else {
            endTime = System.currentTimeMillis() + timeoutMillis;
        }
        do {
            if (cond.evaluate()) {
                conditionHeld = true;
                break;
            }
            
            long sleepTime = endTime - System.currentTimeMillis();
            // Capping keeps checks at least one poll period apart at most; the last sleep is
            // shortened to end at the deadline, after which the loop exits without evaluating
            // again.
            if (sleepTime > pollPeriodMillis) {
                sleepTime = pollPeriodMillis;
            }
            if (sleepTime > 0) {
                Thread.sleep(sleepTime);
            }
        } while (endTime > System.currentTimeMillis());
        return conditionHeld;
    }
    
    public boolean waitForAndLog(long timeoutMillis, long logPeriod, Condition cond) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        long timeRemaining = timeoutMillis;
        boolean success = false;
        
        // Each wait lasts one log period, or only the time remaining if that is shorter and not zero;
        // a progress message is logged after every unsuccessful wait.
        long waitTime = timeRemaining <= logPeriod && timeRemaining != 0 ? timeRemaining : logPeriod;
        
        // When timeoutMillis is -1, waitTime starts at -1 and the loop never runs, returning false
        // without evaluating cond. Later, a negative timeRemaining becomes waitTime and ends the
        // loop, while exactly 0 yields another full logPeriod wait.
        while (waitTime >= 0 && !(success=waitFor(waitTime, cond))) {
            long now = System.currentTimeMillis();
            LOG.info("Still waiting after "+TimeUtils.makeTimeString(now-startTime)+" for "+cond);
            timeRemaining = TimeUtils.timeRemaining(startTime, timeoutMillis);
            waitTime = timeRemaining <= logPeriod && timeRemaining != 0 ? timeRemaining : logPeriod;
        }
        
        return success;
    }
}
