/*
 * Tests the stack-inspection helpers: finding the calling class and method, naming new threads
 * after the method that made them, and handling a depth past the end of the stack.
 */
package com.soltator.util.proc;

import static org.junit.Assert.assertEquals;

import com.soltator.util.Loggers;

import org.junit.Test;

public class ThreadStackTest {

    @Test
    public void loggerForClassIsNamedAfterTheCallingClass() {
        assertEquals(ThreadStackTest.class.getName(), Loggers.getLoggerForClass().getName());
    }

    @Test
    public void unnamedThreadIsNamedAfterTheCreatingMethod() {
        Thread t = CloudsoftThreadFactory.createThread(null, new Runnable() { public void run() {} }, false);
        // The factory's name prefix ends in a counter, so it is stripped before comparing with the
        // creating method.
        assertEquals("ThreadStackTest.unnamedThreadIsNamedAfterTheCreatingMethod", t.getName().replaceFirst("^CloudsoftThread\\d+-", ""));
    }

    @Test
    public void callerMethodIsTheCallerOfTheMethodAsking() {
        assertEquals("ThreadStackTest.callerMethodIsTheCallerOfTheMethodAsking", whoCalledMe());
    }

    /**
     * The helper is one extra frame, so the caller it reports is the test method and not
     * whoCalledMe.
     */
    private static String whoCalledMe() {
        return ThreadStack.thisCallerMethodSimple();
    }

    @Test
    public void depthBeyondTheStackGivesUnknown() {
        assertEquals("unknown", new ThreadStack().getElementOrUnknownAtDepth(100000).getClassName());
    }

    @Test
    public void simpleClassNameKeepsOuterClass() {
        assertEquals("Map$Entry", ThreadStack.getSimpleClassName(java.util.Map.Entry.class));
    }
}
