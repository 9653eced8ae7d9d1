/*
 * Declares one shared constant string that identifies a provider.
 */
package com.soltator.monterey.sshlab;

public interface SshLabProvider {
    public static final String PROVIDER_ID = "ssh-lab-mode";
}
