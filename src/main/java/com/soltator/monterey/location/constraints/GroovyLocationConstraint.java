/*
 * Decides whether a location is accepted by running a Groovy expression against the location's id.
 * getScriptClass compiles the code once into a script class that checkConstraint and accepts
 * share. Each accepts call makes a fresh script from that class, takes the closure it returns and
 * calls it with the id as its delegate.
 */
package com.soltator.monterey.location.constraints;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.javalang.StringConstructible;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

/**
 * A constraint written as a Groovy expression, evaluated with the location's id as its delegate:
 * <code>equalsIgnoreCase('simulator.london')</code> or <code>startsWith('simulator.')</code>
 * accept the locations whose id answers true (in the sense of Groovy truth). Equality and hash use
 * the code.
 */
public class GroovyLocationConstraint implements LocationConstraint, StringConstructible {

    private static final long serialVersionUID = -1480316592513874023L;

    /**
     * The Groovy source; never null after the public constructor, and the only state that
     * equality, hashing and the text forms read.
     */
    private String code;

    /** The script that returns the code as a closure; compiled on first use. */
    private transient volatile Class<? extends Script> scriptClass;

    public GroovyLocationConstraint(String code) {
        if (code == null) throw new NullPointerException("code must not be null");
        this.code = code;
    }

    /**
     * GSON needs a no-argument constructor.
     */
    @SuppressWarnings("unused")
    private GroovyLocationConstraint() {
    }

    /**
     * Compiles the code.
     * 
     * @throws IllegalArgumentException if it is not valid Groovy
     */
    public void checkConstraint() {
        getScriptClass();
    }

    @Override
    public boolean accepts(MontereyLocation location) {
        // A new script instance per call, so nothing one evaluation leaves in the binding reaches
        // the next.
        Script script = InvokerHelper.createScript(getScriptClass(), new Binding());
        // The compiled source is "return { -> code }", so running the script yields the closure
        // rather than the expression's value.
        Closure<?> closure = (Closure<?>) script.run();
        // Unqualified calls in the code, such as startsWith('simulator.'), resolve on the id
        // string, and DELEGATE_FIRST makes its methods win over the script's own.
        closure.setDelegate(location.getId());
        closure.setResolveStrategy(Closure.DELEGATE_FIRST);
        // Under Groovy truth, null, false, an empty string or collection, and zero all mean not
        // accepted.
        return DefaultTypeTransformation.castToBoolean(closure.call());
    }

    private Class<? extends Script> getScriptClass() {
        // Reads the volatile field once; two threads that both find it null each compile and each
        // use their own class.
        Class<? extends Script> result = scriptClass;
        if (result == null) {
            try {
                GroovyShell shell = new GroovyShell(GroovyLocationConstraint.class.getClassLoader());
                // The newline before the closing brace keeps a trailing line comment in the code
                // from swallowing the brace.
                result = shell.parse("return { ->\n"+code+"\n}").getClass();
            } catch (CompilationFailedException e) {
                throw new IllegalArgumentException("Invalid location constraint: "+code, e);
            }
            scriptClass = result;
        }
        return result;
    }

    @Override
    public String getFullText() {
        return code;
    }

    @Override
    public String getConstructionString() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof GroovyLocationConstraint) && code.equals(((GroovyLocationConstraint) obj).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
