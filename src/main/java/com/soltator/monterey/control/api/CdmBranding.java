/*
 * Declares an empty branding type plus a nested interface supplying it and icon files per
 * NodeType.
 */
package com.soltator.monterey.control.api;

import com.soltator.monterey.node.api.NodeType;

import java.io.File;
import java.util.Map;

public interface CdmBranding {
    
    public interface HasBranding {
        CdmBranding getBranding();
        Map<NodeType, File> getBrandingIcons();
    }
}
