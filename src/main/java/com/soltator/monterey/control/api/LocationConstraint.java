package com.soltator.monterey.control.api;

import com.soltator.monterey.control.basic.GlobalBinaryLocationConstraint;
import com.soltator.monterey.location.api.MontereyLocation;

import java.io.Serializable;

public interface LocationConstraint extends Serializable {

    /**
     * Shared constraints built from a flag and a display label. SegmentSummary.Factory falls back
     * to ANY_LOCATION when no constraint is given.
     */
    public static final LocationConstraint ANY_LOCATION = new GlobalBinaryLocationConstraint(true, "ANYWHERE");
    public static final LocationConstraint NO_LOCATION = new GlobalBinaryLocationConstraint(false, "NOWHERE");
    
    /**
     * The full text (with any desired formatting) to be displayed in a UI.
     */
    String getFullText();
    
    /**
     * Whether a node at this location satisfies the constraint.
     */
    boolean accepts(MontereyLocation location);
}
