/*
 * Control-side handover message processor that also builds a Transition from a segment handover
 * descriptor.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.MessageProcessor;

interface HandoverControlProcessor extends MessageProcessor.ControlMessageProcessor {
    Transition createHandover(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor);
}
