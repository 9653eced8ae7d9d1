/*
 * Enum whose two constants, TRUE and FALSE, name a hub LPPS choice.
 */
package com.soltator.monterey.network.deployment;

public enum UseHubLpps {
    TRUE,
    FALSE
}
