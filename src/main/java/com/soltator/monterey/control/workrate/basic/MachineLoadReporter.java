/*
 * Reports this machine's load to the node's monitor as control messages, configured by a
 * MACHINE_LOAD_REPORTING_CONFIG control message. preAttach has to run first, because
 * processMessage reads the configuration through the stored node. Each configuration replaces any
 * running reporter: the old thread is interrupted and a new one is created around a Reporter. The
 * Reporter loop sends a full report every reporting period and, between reports, samples the load
 * each trigger period to send an early report once CPU use reaches the trigger value. postDetach
 * interrupts the thread, and the loop then sends one last report if the node is not disposed.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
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
import com.soltator.util.proc.MachineLoadData;
import com.soltator.util.proc.MachineLoadGetter;

import java.io.IOException;
import java.util.logging.Logger;

public class MachineLoadReporter extends ControlMessageProcessorForType implements NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(MachineLoadReporter.class);

    /**
     * Set by preAttach and read by every other method, including the reporter thread, so messages
     * must not arrive before attachment.
     */
    private Node node;
    /**
     * At most one reporter thread is tracked; each reconfiguration and postDetach interrupts
     * whichever thread is held here.
     */
    private Thread thread;

    public MachineLoadReporter() {
        super("MACHINE_LOAD_REPORTING_CONFIG");
    }

    @Override
    public synchronized void preAttach(Node node) {
        this.node = node;
    }

    @Override
    public synchronized void postDetach(Node node) {
        if (thread != null)
            thread.interrupt();
        thread = null;
    }
    
    @Override
    public void processMessage(Message msg) {
        try {
            // The payload is a serialized properties object, which is why reading can fail with
            // IOException or ClassNotFoundException.
            PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload()); 
            String periodString = props.getProperty("reportingPeriodMilliseconds");
            String triggerPeriodString = props.getProperty("reportingTriggerSamplingPeriodMilliseconds");
            String triggerValueString = props.getProperty("reportingTriggerValue");
            try {
                // A missing property becomes -1, which the Reporter treats as "disabled" for the
                // two periods. For example, with no period property, reportingPeriod is -1 and
                // nextReportTime stays at Long.MAX_VALUE.
                int reportingPeriod = (periodString==null) ? -1 : Integer.parseInt(periodString);
                int triggerPeriod = (triggerPeriodString==null) ? -1 : Integer.parseInt(triggerPeriodString);
                // The trigger value is parsed as a double, so fractional CPU percentages such as
                // "75.5" are accepted.
                double triggerValue = (triggerValueString == null) ? -1 : Double.parseDouble(triggerValueString);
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
     * Synchronized with postDetach so that replacing and discarding the thread reference cannot
     * interleave.
     */
    private synchronized void initialiseReporting(int reportingPeriod, int triggerSamplingPeriod, double triggerValue) {
        // Interrupting ends the old Reporter's loop. That Reporter then sends its own final report
        // if the node is still live, so a reconfiguration can produce one extra report.
        if (thread != null) thread.interrupt();
        thread = CloudsoftThreadFactory.createThread(node.getAddress()+"-Machine-Load-Reporter", new Reporter(reportingPeriod, triggerSamplingPeriod, triggerValue), true);
    }

    /**
     * Called from the reporter thread. It builds the report from the node address and the supplied
     * load sample.
     */
    private void sendReport(MachineLoadData load) {
        MachineLoadReport report = new MachineLoadReport(node.getAddress(), load);
        try {
            node.getCommunications().sendControlMessage(BasicControlMessageFactory.INSTANCE.newMachineLoadMessage(report), NodeCommunications.ControlDestination.MONITOR);
        } catch (Exception e) {
            // An interrupted thread is being shut down, so a send failure then is dropped.
            // Otherwise it is rethrown through ExceptionUtils.throwRuntime and ends the Reporter
            // loop.
            if (!Thread.currentThread().isInterrupted()) {
                ExceptionUtils.throwRuntime(e);
            }
        }
    }

    /**
     * Holds one configuration. A reconfiguration creates a fresh Reporter rather than mutating
     * this one, so the fields can be final.
     */
    protected class Reporter implements Runnable {
        /**
         * Each Reporter has its own load getter, so its samples are not shared with a replaced
         * Reporter.
         */
        MachineLoadGetter loader = new MachineLoadGetter();
        final int reportingPeriod;
        final int triggerSamplingPeriod;
        final double triggerValue;

        public Reporter(int reportingPeriod, int triggerSamplingPeriod, double triggerValue) {
            this.reportingPeriod = reportingPeriod;
            this.triggerSamplingPeriod = triggerSamplingPeriod;
            this.triggerValue = triggerValue;
        }

        @Override
        public void run() {
            try {
                long now = System.currentTimeMillis();
                // A negative period pushes the deadline to Long.MAX_VALUE, so that branch never
                // fires.
                long nextReportTime = (reportingPeriod < 0) ? Long.MAX_VALUE : now+reportingPeriod;
                long nextTriggerPollTime = (triggerSamplingPeriod < 0) ? Long.MAX_VALUE : now+triggerSamplingPeriod;
                
                while (!Thread.currentThread().isInterrupted()) {
                    now = System.currentTimeMillis();
                    // A full report also restarts the trigger timer. The trigger therefore only
                    // samples between full reports.
                    if (now >= nextReportTime) {
                        MachineLoadData load = loader.get();
                        sendReport(load);
                        nextReportTime = (reportingPeriod < 0) ? Long.MAX_VALUE : now+reportingPeriod;
                        nextTriggerPollTime = (triggerSamplingPeriod < 0) ? Long.MAX_VALUE : now+triggerSamplingPeriod;
    
                    } else if (now >= nextTriggerPollTime) {
                        // peek reads the load for the threshold check, and get is called only when
                        // a report is actually sent.
                        MachineLoadData currentLoad = loader.peek();
                        if (currentLoad.getJavaCpuTimePercentageAdjusted() >= triggerValue) {
                            currentLoad = loader.get();
                            sendReport(currentLoad);
                            // An early report postpones the next periodic report by a whole
                            // period. For example, with a 5000 ms period and a 1000 ms sampling
                            // period, a trigger at 3000 moves the next full report from 5000 to
                            // 8000.
                            nextReportTime = (reportingPeriod < 0) ? Long.MAX_VALUE : now+reportingPeriod;
                        }
                        nextTriggerPollTime = (triggerSamplingPeriod < 0) ? Long.MAX_VALUE : now+triggerSamplingPeriod;

                    }
                    // The thread sleeps until the nearer deadline. For example, at now=0 with
                    // deadlines 5000 and 1000, it sleeps 1000 ms.
                    long sleepTime = (nextReportTime < nextTriggerPollTime) ? nextReportTime-now : nextTriggerPollTime-now;
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that the final-report path below can see the
                // interruption.
                Thread.currentThread().interrupt();
            } catch (CommsException e) {
                // A comms failure after the node is disposed is expected during shutdown and is
                // only logged. Otherwise it propagates and ends the thread.
                if (!((BasicNode)node).isDisposed()) {
                    LOG.warning("unable to send report from "+this+" (rethrowing): "+e);
                    throw e;
                } else {
                    LOG.fine("abandoning attempt to send report from "+this+"; comms exception when disposed");
                }
            }

            // After the loop ends, one last report is attempted so the monitor receives the load
            // at the moment of stopping.
            if ((node instanceof BasicNode) && !((BasicNode)node).isDisposed()) {
                MachineLoadData load = loader.get();
                try {
                    sendReport(load);
                } catch (RuntimeInterruptedException e) {
                    // interrupted; the final report is abandoned
                } catch (RuntimeException e) {
                    if (!((BasicNode)node).isDisposed()) {
                        throw e;
                    }
                }
            }
        }
    }

}
