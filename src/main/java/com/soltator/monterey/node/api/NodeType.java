package com.soltator.monterey.node.api;

/**
 * Interface used to describe the type of a given node.
 */
public interface NodeType {

    /** Provides an abbreviation for use in showing nice displays */
    public String getDisplayAbbr();
}
