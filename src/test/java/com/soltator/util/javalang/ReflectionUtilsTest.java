/*
 * Tests how ReflectionUtils picks a constructor that can take a given argument array, finds a
 * supertype of an object by name, and reports a class that cannot be loaded.
 */
package com.soltator.util.javalang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Constructor;

import org.junit.Test;

public class ReflectionUtilsTest {

    /**
     * Two constructors of different arity give the lookup distinct targets to choose between.
     */
    public static class Bean {
        public Bean(String s, int i) {}
        public Bean(Number n) {}
    }

    @Test
    public void boxedArgMatchesPrimitiveAndNullMatchesObject() throws Exception {
        // A null can fill any reference parameter and a boxed Integer can fill int, so {null, 3}
        // fits only (String, int).
        Constructor<?> c = ReflectionUtils.findCallabaleConstructor(Bean.class, new Object[] {null, 3});
        assertEquals(Bean.class.getConstructor(String.class, int.class), c);
    }

    @Test
    public void subclassArgMatchesSuperclassParameter() throws Exception {
        assertEquals(Bean.class.getConstructor(Number.class), ReflectionUtils.findCallabaleConstructor(Bean.class, new Object[] {2.5d}));
    }

    @Test
    public void noMatchGivesNull() {
        // A null cannot fill the primitive int, a String cannot fill int, and no constructor takes
        // zero arguments, so each of these finds nothing.
        assertNull(ReflectionUtils.findCallabaleConstructor(Bean.class, new Object[] {"a", null}));
        assertNull(ReflectionUtils.findCallabaleConstructor(Bean.class, new Object[] {"a", "b"}));
        assertNull(ReflectionUtils.findCallabaleConstructor(Bean.class, new Object[0]));
    }

    @Test
    public void findsSuperTypeByName() {
        assertEquals(Runnable.class, ReflectionUtils.findSuperType(new Thread(), "java.lang.Runnable"));
        assertNull(ReflectionUtils.findSuperType(new Thread(), "java.util.List"));
    }

    @Test(expected=ReflectionUtils.ReflectionNotFoundException.class)
    public void missingClassIsReflectionNotFound() throws Exception {
        new ReflectionUtils(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).loadClass("no.such.Clazz");
    }
}
