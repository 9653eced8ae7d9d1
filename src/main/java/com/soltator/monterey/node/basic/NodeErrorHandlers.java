/*
 * Three error handlers that a node notifies through onNodeError. Each one learns its node in
 * preAttach and forgets it in postDetach. The logging handler writes each error to the errors log.
 * The reporting handler also sends the error to the monitor as a control message. The monitoring
 * handler reacts only to OutOfMemoryError, by asking the node for diagnostics.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeErrorHandler;
import com.soltator.util.Loggers;
import com.soltator.util.SerializableThrowableSurrogate;

import java.util.logging.Level;

/**
 * Holds the handler implementations as nested classes; the private constructor keeps it from being
 * instantiated.
 */
public class NodeErrorHandlers {

    public static class LoggingNodeErrorHandler implements NodeErrorHandler, NodeAttachable {
        Node node;

        @Override
        public void onNodeError(String msg, Throwable e) {
            // Outside an attachment the node field is null, so the message reads "Error at null:
            // ...".
            Loggers.ERRORS.log(Level.WARNING, "Error at "+node+": "+msg, e);
        }

        @Override
        public void postDetach(Node node) {
            this.node = null;
        }

        @Override
        public void preAttach(Node node) {
            this.node = node;
        }
    }

    /**
     * Always logs the error, then forwards it to the monitor while attached to a live node.
     */
    public static class ReportingNodeErrorHandler implements NodeErrorHandler, NodeAttachable {
        private BasicNode node;

        @Override
        public void onNodeError(String msg, Throwable e) {
            Loggers.ERRORS.log(Level.WARNING, "Error at "+node+" (reporting to monitor): "+msg, e);
            // No message is sent before preAttach, after postDetach, or once the node is disposed;
            // the warning above is still logged.
            if (node != null && !node.isDisposed()) {
                try {
                    // The throwable is passed through
                    // SerializableThrowableSurrogate.makeSerializable before it is put into the
                    // message, since the message goes through node communications.
                    node.getCommunications().sendControlMessage(BasicControlMessageFactory.INSTANCE.newErrorMessage(node.getAddress(), msg, SerializableThrowableSurrogate.makeSerializable(e)), NodeCommunications.ControlDestination.MONITOR);
                } catch (CommsException e2) {
                    // A failed send is only logged, so onNodeError itself never throws
                    // CommsException to the caller reporting the error.
                    Loggers.ERRORS.log(Level.WARNING, "Error at "+node+"; failed to report to monitor: "+msg, e2);
                }
            }
        }

        @Override
        public void postDetach(Node node) {
            this.node = null;
        }

        @Override
        public void preAttach(Node node) {
            // The cast means this handler can only be attached to a BasicNode; any other Node type
            // throws ClassCastException here.
            this.node = (BasicNode) node;
        }
    }

    public static class MonitoringNodeErrorHandler implements NodeErrorHandler, NodeAttachable {
        private BasicNode node;

        @Override
        public void onNodeError(String msg, Throwable e) {
            // All other errors are ignored by this handler, so it does no logging of its own.
            if (e instanceof OutOfMemoryError) {
                try {
                    node.dumpDiagnosticsIfNotDoneRecently(Loggers.DIAGNOSTICS, Level.WARNING);
                } catch (Throwable t) {
                    // Any failure while dumping diagnostics is logged at SEVERE instead of thrown,
                    // so error handling cannot raise a new error.
                    Loggers.ERRORS.log(Level.SEVERE, "Error collecting diagnostics", t);
                }
            }
        }

        @Override
        public void postDetach(Node node) {
            this.node = null;
        }

        @Override
        public void preAttach(Node node) {
            this.node = (BasicNode) node;
        }
    }

    private NodeErrorHandlers() {
    }
}
