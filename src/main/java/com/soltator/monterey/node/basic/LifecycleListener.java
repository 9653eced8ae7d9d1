/*
 * Callback pair notified when something starts and when it stops.
 */
package com.soltator.monterey.node.basic;

public interface LifecycleListener {
    void onStarted();
    void onStopped();
}
