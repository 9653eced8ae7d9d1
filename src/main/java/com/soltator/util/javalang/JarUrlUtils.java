/*
 * Turns text into objects and objects back into text. The text is a class name, a class name
 * followed by quoted string arguments in parentheses, or an array form with braces. Each entry
 * point first checks for the literal null, then parseInstantiable splits the text into class name,
 * array flag and argument strings. The class is then loaded through a ReflectionUtils built over
 * the given ClassLoadingContext, and a public constructor is chosen by argument count or by
 * explicit arguments. Array elements are parsed again one by one, and every reflection failure
 * comes out as ReflectionNotFoundException.
 */
package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.StringEscapeHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;

/**
 * Support for creating objects by class+args, and for string-conversion of instantiated objects.
 * 
 * The expected patterns are as follows:
 *   CLASSNAME
 *     or CLASSNAME``(``"arg1", "arg2", ...``)``
 * or if an array:
 *   CLASSNAME``[]{``"arg1", "arg2", ...``}``
 *     
 * For example:
 *   java.lang.Object
 *   java.lang.Integer("49")
 *   mypkg.MyBean
 *   mypkg.MyBeanWithArgs("hello", "goodbye")
 *   mypkg.MyBeanWithArgs[]{"yes", "no"}
 *     
 * For bundles, the pattern should be similar:
 *   jar: URL "!" "/" classname-with-package-dots
 *   OR simply classname-with-package-dots  
 * 
 * 
 * For example:
 *   jar:path/to/foo.jar!/mypkg.MyBean
 *   mypkg.MyBean
 */
public class JarUrlUtils {

    private static final Logger LOG = Loggers.getLogger(JarUrlUtils.class);
    /**
     * Holds the ClassLoadingContext used to load classes, to fill the extra constructor argument
     * and to print objects, so parsing and printing share one context.
     */
    private final ReflectionUtils reflutil;

    public JarUrlUtils(ClassLoadingContext classLoadingContext) {
        this.reflutil = new ReflectionUtils(classLoadingContext);
    }
    
    /*
     * Uses a class loader to create an object of the given class... e.g. for a bean.
     * Supports the form to include args in the string:
     *   e.g. "mypkg.MyBeanWithArgs(\"hello\", \"goodbye\")"
     *   e.g. "mypkg.MyBeanWithArgs[] { \"hello\", \"goodbye\" }" for an Object[] array
     */
    public Object tryInstantiate(String classOrUrlWithOptionalStringArg) {
        try {
            return instantiate(classOrUrlWithOptionalStringArg);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            // The checked failure is passed to ExceptionUtils.throwRuntime so this method declares
            // no checked exception.
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /*
     * Uses a class loader to create an object of the given class... e.g. for a bean.
     * Supports the form to include args in the string:
     *   e.g. "mypkg.MyBeanWithArgs(\"hello\", \"goodbye\")"
     * and for null objects.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object instantiate(String classOrUrlWithOptionalStringArg) throws ReflectionUtils.ReflectionNotFoundException {
        // Without this early return, parseInstantiable's null result would make val.classname
        // throw NullPointerException.
        if ("null".equals(classOrUrlWithOptionalStringArg)) {
            return null;
        }
        
        ParsedInstantiable val = parseInstantiable(classOrUrlWithOptionalStringArg);
        
        Class<?> classToLoad = loadClass(val.classname);
        
        try {
            if (val.isArray) {
                // Builds an array whose component type is the loaded class, one slot per argument
                // string.
                Object[] result = (Object[]) Array.newInstance(classToLoad, val.args.size()); 
                for (int i = 0; i < val.args.size(); i++) {
                    // Each element string goes through instantiate again, so it must itself be a
                    // valid form; the element text null gives a null entry.
                    result[i] = instantiate(val.args.get(i));
                }
                return result;
            } else {
                if (val.args.isEmpty()) {
                    // Empty arguments always use the public no-arg constructor, even for classes
                    // that take a ClassLoadingContext.
                    Constructor<?> constructor = classToLoad.getConstructor();
                    return constructor.newInstance();
                } else if (StringConstructible.StringConstructibleWithClassLoadingContext.class.isAssignableFrom(classToLoad)) {
                    // The context is appended after the strings: two arguments look up a
                    // constructor of (String, String, ClassLoadingContext).
                    Object[] newArgs = new Object[val.args.size()+1];
                    int i = 0;
                    for (String arg : val.args) {
                        newArgs[i] = arg;
                        i++;
                    }
                    newArgs[i] = reflutil.getClassLoadingContext();
                    Class<?>[] paramTypes = new Class<?>[newArgs.length];
                    Arrays.fill(paramTypes, String.class);
                    paramTypes[newArgs.length-1] = ClassLoadingContext.class;
                    Constructor<?> constructor = classToLoad.getConstructor(paramTypes);
                    return constructor.newInstance(newArgs);
                } else {
                    // Only public constructors with exactly as many String parameters as arguments
                    // are found; java.lang.Integer with one argument resolves to Integer(String).
                    Class<?>[] paramTypes = new Class<?>[val.args.size()];
                    Arrays.fill(paramTypes, String.class);
                    Constructor<?> constructor = classToLoad.getConstructor(paramTypes);
                    return constructor.newInstance(val.args.toArray());
                }
            }
        } catch (IllegalArgumentException e) {
            // Every reflection failure is wrapped the same way with the class name, so callers
            // handle one exception type.
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (SecurityException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (InstantiationException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (IllegalAccessException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (InvocationTargetException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (NoSuchMethodException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        }
    }
        
    /**
     * Uses a class loader to create an object of the given class... e.g. for a bean.
     * Supports the form "mypkg.MyBeanWithArgs" with explicit args.
     */
    public Object instantiateWithOptionalArgs(String classOrUrl, Object... args) throws ReflectionUtils.ReflectionNotFoundException {
        // Passing no bundle makes the class load through this instance's context.
        return instantiateWithOptionalArgs(null, classOrUrl, args);
    }
    
    /**
     * Uses a class loader to create an object of the given class... e.g. for a bean.
     * Supports the form "mypkg.MyBeanWithArgs" with explicit args.
     */
    public Object instantiateWithOptionalArgs(Bundle bundle, String classOrUrl, Object... args) throws ReflectionUtils.ReflectionNotFoundException {
        if ("null".equals(classOrUrl)) {
            return null;
        }
        
        ParsedInstantiable val = parseInstantiable(classOrUrl);
        
        if (val.args.size() > 0) {
            // Arguments come either from the string or from the caller, never both, so a string
            // with parenthesised arguments is refused.
            throw new IllegalArgumentException("Cannot include string arguments in class encoding when explicitly specifying arguments: "+classOrUrl);
        }
        if (val.isArray) {
            // Arrays need string element forms, which this method forbids, so the array form is
            // refused too.
            throw new IllegalArgumentException("Cannot enstantiate array when explicitly specifying arguments: "+classOrUrl);
        }

        Class<?> classToLoad;
        try {
            if (bundle == null) {
                classToLoad = loadClass(val.classname);
            } else {
                // With a bundle, the class comes from that bundle's loader instead of the context.
                classToLoad = bundle.loadClass(val.classname);
            }
        } catch (ClassNotFoundException e) {
            // Only the bundle path throws ClassNotFoundException; a failure on the context path
            // propagates as ReflectionNotFoundException.
            throw new RuntimeException("Error classloading "+val.classname+": "+e, e);
        }
        
        try {
            // A null result falls through to the public no-arg constructor, and the given args are
            // then dropped.
            Constructor<?> constructor = ReflectionUtils.findCallabaleConstructor(classToLoad, args);
            if (constructor != null) {
                return constructor.newInstance(args);
            } else {
                // The check avoids building the message, including Arrays.toString of the
                // arguments, unless FINE logging is on.
                if (LOG.isLoggable(Level.FINE)) LOG.fine("No matching constructor (will attempt to use no-args): class="+classToLoad+"; args="+Arrays.toString(args));
                return classToLoad.getConstructor().newInstance();
            }
        } catch (IllegalArgumentException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (SecurityException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (InstantiationException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (IllegalAccessException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (InvocationTargetException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        } catch (NoSuchMethodException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "+classToLoad.getName()+": "+e, e);
        }
    }
    
    /**
     * Result of parsing: class name without any trailing brackets, whether an array was asked for,
     * and the raw argument strings.
     */
    private static class ParsedInstantiable {
        private final String classname;
        private final boolean isArray;
        private final List<String> args;
        
        ParsedInstantiable(String classname, List<String> args, boolean isArray) {
            this.classname = classname;
            this.args = args;
            this.isArray = isArray;
        }
    }
    
    private static class InstantiationPattern {
        static final String CLASSPATTERN = ".+";
        static final String ARGPATTERN = "\"\\w+\"";
        static final String BRACKETTED_ARGPATTERN = "\\(" + ARGPATTERN + "?\\)";
        static final String ARRAY_SQUAREBRACKET_PATTERN = "\\[\\]";
        static final String CURLY_BRACKETTED_ARGPATTERN = "\\{"+ARGPATTERN+"?\\}";
        static final String SIMPLE_PATTERN = CLASSPATTERN + "(" + BRACKETTED_ARGPATTERN + ")?";
        static final String ARRAY_PATTERN = CLASSPATTERN + ARRAY_SQUAREBRACKET_PATTERN + CURLY_BRACKETTED_ARGPATTERN;
        static final String NULL_PATTERN = "null";
        /**
         * CLASSPATTERN is .+, so the whole pattern accepts any non-empty string without line
         * terminators; the bracket checks in parseInstantiable do the real shape checking.
         */
        static final String PATTERN = "("+NULL_PATTERN+"|"+SIMPLE_PATTERN+"|"+ARRAY_PATTERN+")";
        static final Pattern COMPILED_PATTERN = Pattern.compile(PATTERN);
    }
    
    private static ParsedInstantiable parseInstantiable(String val) {
        if (!InstantiationPattern.COMPILED_PATTERN.matcher(val).matches())
            throw new IllegalArgumentException("Invalid value: "+val);
        
        if (val.equals("null")) {
            // Both callers test for null before parsing, so neither receives this null.
            return null;
        }
        
        int openBracketIndex = val.indexOf("(");
        int openCurlyBracketIndex = val.indexOf("{");
        // Picks whichever of ( and { comes first, or -1 if neither occurs. In
        // mypkg.MyBeanWithArgs[]{"yes", "no"} there is no (, so the brace index is used and the
        // class part is mypkg.MyBeanWithArgs[].
        int firstBracketIndex = ((openBracketIndex >= 0) && ((openBracketIndex < openCurlyBracketIndex) || (openCurlyBracketIndex < 0))) ? openBracketIndex : openCurlyBracketIndex;
        String classname = val.substring(0, (firstBracketIndex>=0) ? firstBracketIndex : val.length()).trim();
        // A trailing [] marks an array even without braces: Foo[] has no argument part, so it
        // yields an empty array of Foo.
        boolean isArray = classname.endsWith("[]");
        if (isArray) {
            classname = classname.substring(0, classname.length()-2);
        }
        List<String> args = new ArrayList<String>();
        
        // Everything from the first bracket on is the argument part; a plain class name gives an
        // empty one and so no arguments.
        String argPart = (firstBracketIndex >= 0) ? val.substring(firstBracketIndex).trim() : "";
        if (argPart.length() != 0) {
            // The part must open and close with matching bracket kinds; mypkg.X("a" has no closing
            // bracket and is rejected.
            if ((argPart.startsWith("(") && argPart.endsWith(")")) || (argPart.startsWith("{") && argPart.endsWith("}"))) {
                // ok; will be parsed below
            } else {
                throw new IllegalArgumentException("Invalid argument for class/url: '"+val+"' (expected in (\"...\") format)");
            }
            
            // The outer brackets are cut off; the inner text goes to StringEscapeHelper with a
            // comma separator to get the argument strings.
            String trimmedArg = argPart.substring(1, argPart.length()-1).trim();
            args.addAll(StringEscapeHelper.unwrapQuotedJavaStringList(trimmedArg, ","));
        }
        
        return new ParsedInstantiable(classname, args, isArray);
    }
    
    private Class<?> loadClass(String classname) throws ReflectionUtils.ReflectionNotFoundException {
        // Both instantiate paths load through this one method when no bundle is given.
        return reflutil.loadClass(classname);
    }
    
    /**
     * Use the default classloader context.
     */
    public static String toStringUsingDefaultClassloadingContext(Object obj) {
        return toStringUsingClassloadingContext(obj, ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
    }
    
    /**
     * Includes the prefixed classname of the object.
     */
    public static String toStringUsingClassloadingContext(Object obj, ClassLoadingContext classloadingContext) {
        // Only reference-type arrays take the array branch; a primitive array is not an Object[]
        // and goes to the single-object path.
        if (obj instanceof Object[]) {
            return StringConstructible.CodeGeneration.getArrayOfConstrutorCallUnsafe(classloadingContext, (Object[]) obj);
        } else {
            return StringConstructible.CodeGeneration.getConstructorCallUnsafe(classloadingContext, obj);
        }
    }
    
    /**
     * Conversion of object to string (including prefixed classname), so that it
     * can be instantiated at the other-end (using the same class-loading-context).
     */
    public String toString(Object obj) {
        // Uses the same context as instantiate, so output from this method is meant to be read
        // back by this instance.
        return toStringUsingClassloadingContext(obj, reflutil.getClassLoadingContext());
    }
    
    @SuppressWarnings("unchecked")
    public <T> T instantiateUnsafe(String parameter) throws ReflectionUtils.ReflectionNotFoundException {
        // The cast is unchecked; a wrong T shows up as ClassCastException where the caller assigns
        // the result.
        return (T) instantiate(parameter);
    }
}
