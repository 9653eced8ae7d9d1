/*
 * Watches peer nodes for failure by sending each one a health-check message that carries a
 * per-tracker correlation id, then waiting for a matching response. One scheduled thread calls
 * checkNodes every poll period, and reportSuspect queues an extra check for a single node on that
 * same thread. isDown instead checks on the caller's thread and blocks for up to the response
 * limit. Each node's NodeStatusTracker records send and receipt times; when silence exceeds the
 * limit or a send fails, it marks itself errored and, unless the node is ignored or no longer
 * tracked, drops the node and calls the listener. The trackedNodes monitor guards changes that
 * span the three maps.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For detecting a node being down.
 * <p>
 * Does health-checks on a configurable regular poll-period, and also responds to explicit demands from other code to check a given
 * node.
 */
public class NodeDownDetectorImpl implements NodeDownDetector {
	private static final Logger LOG = Loggers.getLogger(NodeDownDetector.class);

	/**
	 * Both values are in milliseconds: pollPeriod is the fixed rate of the scheduled check, and
	 * maxAcceptableResponseTime is both the longest allowed silence after a send and the longest
	 * isDown wait. Zero or negative values are rejected; for example, (1000, 60000) polls every
	 * second and tolerates a minute without a reply.
	 */
	public static class NodeDownDetectorConfig {
		final public int pollPeriod;
		final public int maxAcceptableResponseTime;
		
		public NodeDownDetectorConfig(int pollPeriod, int maxAcceptableResponseTime) {
			this.pollPeriod = pollPeriod;
			this.maxAcceptableResponseTime = maxAcceptableResponseTime;
			if (pollPeriod <= 0) throw new IllegalArgumentException("Invalid node-down poll period: "+pollPeriod);
			if (maxAcceptableResponseTime <= 0) throw new IllegalArgumentException("Invalid node-down max acceptable response time: "+maxAcceptableResponseTime);
		}
	}
	
	private final NodeCommunications comms;
	private final NodeDownListener listener;
	private final NodeDownDetectorConfig conf;
	private final ScheduledExecutorService executor;
	private final AtomicBoolean released = new AtomicBoolean(false);
	
	/**
	 * Nodes added by addNode and checked on every poll; a node leaves this map through removeNode
	 * or when its tracker reports it down.
	 */
	private final Map<NodeId, NodeStatusTracker> trackedNodes = new ConcurrentHashMap<NodeId, NodeStatusTracker>();
	
	/**
	 * Trackers created by isDown for nodes that are not tracked, so a later addNode can reuse
	 * their send and receipt history; nothing polls these.
	 */
	private final Map<NodeId, NodeStatusTracker> tempTrackedNodes = new ConcurrentHashMap<NodeId, NodeStatusTracker>();
	
	/**
	 * Per-node deadline in epoch milliseconds; until it passes, checks are skipped and errors do
	 * not become down reports.
	 */
	private final Map<NodeId, Long> ignoredNodes = new ConcurrentHashMap<NodeId, Long>();
	
	NodeDownDetectorImpl(NodeCommunications comms, NodeDownListener listener, NodeDownDetectorConfig conf) {
		this.comms = comms;
		this.listener = listener;
		this.conf = conf;
		
		// A single thread runs both the periodic polls and the suspect checks, so tracker checks
		// from those two paths never overlap.
		executor = Executors.newSingleThreadScheduledExecutor(
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return CloudsoftThreadFactory.getInstance().newThread("node-down-detector", r, false);
				}
			});

		// Starts at once and repeats every pollPeriod ms. Any other error is rethrown, which stops
		// all later runs of this scheduled task; an interrupt only restores the thread's flag.
		executor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						checkNodes();
					} catch (RuntimeInterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (Throwable e) {
						LOG.log(Level.WARNING, "Error checking/handling node-down", e);
						throw ExceptionUtils.throwRuntime(e);
					}
				}
			}, 0, conf.pollPeriod, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void release() {
		// compareAndSet makes repeated calls harmless; shutdownNow interrupts a poll in progress
		// and drops queued suspect checks.
		if (released.compareAndSet(false, true)) {
			executor.shutdownNow();
		}
	}

	@Override
	public boolean isDown(NodeId target) {
		NodeStatusTracker tracker;
		
		// Uses the tracked tracker when there is one. Otherwise it makes a temporary tracker and
		// stores it, replacing any earlier temporary one for that node. The slow check-and-wait
		// then runs outside the lock.
		synchronized (trackedNodes) {
			tracker = trackedNodes.get(target);
			if (tracker == null) {
				tracker = new NodeStatusTracker(target);
				tempTrackedNodes.put(target, tracker);
			}
		}
		
		return tracker.isDown();
	}

	/**
	 * The fast path reads without locking. Once the deadline has passed, it re-reads under the
	 * lock so that a deadline just extended by ignoreNodeFor is not erased. For example, with a
	 * deadline of 1000 and a current time of 1200, the entry is removed and false is returned.
	 */
	private boolean isIgnored(NodeId target) {
		Long untilTime = ignoredNodes.get(target);
		if (untilTime == null) {
			return false;
		} else if (untilTime > System.currentTimeMillis()) {
			return true;
		} else {
			synchronized (trackedNodes) {
				Long syncedUntilTime = ignoredNodes.get(target);
				if (syncedUntilTime != null && syncedUntilTime < System.currentTimeMillis()) {
					ignoredNodes.remove(target);
				}
					
				return (syncedUntilTime != null && syncedUntilTime > System.currentTimeMillis());
			}
		}
	}
	
	@Override
	public void addNode(NodeId target) {
		synchronized (trackedNodes) {
			// Adopts the temporary tracker from an earlier isDown unless that tracker has errored.
			// Re-adding an already tracked node finds nothing here, so its tracker is replaced
			// with a fresh one.
			NodeStatusTracker tracker = tempTrackedNodes.remove(target);
			if (tracker == null || tracker.errored.get()) {
				tracker = new NodeStatusTracker(target);
			}
			trackedNodes.put(target, tracker);
		}
	}

	@Override
	public void removeNode(NodeId target) {
		synchronized (trackedNodes) {
			// The ignore deadline is cleared as well, so a later addNode starts without one.
			trackedNodes.remove(target);
			ignoredNodes.remove(target);
		}
	}

	@Override
	public void ignoreNodeFor(NodeId target, long time, TimeUnit units) {
		synchronized (trackedNodes) {
			// Deadlines only move later: an existing deadline of now+30s survives a new 10s
			// request.
			Long currentUntilTime = ignoredNodes.get(target);
			long newUntilTime = System.currentTimeMillis() + units.toMillis(time);
			
			long untilTime = (currentUntilTime != null ? Math.max(currentUntilTime, newUntilTime) : newUntilTime);
			
			ignoredNodes.put(target, untilTime);
		}
	}

	@Override
	public void reportSuspect(final NodeId target) {
		// Checking released first avoids submitting work to the shut-down executor. The tracker is
		// looked up only when the task runs, so a node removed in the meantime, or one known only
		// through isDown, is skipped.
		if (released.get()) {
			if (LOG.isLoggable(Level.FINE)) LOG.fine("Report submitted of suspect node after released, ignoring: "+target);
			return;
		}
		if (LOG.isLoggable(Level.FINE)) LOG.fine("Report submitted of suspect node: "+target);


		executor.execute(new Runnable() {
			@Override public void run() {
				NodeStatusTracker tracker = trackedNodes.get(target);
				
				if (!released.get() && tracker != null && !isIgnored(target)) {
					if (isIgnored(target)) {
						if (LOG.isLoggable(Level.FINER)) LOG.finer("Ignoring report submitted of (ignored) suspect node: "+target);
						return;
					}
					
					try {
						LOG.info("Expediting check of suspect node: "+target);
						tracker.check();
					} catch (RuntimeInterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (Throwable e) {
						LOG.log(Level.WARNING, "Error checking/handling node-down of suspect "+target, e);
						throw ExceptionUtils.throwRuntime(e);
					}
				} else {
					if (LOG.isLoggable(Level.FINER)) LOG.finer("Ignoring report submitted of suspect node: "+target+"; released="+released+"; nodes="+trackedNodes);
				}
			}});
	}

	private void checkNodes() {
		// Iterating the live view of the ConcurrentHashMap lets a tracker remove its own node
		// during the loop without failing.
		for (NodeStatusTracker tracker : trackedNodes.values()) {
			if (tracker != null) {
				if (isIgnored(tracker.target)) {
					continue;
				}
				tracker.check();
			}
		}
	}

	/**
	 * Tracks one node's health-check exchange. The response callback runs on the comms side, sets
	 * lastReceiptTime and wakes any isDown waiting on signal.
	 */
	private class NodeStatusTracker {
		private final NodeId target;
		/**
		 * Every health check from this tracker carries this id, and responseFilter accepts only
		 * responses that echo it, so replies to another tracker of the same node are not counted.
		 */
		private final String correlationId = StringUtils.makeRandomId(8);
		private final Object signal = new Object();
		/**
		 * A value of -1 means never; firstSendSinceLastReceiptTime marks the oldest send still
		 * unanswered.
		 */
		private long lastReceiptTime = -1;
		private long firstSendSinceLastReceiptTime = -1;
		/**
		 * Cleared again only when the error fell within an ignore window. Otherwise, once set, isDown
		 * always returns true and no further error is reported for this tracker.
		 */
		private final AtomicBoolean errored = new AtomicBoolean();
		
		private final Filter<Message> responseFilter = new Filter<Message>() {
			@Override
			public boolean accept(Message val) {
				return (Dmn1MessageFactory.INSTANCE.isType("HEALTH_CHECK_RESPONSE", val) &&
						correlationId.equals(val.getHeader("correlationId")));
			}
		};
		
		private final CallbackWithResult<Message> callback = new CallbackWithResult<Message>() {
			@Override
			public void onSuccess(Message result) {
				lastReceiptTime = System.currentTimeMillis();
				synchronized (signal) {
					signal.notifyAll();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				onError(error);
			}
		};
		
		NodeStatusTracker(NodeId target) {
			this.target = target;
		}
		
		/**
		 * Sends a check, then waits on signal until a new receipt arrives, the tracker errors, or
		 * the limit elapses. remaining is recomputed after each wakeup, so spurious wakeups do not
		 * lengthen the wait. If no reply comes, the loop ends once the limit has passed since the
		 * send, so the silence test afterwards is normally true.
		 */
		boolean isDown() {
			long previousReciptTime = lastReceiptTime;
			
			check();
			
			long endtime = System.currentTimeMillis() + conf.maxAcceptableResponseTime;
			long remaining = conf.maxAcceptableResponseTime;
			
			synchronized (signal) {
				while (!errored.get() && previousReciptTime == lastReceiptTime && remaining > 0) {
					try {
						LOG.fine("Checking if node "+target+" is down; waiting for response for "+TimeUtils.makeTimeString(remaining));
						signal.wait(remaining);
					} catch (InterruptedException e) {
						throw ExceptionUtils.throwRuntime(e);
					}
					
					remaining = endtime - System.currentTimeMillis();
				}
			}

			return errored.get() || getSilenceTime() > conf.maxAcceptableResponseTime;
		}
		
		/**
		 * If the current silence already exceeds the limit, it reports an error rather than
		 * sending again. Only a send made with none outstanding starts the silence clock: with
		 * sends at 0 and 1000 and no reply, silence is measured from 0.
		 */
		void check() {
			long silenceTime = getSilenceTime();
			if (silenceTime > conf.maxAcceptableResponseTime) {
				onError(new IOException("No health-check-response received in "+TimeUtils.makeTimeString(silenceTime)+" from "+target));
				return;
			}

			if (LOG.isLoggable(Level.FINEST)) LOG.finest("Node-down-detector checking "+target+"; "+
					"lastReceipt="+(lastReceiptTime >= 0 ? TimeUtils.makeDateString(lastReceiptTime) : "never")+"; "+
					"firstSendSinceLastReceipt="+(firstSendSinceLastReceiptTime >= 0 ? TimeUtils.makeDateString(firstSendSinceLastReceiptTime) : "never")+"; "+
					"silience="+TimeUtils.makeTimeString(silenceTime));
			
			try {
				Message msg = BasicControlMessageFactory.INSTANCE.newHealthCheckMessage(correlationId);
				comms.sendMessageExpectingResponse(msg, target, responseFilter, callback);
				
				if (firstSendSinceLastReceiptTime <= lastReceiptTime) {
					firstSendSinceLastReceiptTime = System.currentTimeMillis();
				}
			} catch (RuntimeInterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				onError(e);
			}
		}
		
		/**
		 * Only the first error of a tracker acts, and it wakes waiters in isDown first. For an
		 * untracked node the tracker only logs and stays errored. For an ignored node the flag is
		 * cleared so later checks can run. Otherwise the node is removed and the listener is
		 * called once.
		 */
		private void onError(Throwable e) {
			if (errored.compareAndSet(false, true)) {
				
				synchronized (signal) {
					signal.notifyAll();
				}
				
				if (!released.get()) {
					if (!trackedNodes.containsKey(target)) {
						if (LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "Node-down detector has detected error for no-longer-tracked node "+target, e);
					} else if (isIgnored(target)) {
						if (LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "Node-down detector has detected error for ignored node "+target, e);
						errored.set(false);
					} else {
						LOG.log(Level.WARNING, "Node-down detector has detected error for node "+target+": "+e, e);
						trackedNodes.remove(target);
						listener.onNodeDown(target, ""+e);
					}
				}
			}
		}
		
		/**
		 * Silence is zero when nothing has been sent or a reply came at or after the first
		 * unanswered send. For example, with the first send at 5000, the last receipt at 4000 and
		 * a current time of 9000, it is 4000.
		 */
		private long getSilenceTime() {
			long silenceTime;
			
			if (firstSendSinceLastReceiptTime < 0) {
				silenceTime = 0;
			} else {
				if (lastReceiptTime >= firstSendSinceLastReceiptTime) {
					silenceTime = 0;
				} else {
					silenceTime = System.currentTimeMillis() - firstSendSinceLastReceiptTime;
				}
			}
			return silenceTime;
		}
	}
}
