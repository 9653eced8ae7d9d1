/*
 * Records marker events on a node and reports them on request. The recorder processor logs each
 * mark through EmitMarkerProcessor and, when the mark's level is at or above the current recording
 * level, also queues a MarkEvent. The reporter handles NODE_RECORDING control messages that start
 * recording at a given level, stop it, or send the queued marks to the monitor as a marks-and-RTT
 * report. Both processors share recordMarksLevel and recordedMarks; processors are created lazily
 * by getRecorder and getReporter.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.rtt.MarkEvent;
import com.soltator.monterey.control.rtt.MarksAndRttReport;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.logging.LoggingUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicRecorder implements EventRecorder {

    private static final Logger LOG = LoggingUtils.getLoggerForClass();

    /**
     * Compared by intValue; OFF has the largest value, so no ordinary level passes until a start
     * command lowers it.
     */
    Level recordMarksLevel = Level.OFF;
    /**
     * Concurrent queue, since marks are added by mark callers while the reporter may read it to
     * build a report.
     */
    Queue<MarkEvent> recordedMarks = new ConcurrentLinkedQueue<MarkEvent>();
    RecorderEmitMarkerProcessor recorder;
    MarkReporter reporter;

    public class RecorderEmitMarkerProcessor extends EmitMarkerProcessor {
        @Override
        public void mark(@NonNull String msg, @NonNull Level l) {
            super.mark(msg, l);
            // Example: with the threshold at INFO (800), a WARNING mark (900) is logged and
            // queued, while a FINE mark (500) is only logged.
            if (l.intValue() >= recordMarksLevel.intValue()) {
                recordedMarks.add(new MarkEvent(msg));
            }
        }
        public void markTransition(@NonNull String msg, @NonNull Level l, String transitionId) {
            // Logs through the plain mark path; only the queued event carries the transitionId.
            super.mark(msg, l);
            if (l.intValue() >= recordMarksLevel.intValue()) {
                recordedMarks.add(new MarkEvent(msg, transitionId));
            }
        }
    }
    
    public static Level getLevelProperty(PropertiesContext props) {
        String levelS = props.getProperty("level");
        // A missing "level" defaults to INFO; Level.parse accepts names such as "FINE" or integer
        // strings and throws IllegalArgumentException otherwise.
        return (levelS == null) ? Level.INFO : Level.parse(levelS);
    }

    /**
     * extension hook for subclasses to completely customise processors
     */
    public void addProcessors(BasicNode node) {
        // Both getters create their processor on first use, so repeated calls add the same
        // instances.
        node.addProcessor(getRecorder());
        node.addProcessor(getReporter());
    }
    
    /**
     * extension hook for subclasses to customise recording processor
     */
    public MessageProcessor getRecorder() {
        if (recorder == null) recorder = new RecorderEmitMarkerProcessor();
        return recorder;
    }

    /**
     * extension hook for subclasses to customise reporting processor
     */
    public MessageProcessor getReporter() {
        if (reporter == null) reporter = new MarkReporter();
        return reporter;
    }

    @Override
    public void mark(String message, Level level) {
        // Until getRecorder has run, recorder is null and marks are dropped.
        if (recorder != null) recorder.mark(message, level);
    }

    @Override
    public void markTransition(String message, Level level, String transitionId) {
        if (recorder != null) recorder.markTransition(message, level, transitionId);
    }

    class MarkReporter extends ControlMessageProcessorForType implements NodeAttachable {
        private AbstractNode node;

        public MarkReporter() {
            super("NODE_RECORDING");
        }

        @Override
        public void processMessage(Message msg) {
            PropertiesContext props;
            try {
                // node is set by preAttach, so the reporter must be attached before messages
                // arrive. A payload that cannot be parsed is logged, reported via node.error, and
                // ends processing.
                props = node.getProperties().instantiateProperties(msg.getPayload());
            } catch (Exception e) {
                String logMessage = "cannot read rtt recording properties for " + msg + ": " + e;
                NodeLoggers.MESSAGES.severe(logMessage);
                node.error(logMessage, e);
                return;
            }
            try {
                String markerValue = props.getProperty("recordingCommand");
                LOG.info("MARKS AND RTT RECORDING command recieved: " + markerValue + " (" + props.getProperty("level") + ")");
                if (markerValue == null) {
                    LOG.warning("Null rtt record command recieved");
                } else if (markerValue.equals("start")) {
                    // The threshold becomes the message's level, defaulting to INFO.
                    recordMarksLevel = getLevelProperty(props);
                } else if (markerValue.equals("stop")) {
                    recordMarksLevel = Level.OFF;
                } else if (markerValue.equals("report")) {
                    // The report wraps the live queue; the SourceAddress header below tells the
                    // monitor which node sent it.
                    MarksAndRttReport rttReport = new MarksAndRttReport(node.getAddress(), null, recordedMarks);

                    LOG.info("MARKS AND RTT RECORDING sending report: " + rttReport);
                    Message rttMessage = BasicControlMessageFactory.INSTANCE.newMarksAndRttReportMessage(rttReport);
                    rttMessage.addHeader("SourceAddress", node.getAddress().toString());
                    node.getCommunications().sendControlMessage(rttMessage, NodeCommunications.ControlDestination.MONITOR);
                } else {
                    LOG.warning("Unknown RTT_RECORD message value " + markerValue);
                }
            } catch (Exception e) {
                // Unlike parse failures, errors here are rethrown as runtime exceptions to whoever
                // called processMessage.
                ExceptionUtils.throwRuntime("Failed to process 'rtt record' message (" + msg + "): " + e, e);
            }

        }
        @Override
        public void postDetach(Node node) {
            this.node = null;
        }
        @Override
        public void preAttach(Node node) {
            // Requires an AbstractNode; any other Node type fails with ClassCastException.
            this.node = (AbstractNode) node;
        }
    }
}
