package com.soltator.monterey.control.api;

/**
 * Defines extensions for the GUI.
 */
public interface CdmGuiExtensions {
}
