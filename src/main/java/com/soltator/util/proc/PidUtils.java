/*
 * Finds the current process id by trying four sources in a fixed order and caches the answer in a
 * static atomic, so later getPid() calls skip the lookup. Each source passes its text through
 * parsePid, which yields -2 on failure, and the first non-negative result wins. A failed overall
 * lookup is cached as well.
 */
package com.soltator.util.proc;

import com.soltator.util.Loggers;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tries to get pid, and it is cached so subsequent calls are very fast.
 * 
 * Tries: /proc/self, then `echo $PPID`, then system property 'pid', then parsing management bean name (if format "12345@abc")
 */
public class PidUtils {

    private static final Logger LOG = Loggers.getLogger(PidUtils.class);

    public static final int CANNOT_INITIALISE_PID = -2;
    
    private static final int NOT_INITIALISED = -1;

    /**
     * Holds -1 before the first lookup, the pid afterwards, or -2 once every source has failed.
     */
    private static final AtomicInteger pid = new AtomicInteger(NOT_INITIALISED);
    
    public static int getPid() {
        // After a failed lookup, later calls return -1 without retrying.
        if (pid.get() >= 0)
            return pid.get();
        else if (pid.get() == CANNOT_INITIALISE_PID)
            return NOT_INITIALISED;

        // This step is not locked, so callers that arrive together may each run the lookup and
        // store their own result.
        pid.set(lookupPid());
        return pid.get();
    }

    static int lookupPid() {
        int contender;
        if ((contender = lookupPidFromProcSelf()) >= 0) {
            LOG.info("Got pid "+contender+" from /proc/self");
            return contender;
        }
        if ((contender = lookupPidFromDollarPPID()) >= 0) {
            LOG.info("Got pid "+contender+" from `echo $PPID`");
            return contender;
        }
        if ((contender = lookupPidFromSystemProperty()) >= 0) {
            LOG.info("Got pid "+contender+" from system property");
            return contender;
        }
        if ((contender = lookupPidFromManagementBeanName()) >= 0) {
            LOG.info("Got pid "+contender+" from management mbean name");
            return contender;
        }
        
        return CANNOT_INITIALISE_PID;
    }
        
    static int lookupPidFromSystemProperty() {
        String val = System.getProperty("pid");
        return parsePid(val);
    }
    
    static int lookupPidFromProcSelf() {
        try {
            // On Linux, /proc/self links to the process's own numbered directory, so the canonical
            // name is the pid; a non-numeric name makes parsePid return -2.
            String val = new File("/proc/self").getCanonicalFile().getName();
            return parsePid(val);
        } catch (IOException e) {
            LOG.log(Level.FINE, "Failed to get pid from /proc/self", e);
            return CANNOT_INITIALISE_PID;
        }
    }
    
    static int lookupPidFromDollarPPID() {
        byte[] bo = new byte[100];
        try {
            // The shell's $PPID is the process that launched it, which is this JVM.
            Process p = Runtime.getRuntime().exec(new String[] { "bash", "-c", "echo $PPID" });
            // A single read of at most 100 bytes; unread bytes stay zero, so the text is, for
            // example, "12345\n" followed by zero characters, which trim() strips.
            p.getInputStream().read(bo);
            return parsePid(new String(bo));
        } catch (IOException e) {
            LOG.log(Level.FINE, "Failed to get pid from `echo $PPID`", e);
            return CANNOT_INITIALISE_PID;
        }
    }

    static int lookupPidFromManagementBeanName() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // For example, "12345@myhost" yields "12345"; a name without leading digits before "@"
        // gives -2.
        if (name.matches("\\d+@.*")) {
            String val = name.substring(0,name.indexOf("@"));
            return parsePid(val);
        } else {
            return CANNOT_INITIALISE_PID;
        }
    }
    
    private static int parsePid(String contender) {
        if (contender==null) return CANNOT_INITIALISE_PID;
        try { 
            return Integer.parseInt(contender.trim());
        } catch (NumberFormatException e) {
            return CANNOT_INITIALISE_PID;
        }
    }
}
