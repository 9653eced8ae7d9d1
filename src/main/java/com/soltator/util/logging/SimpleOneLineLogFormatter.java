/*
 * Formats java.util.logging records as a single line of time, padded level, short logger name and
 * message, followed by the stack trace of any thrown exception. One instance may serve several
 * threads, so the shared date format is locked while it is in use.
 */
package com.soltator.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, short logger name and message, e.g.
 * "2011-03-04 12:00:01.123 INFO  ManagementNode: started". A thrown exception's stack trace
 * follows on the next lines.
 */
public class SimpleOneLineLogFormatter extends Formatter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public String format(LogRecord record) {
        StringBuilder result = new StringBuilder();
        // SimpleDateFormat keeps mutable state while it formats, so concurrent calls on this one
        // instance must not interleave.
        synchronized (dateFormat) {
            result.append(dateFormat.format(new Date(record.getMillis())));
        }
        result.append(' ');
        String level = record.getLevel().getName();
        result.append(level);
        // Pads the level name to 7 characters so that messages line up: INFO gets three spaces and
        // WARNING none; longer names are not cut.
        for (int i=level.length(); i<7; i++) result.append(' ');
        result.append(shortName(record)).append(": ");
        // formatMessage applies the record's parameters and resource bundle before the text is
        // appended.
        result.append(formatMessage(record));
        result.append(LINE_SEPARATOR);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            record.getThrown().printStackTrace(pw);
            pw.close();
            result.append(sw);
        }
        return result.toString();
    }

    private static String shortName(LogRecord record) {
        String name = record.getLoggerName();
        if (name == null || name.length() == 0) name = record.getSourceClassName();
        if (name == null) return "";
        // Keeps the text after the last dot, so com.example.Foo gives Foo; with no dot,
        // lastIndexOf is -1 and the whole name is kept.
        return name.substring(name.lastIndexOf('.')+1);
    }
}
