/*
 * Unchecked failure raised while setting up the management node, such as an unreadable config file
 * or a non-integer port.
 */
package com.soltator.monterey.network.control.main;

import com.soltator.util.exception.KnownRuntimeException;

class NodeInitialisationException extends KnownRuntimeException {

    private static final long serialVersionUID = 8818537861213420216L;

    public NodeInitialisationException(String message) {
        super(message);
    }
    
}
