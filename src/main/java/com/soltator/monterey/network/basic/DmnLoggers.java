/*
 * Holds the network code's java.util.logging loggers as constants, each named by appending to the
 * tag inherited from Loggers. The transition and policy sub-loggers take their names from their
 * parent logger's name. They therefore sit below that parent in the logging hierarchy and use its
 * level unless given one of their own.
 */
package com.soltator.monterey.network.basic;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

/**
 * Loggers of the network (DMN) code: topology, transitions, message tracing, resilience, policies
 * and bots.
 */
public class DmnLoggers extends Loggers {

    /** Changes to a node's role, routers and segments. */
    public static final Logger DMN_TOPOLOGY = Logger.getLogger(append(TAG_CLOUDSOFT, "dmn.topology"));

    /** Transitions (switchovers, handovers) as a whole. */
    public static final Logger TRANSITIONS = Logger.getLogger(append(TAG_CLOUDSOFT, "dmn.transitions"));

    /** The parts of transitions that run at the network nodes. */
    public static final Logger TRANSITIONS_AT_NODES = Logger.getLogger(append(TRANSITIONS.getName(), "nodes"));

    /** The parts of transitions that run at the management node. */
    public static final Logger TRANSITIONS_AT_CONTROL = Logger.getLogger(append(TRANSITIONS.getName(), "control"));

    /** Round-trip times of mediation requests. */
    public static final Logger MESSAGE_RTT = Logger.getLogger(append(TAG_CLOUDSOFT, "dmn.messages.rtt"));

    /**
     * Message tracing of receipt delays, kept separate from the round-trip logger so each can be
     * switched on alone.
     */
    public static final Logger MESSAGE_TRACING_RECEIPT_DELAY_1 = Logger.getLogger(append(TAG_CLOUDSOFT, "dmn.messages.tracing.receiptdelay1"));

    /** Messages buffered, forwarded or dropped while a transition is active. */
    public static final Logger MESSAGE_DURING_TRANSITION = Logger.getLogger(append(TAG_CLOUDSOFT, "dmn.messages.transition"));

    /** Event stamps added to messages for tracing. */
    public static final Logger EVENTSTAMP = Logger.getLogger(append(TAG_CLOUDSOFT, "dmn.messages.eventstamp"));

    /**
     * Resilience logging, named directly under the tag rather than below another logger here.
     */
    public static final Logger RESILIENCE = Logger.getLogger(append(TAG_CLOUDSOFT, "dmn.resilience"));

    /**
     * Parent of the corner-case, recommendation and node-conflict policy loggers, so by default
     * its level also governs them.
     */
    public static final Logger POLICY = Logger.getLogger(append(TAG_CLOUDSOFT, "dmn.policy"));

    /**
     * Policy corner cases; a child of POLICY.
     */
    public static final Logger POLICY_CORNER_CASES = Logger.getLogger(append(POLICY.getName(), "cornercases"));

    /**
     * Policy recommendations; a child of POLICY.
     */
    public static final Logger POLICY_RECOMMENDATIONS = Logger.getLogger(append(POLICY.getName(), "recommendations"));

    /** Conflicting instructions seen at a node, e.g. the end of a handover it did not know of. */
    public static final Logger POLICY_CONFLICT_AT_NODE = Logger.getLogger(append(POLICY.getName(), "conflict.nodes"));

    /**
     * Bot clock logging, under the same dmn prefix as the others.
     */
    public static final Logger BOT_CLOCK = Logger.getLogger(append(TAG_CLOUDSOFT, "dmn.bot.clock"));

    /**
     * Protected, so only subclasses and this package can call it, the same way DmnLoggers itself
     * extends Loggers.
     */
    protected DmnLoggers() {}
}
