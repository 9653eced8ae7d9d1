/*
 * Routes menu-contribution requests for the two node menu points to subclass hooks, casting the
 * context to a nodes menu context; any other point gets null.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class AbstractMachineMenuItemContributor implements MenuItemContributions.CloudsoftMenuContributor {

    @Override
    public List<MenuItemContributions.CloudsoftMenuItem> getContributionsAt(String menuPoint, Object context) {
        // Callers must pass a Dmn1MenuContexts.NodesMenuContext for both supported points,
        // otherwise the cast throws ClassCastException.
        if ("nodes-quick-menu-setup".equals(menuPoint)) {
            return getMachinesQuickMenuItems((Dmn1MenuContexts.NodesMenuContext) context);
        }
        if ("nodes-context-menu-setup".equals(menuPoint)) {
            return getMachinesContextMenuItems((Dmn1MenuContexts.NodesMenuContext) context);
        }
        // Else not a supported case.
        return null;
    }
    
    public abstract List<MenuItemContributions.CloudsoftMenuItem> getMachinesContextMenuItems(Dmn1MenuContexts.NodesMenuContext context);
    
    public abstract List<MenuItemContributions.CloudsoftMenuItem> getMachinesQuickMenuItems(Dmn1MenuContexts.NodesMenuContext context);
    
    @Override
    public Collection<String> getSupportedContributionPoints() {
        // Lists exactly the two points that getContributionsAt dispatches.
        return Arrays.asList(
                "nodes-quick-menu-setup",
                "nodes-context-menu-setup"
                );
    }

}
