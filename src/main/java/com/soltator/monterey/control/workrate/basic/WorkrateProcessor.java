/*
 * Sends a node's workrate reports to the monitor on a schedule set by WORKRATE_REPORTING_CONFIG
 * control messages. preAttach must run first: it keeps the BasicNode and creates the single-thread
 * scheduled executor that initialiseReporting uses for a periodic reporter and a threshold
 * reporter. Both reporters go through sendReport, which records the interval since the previous
 * report, resets its start, and then lets the node fill and send the report. postDetach stops the
 * executor and, for a live node, sends one final report, while peekWorkrateReport builds a report
 * without resetting anything.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkrateProcessor extends ControlMessageProcessorForType implements NodeAttachable {

    private static final Logger LOG = Loggers.getLoggerForClass();
    
    private BasicNode node;
    /**
     * Single-threaded, so the periodic and threshold reporters never run sendReport at the same
     * time.
     */
    private ScheduledExecutorService executor;
    /**
     * The futures are kept only so that a reconfiguration can cancel the previous schedule.
     */
    private ScheduledFuture<?> periodicReporterFuture;
    private ScheduledFuture<?> thresholdReporterFuture;
    /**
     * Volatile because it is written on the reporter thread but read by peekWorkrateReport and the
     * final report on other threads. It starts at construction, so the first report covers the
     * time since then.
     */
    private volatile long lastReportTime = System.currentTimeMillis();
    
    public WorkrateProcessor() {
        super("WORKRATE_REPORTING_CONFIG");
    }

    @Override
    public void preAttach(Node node) {
        // For a non-BasicNode, node and executor stay null. A later configuration message would
        // then fail when it dereferences them.
        if (!(node instanceof BasicNode)) {
            node.error(getClass().getName()+" is only compatible with "+BasicNode.class.getSimpleName());
            return;
        }
        this.node = (BasicNode) node;
        
        // A custom factory names the single worker thread after the node address.
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return CloudsoftThreadFactory.createThread(WorkrateProcessor.this.node.getAddress()+"-Workrate-Reporter", r, false);
            }});
    }
    
    @Override
    public synchronized void postDetach(Node node) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Detaching workrate processor "+this+" from node "+node);
        }
        
        if (executor != null) {
            // A disposed node gets an immediate stop and no final report, because sending would
            // only fail.
            if (this.node.isDisposed()) {
                executor.shutdownNow();
            } else {
                // An orderly shutdown lets an in-flight report finish, waiting at most one second,
                // before shutdownNow interrupts anything left.
                executor.shutdown();
                try {
                    executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw ExceptionUtils.throwRuntime(e);
                } finally {
                    executor.shutdownNow();
                }

                // This runs after the executor has stopped, so the final report cannot race a
                // scheduled one.
                sendFinalReportIfNodeStillRunning();
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Stopping workrate reporting at node "+node.getAddress());
        }
    }

    @Override
    public void processMessage(Message msg) {
        try {
            PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload()); 
            String periodString = props.getProperty("reportingPeriodMilliseconds");
            String triggerPeriodString = props.getProperty("reportingTriggerSamplingPeriodMilliseconds");
            String triggerValueString = props.getProperty("reportingTriggerValue");
            
            try {
                int reportingPeriod = (periodString==null) ? -1 : Integer.parseInt(periodString);
                int triggerPeriod = (triggerPeriodString==null) ? -1 : Integer.parseInt(triggerPeriodString);
                // Unlike the machine-load trigger, this value is parsed as an int. "10.5"
                // therefore lands in the NumberFormatException branch.
                int triggerValue = (triggerValueString==null) ? -1 : Integer.parseInt(triggerValueString);
                initialiseReporting(reportingPeriod, triggerPeriod, triggerValue);
            } catch (NumberFormatException e) {
                node.error("Encountered non-numeric value in property", e);
            }
        } catch (IOException e) {
            node.error("Couldn't read propreties payload ("+msg+"): "+e, e);
        } catch (ClassNotFoundException e) {
            node.error("Couldn't instantiate propreties payload ("+msg+"): "+e, e);
        }
    }
    
    /**
     * Synchronized so that concurrent configuration messages cannot interleave cancelling and
     * rescheduling.
     */
    private synchronized void initialiseReporting(int reportingPeriod, int triggerSamplingPeriod, int triggerValue) {
        LOG.info("Configuring workrate reporting" +
                ((periodicReporterFuture == null && thresholdReporterFuture == null) ? "" : " (replacing existing reporting values)") +
                ": node="+node.getAddress()+"; period="+reportingPeriod+"; triggerSamplingPeriod="+triggerSamplingPeriod+"; triggerValue="+triggerValue+"; ");

        // At least one reporter must be usable. For example, period=-1 with
        // triggerSamplingPeriod=500 and triggerValue=-1 is rejected. The exception is not a
        // NumberFormatException, so it passes out of processMessage to its caller.
        if (reportingPeriod < 0 && (triggerSamplingPeriod < 0 || triggerValue < 0)) {
            throw new IllegalArgumentException("Invalid workrate configuration: require at least one of reporting-period or trigger-polling-interval: "+
                    "node="+node.getAddress()+"; period="+reportingPeriod+"; triggerSamplingPeriod="+triggerSamplingPeriod+"; triggerValue="+triggerValue);
        }

        // cancel(false) lets a report already in progress complete, but stops further runs.
        if (periodicReporterFuture != null) periodicReporterFuture.cancel(false);
        if (thresholdReporterFuture != null) thresholdReporterFuture.cancel(false);
        // Only strictly positive periods are scheduled, so a zero period passes validation but
        // starts no reporter. An initial delay of 0 sends the first report immediately.
        if (reportingPeriod > 0) {
            periodicReporterFuture = executor.scheduleAtFixedRate(new PeriodicReporter(), 0, reportingPeriod, TimeUnit.MILLISECONDS);
        }
        if (triggerSamplingPeriod > 0) {
            thresholdReporterFuture = executor.scheduleAtFixedRate(new TriggeredReporter(triggerValue), 0, triggerSamplingPeriod, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Creates a report of the current workrate items for this node.
     * 
     * Does not reset the reporting-data, and thus does not affect the
     * workrate report that would be sent next.
     */
    public WorkrateReport peekWorkrateReport() {
        // lastReportTime is left untouched here, so the next real report still covers the full
        // interval.
        long reportTime = System.currentTimeMillis();
        long reportingPeriodDuration = reportTime - lastReportTime;
        WorkrateReport report = new BasicWorkrateReport(reportTime, reportingPeriodDuration, node.getAddress());
        if (node != null) {
            report.addItems(node.peekWorkrateItems());
        }
        return report;
    }

    private void sendReport() {
        long reportTime = System.currentTimeMillis();
        long reportingPeriodDuration = reportTime - lastReportTime;
        // lastReportTime is reset before the send, so a failed send still starts a new interval
        // and the lost interval is not carried into the next report.
        lastReportTime = reportTime;
        
        WorkrateReport report = new BasicWorkrateReport(reportTime, reportingPeriodDuration, node.getAddress());
        // The node adds its items to the report. Unlike peekWorkrateItems, this is where the
        // node's reporting data is consumed.
        node.contributeWorkrateItems(report);
        try {
            node.getCommunications().sendControlMessage(BasicControlMessageFactory.INSTANCE.newNodeWorkrateMessage(report), NodeCommunications.ControlDestination.MONITOR);
        } catch (CommsException e) {
            // A comms failure on a disposed node is expected during shutdown and is logged
            // quietly. Otherwise it is rethrown, which stops the scheduled task from running
            // again.
            if (!node.isDisposed()) {
                LOG.log(Level.WARNING, "Unable to send report from "+this+" (rethrowing): "+e, e);
                throw e;
            } else {
                LOG.fine("abandoning attempt to send report from "+this+"; comms exception when disposed");
            }
        } catch (RuntimeInterruptedException e) {
            // The interruption is turned back into the thread's interrupt flag so that the
            // executor's shutdown can see it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            if (!node.isDisposed()) {
                LOG.log(Level.WARNING, "Error sending workrate report from "+node.getAddress()+" (rethrowing): "+e, e);
                throw ExceptionUtils.throwRuntime(e);
            } else {
                LOG.log(Level.FINE, "Error sending workrate report from "+node.getAddress()+"; node disposed", e);
            }
        }
    }
    
    /**
     * Any failure is logged and rethrown. Under scheduleAtFixedRate a thrown exception cancels all
     * later runs of this task.
     */
    private class PeriodicReporter implements Runnable {
        @Override
        public void run() {
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("Workrate reporter sending periodic workrate report for "+node.getAddress());
            try {
                sendReport();
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "Error generating and sending workrate report", e);
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    private class TriggeredReporter implements Runnable {
        private final int triggerValue;

        public TriggeredReporter(int triggerValue) {
            this.triggerValue = triggerValue;
        }

        @Override
        public void run() {
            try {
                Communications.MessageCounts counts = node.getCommunications().peekMessageCounts();
                // The check peeks, so counts are not reset by the check itself. A report is sent
                // only once received messages reach triggerValue; for example, with triggerValue
                // 100, a count of 100 sends and 99 does not.
                if (counts.getReceivedMessageCount() >= triggerValue) {
                    if (LOG.isLoggable(Level.FINEST)) LOG.finest("Workrate reporter sending threshold-based workrate report for "+node.getAddress());
                    sendReport();
                }
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Error generating and sending workrate report", e);
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    /**
     * Public so it can be called outside postDetach as well. It does nothing if the node was never
     * attached as a BasicNode or is already disposed.
     */
    public void sendFinalReportIfNodeStillRunning() {
        if (node != null && !node.isDisposed()) {
            try {
                sendReport();
            } catch (RuntimeInterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                if (!node.isDisposed()) {
                    LOG.log(Level.WARNING, "Error generating and sending workrate report", e);
                    throw e;
                }
            }
        }
    }
}
