/*
 * Creates DeploymentService instances; CloudUtils finds factories by provider id.
 */
package com.soltator.monterey.clouds;

public interface DeploymentServiceFactory {
    public DeploymentService newDeploymentService();
}
