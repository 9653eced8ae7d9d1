/*
 * Marker interface with no members, implemented by this package's exception types.
 */
package com.soltator.util.exception;

public interface CloudsoftException {
}
