package com.soltator.monterey.node.api;

import com.soltator.util.annotation.NonNull;

/**
 * 
 * This is an interface which may be optionally implemented by attachments (i.e., classes which can
 * be attached to and detached from a {@link Node}).
 * 
 * For example, this can be used by attachments to fetch the properties from the parent node.
 * 
 */
public interface NodeAttachable {

    /** Called before attachment */
    public void preAttach(@NonNull Node source);

    /** Called after detachment */
    public void postDetach(@NonNull Node source);

}
