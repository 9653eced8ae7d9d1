/*
 * An unchecked exception that carries only a message, built on KnownRuntimeException.
 */
package com.soltator.monterey.network.dynamic;

import com.soltator.util.exception.KnownRuntimeException;

public class ClearingException extends KnownRuntimeException {

    private static final long serialVersionUID = -2466150310840349167L;
    
    public ClearingException(String msg) {
        super(msg);
    }
}
