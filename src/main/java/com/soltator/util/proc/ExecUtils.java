/*
 * Runs an external command without a shell and blocks until it exits, returning its exit value and
 * all of its output. The calling thread closes stdin and drains stdout while a daemon thread
 * drains stderr. After the process exits, that thread is joined and its text or error is collected
 * into the result.
 */
package com.soltator.util.proc;

import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs local commands.
 */
public class ExecUtils {

    private static final Logger LOG = Loggers.getLogger(ExecUtils.class);

    private ExecUtils() {}

    public static ExecResult execBlocking(String... cmd) throws IOException {
        // Arrays.asList wraps the varargs array, so each element stays exactly one argument, with
        // no word splitting.
        return execBlocking(Arrays.asList(cmd));
    }

    /**
     * Runs the command (no shell), reading its stdout and stderr fully, and waits for it to exit.
     * An interrupt while waiting kills the process and is rethrown as
     * {@link RuntimeInterruptedException}.
     */
    public static ExecResult execBlocking(List<String> cmd) throws IOException {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Executing: "+StringUtils.join(cmd, " "));
        Process process = new ProcessBuilder(cmd).start();
        // Closing stdin at once means a command that reads input sees end of input instead of
        // waiting for it.
        process.getOutputStream().close();

        // stderr is read on its own thread, so a process filling one pipe cannot block on it
        StreamReader stderr = new StreamReader(process.getErrorStream());
        Thread stderrThread = CloudsoftThreadFactory.createThread("exec-stderr-"+cmd.get(0), stderr, false);
        stderrThread.setDaemon(true);
        stderrThread.start();
        try {
            // Stdout is read to its end before waitFor, because a process blocked on a full stdout
            // pipe would never exit; the bytes are decoded with the platform default charset.
            String stdout = new String(StreamUtils.getBytesFromStream(process.getInputStream()));
            int exitval = process.waitFor();
            // Joining after the exit ensures the stderr reader has finished, so its result or
            // error is complete.
            stderrThread.join();
            // An IOException caught on the stderr thread is rethrown here, on the caller's thread.
            if (stderr.error != null) throw stderr.error;
            return new ExecResult(exitval, stdout, stderr.result);
        } catch (InterruptedException e) {
            process.destroy();
            // Restores the interrupt flag that InterruptedException cleared, so callers further up
            // the stack still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeInterruptedException("Interrupted executing "+cmd, e);
        } finally {
            // Runs on every path, including failures and interrupts, so both pipes are released.
            process.getInputStream().close();
            process.getErrorStream().close();
        }
    }

    private static class StreamReader implements Runnable {
        private final InputStream stream;
        volatile String result;
        volatile IOException error;

        StreamReader(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public void run() {
            try {
                result = new String(StreamUtils.getBytesFromStream(stream));
            } catch (IOException e) {
                error = e;
            }
        }
    }
}
