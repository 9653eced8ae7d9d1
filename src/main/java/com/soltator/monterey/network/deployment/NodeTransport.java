/*
 * Two node transport choices; deployment descriptors default to UNI_DIR.
 */
package com.soltator.monterey.network.deployment;

public enum NodeTransport {
    PUB_SUB,
    UNI_DIR
}
