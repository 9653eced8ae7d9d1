/*
 * Captures the current thread's stack trace once, at construction, and answers questions about
 * single frames by depth, returning a placeholder when the depth is out of range. A pluggable
 * formatter turns a frame into text. The static helpers use this to name the caller of a method,
 * strip packages from class names and log the stack of every live thread.
 */
package com.soltator.util.proc;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stack of the current thread, captured when constructed. Depth 0 is
 * Thread.getStackTrace, depth 1 this constructor, depth 2 the method that constructed this, and
 * depth 3 that method's caller.
 */
public class ThreadStack {

    /**
     * Turns one stack frame into text; callers supply it to formatElementAtDepth.
     */
    public interface ElementFormatter {
        String format(StackTraceElement element);
    }

    /** "SimpleClass.method" */
    public static final ElementFormatter SIMPLE_ELEMENT_FORMATTER = new ElementFormatter() {
        @Override
        public String format(StackTraceElement element) {
            return getSimpleClassName(element.getClassName())+"."+element.getMethodName();
        }
    };

    /**
     * Shared placeholder for depths outside the captured stack; its null file name and line number
     * -1 mean neither is known.
     */
    private static final StackTraceElement UNKNOWN = new StackTraceElement("unknown", "unknown", null, -1);

    // captured directly here, so the depths above hold
    private final StackTraceElement[] stack = Thread.currentThread().getStackTrace();

    public ThreadStack() {
    }

    /** The element at the given depth, or an element of class "unknown" if the stack is shallower. */
    public StackTraceElement getElementOrUnknownAtDepth(int depth) {
        // The check covers negative depths too, so the array is never indexed out of range.
        return (depth >= 0 && depth < stack.length) ? stack[depth] : UNKNOWN;
    }

    public String formatElementAtDepth(ElementFormatter formatter, int depth) {
        return formatter.format(getElementOrUnknownAtDepth(depth));
    }

    /** "SimpleClass.method" of the caller of the method calling this. */
    public static String thisCallerMethodSimple() {
        // 2 is this method, 3 the method calling it, 4 that method's caller
        return new ThreadStack().formatElementAtDepth(SIMPLE_ELEMENT_FORMATTER, 4);
    }

    /** The class name without its package, e.g. "Outer$Inner" or "Outer$1". */
    public static String getSimpleClassName(Class<?> c) {
        return getSimpleClassName(c.getName());
    }

    private static String getSimpleClassName(String className) {
        // With no dot, lastIndexOf is -1 and the whole name is kept; nested classes keep their
        // dollar-sign suffix.
        return className.substring(className.lastIndexOf('.')+1);
    }

    /** Logs the stack of every live thread, at WARNING. */
    public static void dumpAll(Logger log) {
        // All threads go into one record, so their stacks stay together in the log.
        StringBuilder result = new StringBuilder("Stacks of all threads:");
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            result.append("\n\"").append(t.getName()).append("\" ").append(t.getState());
            for (StackTraceElement element : e.getValue()) {
                result.append("\n    at ").append(element);
            }
        }
        log.log(Level.WARNING, result.toString());
    }
}
