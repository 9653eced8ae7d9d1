/*
 * Three external LPPS policies; only EXCLUSIVE reports that internal LPPS are disallowed.
 */
package com.soltator.monterey.network.deployment;

public enum ExternalLppsMode {
    NONE,
    ALLOW,
    EXCLUSIVE {
        @Override
        public boolean allowsInternalLpps() {
            return false;
        }
    };

    public boolean allowsInternalLpps() {
        return true;
    }
}
