package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MenuActionUtils {

	private static final Logger LOG = Loggers.getLogger(MenuActionUtils.class);

	/**
	 * Waits until the task is done, or is cancelled either locally or from monitor (e.g. user 
	 * clicking on cancel button of progress monitor).
	 * 
	 * If the monitor is cancelled, the future is cancelled (with interruption). It will 
	 * return null if the future was cancelled.
	 * 
	 * Will return results if they are already available.
	 */
	public static <T> T waitForSuccessOrCancelled(DmnFuture<T> future, ControlClientSession.CdmProgressMonitor monitor) throws InterruptedException, ExecutionException {
		final long POLL_PERIOD = 500;
		final long LOG_PERIOD = 10*1000;

		long startTime = System.currentTimeMillis();
		long nextLogTime = startTime + LOG_PERIOD;
		
		while (!future.isDone()) {
			// Cancellation is passed on only once; later polls see the future as cancelled and do
			// not cancel it again.
			if (monitor.isCanceled() && !future.isCancelled()) {
				future.cancel(true);
			}

			long now = System.currentTimeMillis();
			// Progress is logged at most every 10 s while the task is still running.
			if (now > nextLogTime) {
				LOG.info("Still waiting after "+TimeUtils.makeTimeString(now-startTime)+" for task "+future.getTaskId());
				nextLogTime = now + LOG_PERIOD;
			}
			// Never sleeps past the next log time. For example, at 9800 ms with the next log due
			// at 10000 ms, the wait is 200 ms rather than 500. Because nextLogTime is always at or
			// after now here, the wait is never negative.
			long waitTime = Math.min(POLL_PERIOD, nextLogTime - now);
			if (LOG.isLoggable(Level.FINER)) LOG.finer("polling for task "+future.getTaskId()+" after "+TimeUtils.makeTimeString(System.currentTimeMillis()-startTime));

			future.waitForDone(waitTime, TimeUnit.MILLISECONDS);
		}
		
		assert future.isDone() : "task="+future.getTaskId()+"; done="+future.isDone()+"; task-cancelled="+future.isCancelled()+"; monitor-cancelled="+monitor.isCanceled()+"; after "+TimeUtils.makeTimeString(System.currentTimeMillis()-startTime);

		// Null means cancelled, but a task whose result is null also returns null, so callers
		// cannot tell the two apart.
		if (future.isCancelled()) {
			return null;
		} else {
			return future.get();
		}
	}

}
