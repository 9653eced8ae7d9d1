/*
 * Adds switchover and handover buffering to an LPP node processor by registering two buffer
 * control processors on the node when the processor is attached. bufferIfNeccessary asks the
 * switchover buffer first and then the handover buffer, and reports whether either one kept the
 * message. The handover buffer's active ids are exposed as the active downstream migrations.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.dynamic.BufferHandoverControlProcessor;
import com.soltator.monterey.network.dynamic.BufferSwitchoverControlProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.basic.BasicNode;

import java.util.Collection;

public abstract class BufferingLppNodeProcessor extends AbstractLppNodeProcessor implements MessageProcessor, NodeAttachable {

    protected BufferSwitchoverControlProcessor switchoverBufferingSupport;
    protected BufferHandoverControlProcessor handoverBufferingSupport;

    public BufferingLppNodeProcessor(Dmn1NodeType type) {
        super(type);
    }

    /**
     * super.preAttach runs first so the superclass's attach setup is done before
     * mediationProcessor and markerRecorder are passed to the buffer processors. The node must be
     * a BasicNode, or the cast throws. Both buffer fields stay null until this runs.
     */
    @Override
    public void preAttach(Node node) {
        super.preAttach(node);
        ((BasicNode) node).addProcessor(handoverBufferingSupport = new BufferHandoverControlProcessor("handover(node="+node.getAddress()+")", mediationProcessor, markerRecorder));
        ((BasicNode) node).addProcessor(switchoverBufferingSupport = new BufferSwitchoverControlProcessor("switchover(node="+node.getAddress()+")", mediationProcessor, markerRecorder));
    }

    @Override
    protected boolean bufferIfNeccessary(Message msg) {
        // switch-over buffering is checked before hand-over buffering
        if (switchoverBufferingSupport.bufferIfNecessary(msg)) return true;
        if (handoverBufferingSupport.bufferIfNecessary(msg)) return true;
        return false;
    }

    protected Collection<String> getActiveDownstreamMigrationUids() {
        return handoverBufferingSupport.getActiveBufferIds();
    }

}
