/*
 * Pairs a service implementation with the name of the type it is offered as, so the pair can be
 * serialized and the type resolved again on the other side. The Class field is transient. getType
 * rebuilds it lazily from typeName with ReflectionUtils.findSuperType and caches it, throwing
 * IllegalStateException when the impl has no such super-type.
 */
package com.soltator.monterey.servicebean.impl;

import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;

public class SerializedService<T> implements Serializable {

    private static final long serialVersionUID = -2703449091454309183L;

    private final T impl;

    private final String typeName;

    private transient Class<T> type;
    
    /**
     * Creates a service without a declared type; {@link #getType()} then returns null.
     */
    public <U extends T> SerializedService(U impl) {
        if (impl == null) throw new NullPointerException("Must not be null: impl="+impl);
        this.impl = impl;
        this.typeName = null;
    }
    
    public <U extends T> SerializedService(U impl, String type) {
        if (impl == null || type == null) throw new NullPointerException("Must not be null: impl="+impl+"; type="+type);
        this.impl = impl;
        this.typeName = type;
    }
    
    /**
     * Only this constructor checks the impl against the type and fills the cached class at once;
     * with the String form, the lookup waits until the first getType call.
     */
    public <U extends T> SerializedService(U impl, Class<T> type) {
        if (impl == null || type == null) throw new NullPointerException("Must not be null: impl="+impl+"; type="+type);
        if (!type.isInstance(impl)) throw new IllegalArgumentException("Impl must implement type: impl="+impl+"; type="+type);
        this.impl = impl;
        this.typeName = type.getName();
        this.type = type;
    }
    
    public T getImpl() {
        return impl;
    }
    
    public String getTypeName() {
        return typeName;
    }
    
    public Class<T> getType() {
        if (typeName != null && type == null) {
            type = ReflectionUtils.findSuperType(impl, typeName);
            if (type == null) {
                throw new IllegalStateException("Cannot find super-type "+typeName+" for implementation-type " + impl.getClass().getName());
            }
        }
        return type;
    }
}
