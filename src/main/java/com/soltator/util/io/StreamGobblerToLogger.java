/*
 * Drains an input stream, such as a process's stdout or stderr, line by line and sends each line
 * to a logger at a fixed level, optionally prefixed. As a Runnable it is meant to run on its own
 * thread until the stream ends. It does not close the stream.
 */
package com.soltator.util.io;

import com.soltator.util.exception.ExceptionUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamGobblerToLogger implements Runnable {
    
    private InputStream stream;
    private Logger log;
    private Level level;
    private String prefix;
 
    /**
     * @param optionalPrefix Most likely to be stdout or stderr, to differentiate 
     */
    public StreamGobblerToLogger(InputStream stream, Logger log, Level level, String optionalPrefix)
    {
        this.stream = stream;
        // A prefix such as "stderr" becomes "stderr ", so logged lines read "stderr <line>"; null
        // adds nothing.
        this.prefix = (optionalPrefix != null) ? optionalPrefix+" " : "";
        this.log = log;
        this.level = level;
    }
 
    @Override
    public void run()
    {
        // Decodes using the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String line = reader.readLine();
            while (line != null) {
                log.log(level, prefix+line);
                line = reader.readLine();
            }
        } catch (Exception e) { 
            // A read failure is rethrown unchecked and ends the run.
            ExceptionUtils.throwRuntime(e);
        }
    }
}
