package com.soltator.monterey.amazon.checks;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;

import java.util.logging.Logger;

/**
 * Poll until the Check provided reaches its end state, or for the number of milliseconds indicated ({@code checklength}). At the end of
 * each iteration, the Check sleeps for {@code sleepInterval} milliseconds.
 *
 */
public class PollingCheck {
    private final static Logger LOG = Loggers.getLogger(PollingCheck.class);
    private final long endtime;
    private final long sleepInterval;
    private final Check<?> check ;
    
    /**
     * The deadline is fixed here, not when polling starts, so any delay before startPolling
     * shortens the polling time.
     */
    public PollingCheck (Check<?> check, long checklength, long sleepInterval) {
        this.check = check;
        this.endtime = System.currentTimeMillis() + checklength;
        this.sleepInterval = sleepInterval;
    }
    
    /**
     * Run the check until the state is reached, or the polling time has expired
     * 
     * @return true if the desired state is reached. False if the desired state was not reached after the polling period has expired.
     */
    public boolean startPolling() {
        // The logged duration is the time left at the start, which can be less than checklength.
        LOG.info("Running check '"+check.getDescription()+"' every "+sleepInterval+"ms for "+duration(endtime)+"ms");
        // Each round is poll, then sleep, then refresh, so state is never refreshed before the
        // first poll.
        while (endtime > System.currentTimeMillis()){
            if(check.poll()){
                return true;
            } else {
                sleep();
                check.refreshState();
            }
        }
        // One last poll after the deadline, so a state fetched by the final refresh is still
        // reported as success.
        return check.poll();
    }

    private void sleep() {
        // Sleep is clipped to the time left. For example, with 5000ms interval and 1200ms left it
        // sleeps 1200ms; with none left it skips sleeping.
        long sleeptime = Math.min(sleepInterval, endtime-System.currentTimeMillis());
        if (sleeptime > 0) {
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {
                // An interrupt ends polling with the exception from ExceptionUtils.throwRuntime.
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    private long duration(long endtime) {
        return endtime-System.currentTimeMillis();
    }
}
