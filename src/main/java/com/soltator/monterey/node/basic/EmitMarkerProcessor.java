/*
 * Handles EMIT_LOGGING control messages by reading logMessage and level from the payload and
 * passing them to mark, which by default logs to the script logger. Messages containing THROW or
 * ERROR inject a failure for exercising error handling. Subclasses, such as the recorder in
 * BasicRecorder, override mark to capture events as well.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;

import java.util.logging.Level;

/** an example processor, with the following flow:
 * <li> when a control message "EMIT_LOGGING" is received (add header MESSAGE_NAME: EMIT_LOGGING)
 * <li> the node logs the property logMessage, at the given level (defaulting to INFO)
 * <p>
 * extend this and override the mark(message, level) method to listen elsewhere,
 * e.g. to find and listen to a subscriber, etc
 */
public class EmitMarkerProcessor extends ControlMessageProcessorForType implements NodeAttachable {

    private AbstractNode node;

    public EmitMarkerProcessor() {
        super("EMIT_LOGGING");
    }

    @Override
    public void processMessage(Message msg) {
        try {
            PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
            String markerValue = props.getProperty("logMessage");
            Level l = BasicRecorder.getLevelProperty(props);
            mark(markerValue, l);
            // mark runs first, so the marker is recorded even when a failure is injected; a THROW
            // exception is caught below and also ends up at node.error.
            if (markerValue.contains("THROW"))
                throw new RuntimeException("Injected error via emit marker message: "+markerValue);
            if (markerValue.contains("ERROR"))
                node.error("Injected error via emit marker message: "+markerValue);
            
        } catch (Exception e) {
            node.error("Failed to process 'emit marker' message ("+msg+"): "+e, e);
        }
    }

    /** marks the node, typically with logging, but optionally over any other channel */
    public void mark(String message, Level level) {
        // The level check avoids building the string when that level is disabled.
        if (Loggers.SCRIPT.isLoggable(level))
            Loggers.SCRIPT.log(level, "MARKER AT "+node+": "+message);
    }

    @Override
    public void postDetach(Node node) {
        this.node = null;
    }

    @Override
    public void preAttach(Node node) {
        this.node = (AbstractNode) node;
    }

}
