package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;

import java.util.List;

public interface Dmn1ErrorInfo {

    /**
     * Returns the errors reported to this network, giving back at most {@code max} entries.
     * 
     * @param max The maximum number to retrieve
     */
    List<ControlSideErrorReport> getErrors(int max);

    /**
     * Returns the warnings reported to this network, giving back at most {@code max} entries.
     * 
     * @param max The maximum number to retrieve
     */
    List<ControlSideErrorReport> getWarnings(int max);

    /**
     * Returns the node queue events reported to this network, giving back at most {@code max} entries.
     * 
     * @param max The maximum number to retrieve
     */
    List<NodeQueueEvent> getNodeQueueEvents(int max);
    
    /**
     * Unlike the getX(max) methods above, these calls take no limit argument.
     */
    public interface Dmn1ErrorInfoIterator {
        List<ControlSideErrorReport> getNextErrors();
        List<ControlSideErrorReport> getNextWarnings();
        List<NodeQueueEvent> getNextNodeQueueEvents();
    }

    public static enum ErrorSeverity {
        ERROR,
        WARNING
    }
    
    /**
     * Every field is public and final and is set once by the constructor; the severity cannot
     * change afterwards.
     */
    public static class ControlSideErrorReport {
        public final int id;
        public final NodeId nodeAddress;
        public final String summary;
        public final Throwable error;
        public final ErrorSeverity severity;
        
        /**
         * These two factories copy the node, summary and error from a node's ErrorReport and
         * differ only in severity. The caller supplies the id.
         */
        public static ControlSideErrorReport newError(int id, BasicControlMessageFactory.ErrorReport cme) {
            return new ControlSideErrorReport(id, cme.nodeAddress, cme.summary, cme.error, ErrorSeverity.ERROR);
        }
        public static ControlSideErrorReport newWarning(int id, BasicControlMessageFactory.ErrorReport cme) {
            return new ControlSideErrorReport(id, cme.nodeAddress, cme.summary, cme.error, ErrorSeverity.WARNING);
        }
        /**
         * Same as the factories above, but built from explicit values instead of an ErrorReport.
         */
        public static ControlSideErrorReport newError(int id, NodeId nodeAddress, String summary, Throwable error) {
            return new ControlSideErrorReport(id, nodeAddress, summary, error, ErrorSeverity.ERROR);
        }
        public static ControlSideErrorReport newWarning(int id, NodeId nodeAddress, String summary, Throwable error) {
            return new ControlSideErrorReport(id, nodeAddress, summary, error, ErrorSeverity.WARNING);
        }
        
        public ControlSideErrorReport(int id, NodeId nodeAddress, String summary, Throwable error, ErrorSeverity severity) {
            this.id = id;
            this.nodeAddress = nodeAddress;
            this.summary = summary;
            this.error = error;
            this.severity = severity;
        }
        
        @Override
        public String toString() {
            // Null fields, such as a report without a Throwable, print as "null".
            return "id="+id+"; node="+nodeAddress+"; severity="+severity+"; summary="+summary+"; error="+error;
        }
    }
    
    /**
     * Here the severity is a free-form String rather than ErrorSeverity, so it is not limited to
     * ERROR or WARNING.
     */
    public static class NodeQueueEvent {
        public final int id;
        public final String severity;
        public final NodeId sender;
        public final String description;
        
        public NodeQueueEvent(int id, String severity, NodeId sender, String description) {
            this.id = id; 
            this.severity = severity; 
            this.sender = sender;
            this.description = description;
        }
        
        @Override
        public String toString() {
            return "id="+id+"; sender="+sender+"; severity="+severity+"; description="+description;
        }
    }
}
