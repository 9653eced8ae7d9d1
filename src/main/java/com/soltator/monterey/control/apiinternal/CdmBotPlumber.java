package com.soltator.monterey.control.apiinternal;

/**
 * Marker for the bot plumber of a control plane; the network sub-interface declares the operations.
 */
public interface CdmBotPlumber {
}
