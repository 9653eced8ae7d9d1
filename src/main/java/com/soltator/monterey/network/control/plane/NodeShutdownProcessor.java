/*
 * Stops a BasicNode as a side effect of being attached to it, and never takes part in message
 * handling. preAttach checks the node type, logs, and hands a Runnable to
 * CloudsoftThreadFactory.createThread; that Runnable sleeps, then calls either kill or shutdown on
 * the node. The kill flag, fixed at construction, chooses between the two calls and names the
 * thread. acceptsMessage always refuses, and processMessage and postDetach do nothing.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shuts down the node it is added to. The management node releases a node by sending it an
 * add-processor message naming this class: once attached, it stops the node from a thread of its
 * own, after a short pause so that the receipt for the add-processor message gets out first.
 * <p>
 * A graceful shutdown announces NODE_OFFLINE, so the management node forgets the node and its
 * provisioner releases the resource. {@link Kill} stops the node abruptly instead, as a crash
 * would, leaving node-down detection to notice.
 */
public class NodeShutdownProcessor implements MessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(NodeShutdownProcessor.class);
    
    /**
     * 200 ms. The worker sleeps this long before stopping the node, and an interrupt during the
     * sleep cancels the stop.
     */
    private static final long PAUSE_BEFORE_SHUTDOWN_MS = 200;
    
    /**
     * Kills the node (no NODE_OFFLINE, no detaching of its processors).
     */
    public static class Kill extends NodeShutdownProcessor {
        public Kill() {
            super(true);
        }
    }
    
    /**
     * True only through the Kill subclass, because the public no-argument constructor passes
     * false.
     */
    private final boolean kill;
    
    public NodeShutdownProcessor() {
        this(false);
    }
    
    /**
     * Protected so that only subclasses such as Kill can choose kill mode.
     */
    protected NodeShutdownProcessor(boolean kill) {
        this.kill = kill;
    }

    @Override
    public void preAttach(final Node node) {
        // Any other Node type gets an error report and no thread, so the node keeps running.
        if (!(node instanceof BasicNode)) {
            node.error("Cannot shut down node "+node.getAddress()+": not a "+BasicNode.class.getSimpleName());
            return;
        }
        final BasicNode basicNode = (BasicNode) node;
        LOG.info((kill ? "Killing" : "Shutting down")+" node "+node.getAddress()+", as requested by the management node");
        // The thread name carries the mode and the address, for example "node-kill-" followed by
        // the node's address.
        CloudsoftThreadFactory.createThread("node-"+(kill ? "kill" : "shutdown")+"-"+node.getAddress(), new Runnable() {
            @Override public void run() {
                try {
                    Thread.sleep(PAUSE_BEFORE_SHUTDOWN_MS);
                    if (kill) {
                        basicNode.kill();
                    } else {
                        basicNode.shutdown();
                    }
                } catch (InterruptedException e) {
                    // The interrupt is only logged, and the node is left running.
                    LOG.info("Shutdown of node "+basicNode.getAddress()+" interrupted");
                } catch (RuntimeException e) {
                    // The failure is logged as a warning and not rethrown, so the worker thread
                    // just ends.
                    LOG.log(Level.WARNING, "Error shutting down node "+basicNode.getAddress(), e);
                }
            }
        }, true);
    }

    @Override
    public void postDetach(Node node) {
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        // Always false, so no message ever reaches the empty processMessage.
        return false;
    }

    @Override
    public void processMessage(Message msg) {
    }
}
