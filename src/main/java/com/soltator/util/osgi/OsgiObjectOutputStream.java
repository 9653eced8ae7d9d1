/*
 * Serialises objects and writes, after each class descriptor, the prefix the class loading context
 * gives for that class, so OsgiObjectInputStream can reload each class through the same kind of
 * context.
 */
package com.soltator.util.osgi;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** writes, for each class, the prefix the class loading context gives for loading it; read back by {@link OsgiObjectInputStream} */
public class OsgiObjectOutputStream extends ObjectOutputStream {

    private ClassLoadingContext classLoadingContext;

    public OsgiObjectOutputStream(OutputStream out, @NonNull ClassLoadingContext classLoadingContext) throws IOException {
        super(out);
        this.classLoadingContext = classLoadingContext;
    }
    
    @Override
    protected void annotateClass(Class<?> cl) throws IOException {
        // The prefix must not be null, since writeUTF throws NullPointerException on null.
        writeUTF(classLoadingContext.getPrefixForLoading(cl));
    }
}
