package com.soltator.monterey.node.api;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

/**
 * 
 * A set of loggers specific to the {@link Node} codebase.
 * 
 */
public class NodeLoggers extends Loggers {

    /** For tracing messages to/from a node. */
    public static final Logger MESSAGES = Logger.getLogger(Loggers.append("com.soltator", "messages"));

    /** Logging of node resource usage */
    public static final Logger NODE_RESOURCE_USAGE_REPORTS = Logger.getLogger(Loggers.append("com.soltator",
            "node.resource.usage"));

    /**
     * Created once when the class loads. Names are built from the com.soltator prefix, so
     * renaming one changes the key used in logging configuration.
     */
    public static final Logger TOPOLOGY = Logger.getLogger(Loggers.append("com.soltator", "topology"));

    public static final Logger TOPOLOGY_AT_NODES = Logger.getLogger(Loggers.append("com.soltator", "topology.nodes"));

}
