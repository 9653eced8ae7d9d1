/*
 * Unchecked exception for command-line argument errors, built from a message only.
 */
package com.soltator.util.cli;

import com.soltator.util.exception.KnownRuntimeException;

public class CliException extends KnownRuntimeException {

    private static final long serialVersionUID = -908926382622398288L;

    public CliException(String message) {
        super(message);
    }
}
