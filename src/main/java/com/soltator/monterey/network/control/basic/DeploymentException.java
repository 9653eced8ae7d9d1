/*
 * Unchecked exception for a refused deployment, built from a message and optionally the underlying
 * cause; callers can throw it through methods without a throws clause.
 */
package com.soltator.monterey.network.control.basic;

/**
 * Deploying an application or a cloud environment was refused, for example because an
 * application already exists. Unchecked, as the deployment clients throw it without a throws
 * clause.
 */
public class DeploymentException extends RuntimeException {

    private static final long serialVersionUID = -3361802575340417519L;

    public DeploymentException(String msg) {
        super(msg);
    }

    public DeploymentException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
