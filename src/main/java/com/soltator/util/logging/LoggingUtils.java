/*
 * Configures java.util.logging for the process and hands out loggers. When the class is first
 * loaded, it checks whether logging was already customised by a config file property, by extra or
 * non-console root handlers, or by a non-simple formatter. If it was not, it loads a
 * logging.properties found through that property or the system class loader, or else resets the
 * log manager and installs a one-line console handler at INFO. Setup's methods all act on the root
 * logger and share a flag set by forceConsoleLogging. Debugging sets explicit levels on named
 * loggers.
 */
package com.soltator.util.logging;

import com.soltator.util.Loggers;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.exception.UserFriendlyMessage;
import com.soltator.util.proc.ThreadStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.osgi.framework.BundleContext;

public class LoggingUtils {

    protected LoggingUtils() {
    }

    /**
     * Logger.getLogger("") is the root logger, whose handlers and level other loggers inherit by
     * default, so every Setup method works through it.
     */
    public static final Logger UNIVERSAL_LOGGER = Logger.getLogger("");
    
    /**
     * Joins logger names with exactly one dot: ("a.b","c") gives "a.b.c" and ("a.","c") gives
     * "a.c". A null or empty base returns more unchanged.
     */
    protected static String append(String base, String more) {
        if (base==null || base.length()==0) return more;
        if (base.endsWith(".")) return base+more;
        return base+"."+more;
    }
    
    protected static String append(Logger base, String more) {
        return append(base.getName(), more);
    }
     
    /**
     * Set only by forceConsoleLogging; once it is true, isLoggingCustomised returns true at once,
     * so setPreferredIfNotCustomised leaves the forced setup alone.
     */
    private static boolean isLoggingCustomisedByUs = false;
    static {
        setPreferredIfNotCustomised();
    }
    
    /**
     * Applies defaults both when logging is not customised and when the check itself throws, for
     * example when the config file property names a missing file. The failure is logged only after
     * the defaults are in place, without a stack trace if it is a UserFriendlyMessage.
     */
    protected static void setPreferredIfNotCustomised() {
        Exception problem = null;
        try {
            if (Setup.isLoggingCustomised())
                return;
        } catch (Exception e) {
            problem = e;
        }
        
        Setup.setDefault(ClassLoader.getSystemClassLoader());
        
        if (problem!=null) {
            Loggers.ERRORS.log(Level.WARNING, problem.getMessage()+" (sensible defaults have been set)", problem instanceof UserFriendlyMessage ? null : problem);
        }
    }
    
    public static class Setup {
        
        /**
         * Returns an open stream for the caller to consume, or null. The file named by
         * java.util.logging.config.file comes first; a missing or unopenable file falls through to
         * the class loader's logging.properties resource. A resource that cannot be opened returns
         * null at once.
         */
        public static InputStream findConfiguration(ClassLoader cl) {
            // check if the logging.properties file is overridden by a file, if the property is set
            // otherwise log the missing file, and fall through to the default
            String logPropsFile = System.getProperty("java.util.logging.config.file");
            if (logPropsFile!=null) {
                File f = new File(logPropsFile);
                if (f.exists()) {
                    try {
                        return new FileInputStream(f);
                    } catch (FileNotFoundException e) {
                        Loggers.ERRORS.warning("Can't read logging properties file "+logPropsFile+": "+e);
                        e.printStackTrace();
                    }
                } else {
                    Loggers.ERRORS.warning("Missing logging properties file '"+logPropsFile+"'; using defaults");
                }
            }
            
            // check if there is a logging.properties resource in the given classloader
            if (cl!=null) {
                URL r = cl.getResource("logging.properties");
                if (r!=null) {
                    try {
                        return r.openStream();
                    } catch (IOException e) {
                        Loggers.ERRORS.warning("Can't read logging properties URL "+r+": "+e);
                        e.printStackTrace();
                        return null;
                    }
                }
            }
            
            return null;
        }

        public static void setDefault(ClassLoader cl) {
            // Without a configuration stream, the reset drops all existing handlers and levels,
            // leaving only the one-line console handler at INFO.
            if (!tryFromInputStream(findConfiguration(cl))) {
                LogManager.getLogManager().reset();
                addConsoleLogger(Level.INFO);
            }
        }

        /**
         * On null it changes nothing and returns false. Otherwise it resets, reads and returns
         * true, even when reading failed, because forceFromInputStream only logs errors.
         */
        public static boolean tryFromInputStream(InputStream optionalInputStream) {
            if (optionalInputStream!=null) {
                LogManager.getLogManager().reset();
                forceFromInputStream(optionalInputStream);
                return true;
            } else {
                return false;
            }
        }
        
        public static void forceFromInputStream(InputStream in) {
            try {
                LogManager.getLogManager().readConfiguration(in);
            } catch (Exception e) {
                // Read errors are logged as SEVERE and swallowed, so callers never see a
                // configuration failure.
                Loggers.ERRORS.log(Level.SEVERE, "Error reading log configuration: "+e, e);
            }
        }
        
        /**
         * Touches only handlers attached to the root logger, not handlers on child loggers.
         */
        public static void forceFormatterEverywhere(Formatter f) {
            for (Handler h : UNIVERSAL_LOGGER.getHandlers()) h.setFormatter(f);
        }
        
        /**
         * A null level means INFO. The flag is set first so a later customisation check treats
         * this setup as deliberate; existing root handlers are removed before the console handler
         * is added, so output is not duplicated.
         */
        public static void forceConsoleLogging(Level level) {
            if (level==null) level = Level.INFO;
            isLoggingCustomisedByUs = true;
            setPreferredLevels(level);
            removeUniversalHandlers();
            addConsoleLogger(level);
        }
        
        /**
         * Returns true if we forced logging, or if the property names an existing file, or if the
         * root has several handlers, a non-console handler, or a console handler whose formatter
         * is neither null nor SimpleFormatter. If the property names a missing file and no handler
         * check matches, it throws KnownRuntimeException instead of returning false.
         */
        public static boolean isLoggingCustomised() {
            if (isLoggingCustomisedByUs) return true;

            String logPropsFile = System.getProperty("java.util.logging.config.file");
            KnownRuntimeException problem = null;
            if (logPropsFile!=null) {
                if (new File(logPropsFile).exists())
                    return true;
                else
                    problem = new KnownRuntimeException("Missing or invalid java.util.logging.config.file "+logPropsFile);
            }

            Handler[] handlers = UNIVERSAL_LOGGER.getHandlers();
            if (handlers.length>1) return true;
            if (handlers.length==1) {
                if (!(handlers[0] instanceof ConsoleHandler)) {
                    return true;
                }
                if (handlers[0].getFormatter()==null || handlers[0].getFormatter() instanceof SimpleFormatter) {
                    // assume default java formatting
                } else {
                    // otherwise formatter is customized
                    return true;
                }
            }
            
            if (problem!=null) throw problem;
            return false;
        }

        public static boolean isLoggingCustomisedByUs() {
            return isLoggingCustomisedByUs;
        }

        public static void setPreferredLevels(Level level) {
            UNIVERSAL_LOGGER.setLevel(level);
        }
        
        public static void removeUniversalHandlers() {
            for (Handler h : UNIVERSAL_LOGGER.getHandlers())
                UNIVERSAL_LOGGER.removeHandler(h);
        }
        
        public static void addConsoleLogger(Level level) {
            ConsoleHandler h = new ConsoleHandler();
            h.setFormatter(new SimpleOneLineLogFormatter());
            h.setLevel(level);
            UNIVERSAL_LOGGER.addHandler(h);
        }
        
    }
    
    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName());
    }
    public static Logger getLoggerForClass() {
        // Names the logger after the class of the stack element that ThreadStack gives at depth 3.
        return Logger.getLogger(new ThreadStack().getElementOrUnknownAtDepth(3).getClassName());
    }
    
    public static class Debugging {
        public static Logger getLogger(String category) {
            Logger l = Logger.getLogger(category);
            register(l, Level.FINE);
            return l;
        }
        
        public static Logger getLoggerForClass() {
            Logger l = Logger.getLogger(new ThreadStack().getElementOrUnknownAtDepth(3).getClassName());
            register(l, Level.FINE);
            return l;
        }

        /**
         * Returns the previous level, which is null when the logger inherited its level; passing
         * that back restores inheritance.
         */
        public static Level register(Logger log, Level level) {
            Level oldLevel = log.getLevel();
            log.setLevel(level);
            return oldLevel;
        }
        
        /**
         * Uses getCanonicalName, unlike getLogger(Class), which uses getName; for a nested class
         * these give "Outer.Inner" and "Outer$Inner", which are different loggers.
         */
        public static Level register(Class<?> clazz, Level level) {
            return register(Logger.getLogger(clazz.getCanonicalName()), level);
        }
        
        public static Level register(String category, Level level) {
            return register(Logger.getLogger(category), level);
        }
    }
    
    public static void logPluginStartup(Logger log, String plugin, BundleContext context) {
        // Logs, for example, "starting X OSGi bundle <symbolic name>_<version>".
        log.info("starting "+plugin+" OSGi bundle "+context.getBundle().getSymbolicName()+"_"+context.getBundle().getVersion());
    }
}
