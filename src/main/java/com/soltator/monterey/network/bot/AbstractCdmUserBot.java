/*
 * Drives a simulated user that sends mediation requests on its own thread. initializeBot stores
 * the gateway and context, reports the user as online to the monitor if there is a context, and
 * starts the thread. The thread's loop reads the current BotBehaviour under tradingMutex, turns
 * its rate at the mock clock time into a wait, and passes each request to the subclass's abstract
 * makeMediationRequest. setBotParameters swaps the behaviour and wakes the loop through the same
 * mutex, setClock replaces the clock used for rate and segment choice, and stopTrading interrupts
 * the thread.
 */
package com.soltator.monterey.network.bot;

import com.soltator.monterey.control.api.DemoClock;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A bot that submits mediation requests on its own thread, at the rate given by its {@link BotBehaviour}.
 */
public abstract class AbstractCdmUserBot<AppCustomBotParametersT, AppSegmentCustomBotParametersT> implements Runnable {

	private static final Logger LOG = Loggers.getLogger(AbstractCdmUserBot.class);

	protected String botName;
	protected LppClientGateway processor;
	protected ClientGatewayContext context;
	@Nullable BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> params;
	
	public void initializeBot(String botName, LppClientGateway processor, ClientGatewayContext context) {
		this.botName = botName;
		this.processor = processor;
		this.context = context;
		
		if (getContext() != null) {
			Object payload = BasicControlMessageFactory.INSTANCE.newUserOnlinePayload(botName, true);
			getContext().sendToMonitor(payload);
		}
		
		// Runs last so the new thread sees the fields set above. If a live thread already exists,
		// startTrading throws after the online message has already been sent.
		startTrading();
	}
	
	public ClientGatewayContext getContext() {
		return context;
	}
	
	public String getBotName() {
		return botName;
	}
	
	boolean paramsChanged = true;  // force recalculation first time
	
	public void setBotParameters(BotBehaviour params) {
		// The hook runs before the new behaviour is installed, so a subclass can fill in missing
		// parameters on the same object. A null argument throws here.
		if (params.getAppCustomBotParameters()==null) {
			onMissingBotParameters(params);
		}
		this.params = params;
		paramsChanged = true;

		// Wakes the loop from its timed wait, so an activation or a new rate takes effect without
		// sitting out the rest of the current wait, which can be up to a second.
		synchronized (tradingMutex) {
			tradingMutex.notify();
		}
	}

	class DelayCounter {
		double timeTotal = 0;
		long delayExplicitTotal = 0;
		long delayCount = 0;
		public void clear() {
			timeTotal = 0;
			delayExplicitTotal = 0;
			delayCount = 0; 
		}
		public void add(long delayExplicitlyRequested, double timeThisCycle) {
			delayCount++;
			timeTotal += timeThisCycle;
			delayExplicitTotal += delayExplicitlyRequested;
		}
	}
	
	DelayCounter delayCounter = new DelayCounter();
	protected void onMissingBotParameters(BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> params) {}
	
	Thread traderThread = null;
	private final Object tradingMutex = new Object();
	
	/**
	 * Synchronized so that two concurrent callers cannot both pass the liveness check and start
	 * two threads.
	 */
	public synchronized void startTrading() {
		if (traderThread!=null && traderThread.isAlive()) throw new RuntimeException("already trading");
		traderThread = CloudsoftThreadFactory.createThread("AbstractCdmUserBot-Thread-"+this, this, false);
		traderThread.start();
	}
	
	/**
	 * The interrupt only requests a stop, and the loop ends at its next wait or interrupt check.
	 * The reference is cleared at once, so startTrading can start a new thread before the old one
	 * has exited.
	 */
	public synchronized void stopTrading() {
		if (traderThread!=null) {
			traderThread.interrupt();
			traderThread = null;
		}
	}

	@Override
	public void run() {
		runIterationsUntilInterrupt();
	}
	
	// TODO better strategy for time step data (this version may end up with coupled instruments trading
	// at the same time or deterministically; overall rate should be ok however)
	double lastOccurTime = System.currentTimeMillis();
	
	public void runIterationsUntilInterrupt() {
		try {
			LOG.info("bot starting: "+this);
			
			while (!Thread.currentThread().isInterrupted()) {
				onIterationBegin();
				BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> paramsLocal;
				long timeToWait;
				double nextOccurTime = 0;
				synchronized (tradingMutex) {
					paramsLocal = params;
					// With no behaviour or an inactive one, the loop idles for up to a second and
					// resets lastOccurTime so that idle time is not later treated as a backlog of
					// requests to catch up on.
					if (paramsLocal==null || !paramsLocal.isActive()) {
						tradingMutex.wait(1000);
						lastOccurTime = System.currentTimeMillis();
						continue;
					}
					double ordersPerSec = paramsLocal.computeMessagesPerSec(getCurrentMockClockTime());
					if (ordersPerSec<=0) {
						tradingMutex.wait(1000);
						lastOccurTime = System.currentTimeMillis();
						continue;
					}
					// Double.MAX_VALUE means send with no pause.
					if (ordersPerSec==Double.MAX_VALUE) {
						// don't wait, but do update our clock ;)
						lastOccurTime = System.currentTimeMillis();
					} else {
						// Example: at 4 orders/sec the interval is 250 ms. With lastOccurTime 1000
						// and now 1100, nextOccurTime is 1250 and the wait is 150 ms.
						nextOccurTime = lastOccurTime + 1000.000d/ordersPerSec;
						timeToWait = (long)(nextOccurTime - System.currentTimeMillis());
						
						if (timeToWait>1000) {
							// if things are suddenly more sparse, wake every second to check for current params
							tradingMutex.wait(1000);
							// lastOccurTime is kept unchanged, so the same target time is
							// rechecked after each one-second wait.
							continue;
						}
						
						if (timeToWait>0) {
							tradingMutex.wait(timeToWait);
							// After waiting, a flagged parameter change restarts the iteration so
							// that the rate is recomputed before anything is sent.
							if (paramsChanged) continue;
						}
						
						// Advancing to the planned time rather than to now keeps the average rate
						// when the loop falls behind. The next timeToWait comes out small or
						// negative, so requests go back to back until the schedule is met.
						lastOccurTime = nextOccurTime;
					}
				}
				
				// Called outside the mutex so that setBotParameters is not blocked while a request
				// is in progress.
				makeMediationRequest(paramsLocal);
			}
			
			LOG.info("bot ending (normal interrupt): "+this);
		
		} catch (InterruptedException e) {
			LOG.info("bot ending (normal interrupt): "+this);
		} catch (Exception e) {
			// Any other exception, such as chooseSegment finding no segments, ends the thread
			// after onError.
			onError(e);
		}
	}
	
	protected void onError(Exception e) {
		LOG.log(Level.SEVERE, "bot ERROR, ending: "+this+" got "+e, e);
	}
	
	public void makeMediationRequest(BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> paramsLocal) throws InterruptedException {
		// Both the segment choice and its weights use the mock clock, not wall time.
		makeMediationRequest(paramsLocal.chooseSegment(getCurrentMockClockTime()), paramsLocal.getAppCustomBotParameters());
	}
	
	public abstract void makeMediationRequest(BotBehaviour.BotSegmentBehaviour<AppSegmentCustomBotParametersT> segmentBehaviour, AppCustomBotParametersT appCustomBotParameters) throws InterruptedException;

	
	// mock clock used to compute the current rate and segment choice
	DemoClock currentClock = new CdmClock();
	
	public void setClock(DemoClock data) {
		if (DmnLoggers.BOT_CLOCK.isLoggable(Level.FINE)) DmnLoggers.BOT_CLOCK.fine("CLOCK received at "+botName+": "+data);
	    currentClock = data;
	}
	
	protected long getCurrentMockClockTime() {
		return currentClock.getTimeUtc();
	}
	
	/** convenience API for task-based bots */
	protected void onIterationBegin() {}
}
