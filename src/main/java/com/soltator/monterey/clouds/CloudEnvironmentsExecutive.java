/*
 * Lets environments report changes and be looked up by id.
 */
package com.soltator.monterey.clouds;

public interface CloudEnvironmentsExecutive {
    void notifyOfChange();

    CloudEnvironment getEnvironment(String environmentId);
}
