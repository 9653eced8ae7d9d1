/*
 * Holds named java.util.logging loggers for fixed categories, with names built by append inherited
 * from LoggingUtils, so each category can be configured by name. The heartbeat name is built from
 * the resource-usage logger and the uncaught-errors name from the errors logger's name. Other
 * classes also get per-class loggers through the inherited getLogger methods.
 */
package com.soltator.util;

import com.soltator.util.logging.LoggingUtils;

import java.util.logging.Logger;

public class Loggers extends LoggingUtils {
    
    protected static final String TAG_CLOUDSOFT = "com.soltator";

    /**
     * Protected, so it can't be created directly but can still be subclassed.
     */
    protected Loggers() {}

    /** logger to indicate what this JVM is doing; ie so you can see exactly where it is */
    public static final Logger THREADS = Logger.getLogger(append(TAG_CLOUDSOFT, "threads"));

    public static final Logger RESOURCE_USAGE = Logger.getLogger(append(TAG_CLOUDSOFT, "resource.usage"));

    /**
     * the main output channel for the "heartbeat" component; logging messages here at various levels
     */
    public static final Logger PERIODIC_HEARTBEAT_LOG = Logger.getLogger(append(RESOURCE_USAGE, "heartbeat"));

    public static final Logger DIAGNOSTICS = Logger.getLogger(append(TAG_CLOUDSOFT, "diagnostics"));

    public static final Logger ERRORS = Logger.getLogger(append(TAG_CLOUDSOFT, "errors"));
    
    public static final Logger ERRORS_UNCAUGHT = Logger.getLogger(append(ERRORS.getName(), "uncaught"));

    public static final Logger SCRIPT = Logger.getLogger(append(TAG_CLOUDSOFT, "script"));
}
