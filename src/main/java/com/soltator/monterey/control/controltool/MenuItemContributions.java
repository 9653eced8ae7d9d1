/*
 * Models menu contributions: labelled items, separators, parent menus holding child items, and
 * actions with checked, enabled and visible state plus a run method that takes a progress monitor.
 * A contributor reports the contribution point ids it supports and returns item lists for a menu
 * id and a context. The separator, parent and action implementations all extend one base that
 * stores the label. Parents keep their children in insertion order. Actions keep their three flags
 * as enums, which boolean setters change.
 */
package com.soltator.monterey.control.controltool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MenuItemContributions {

    /**
     * Shared base for the Basic implementations; the label is set once at construction and has no
     * setter, so it stays fixed for the item's life.
     */
    protected static class BasicMenuItemAbstract implements CloudsoftMenuItem {
        private String label;
        
        protected BasicMenuItemAbstract(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
    
    public static class BasicMenuSeparator extends BasicMenuItemAbstract implements CloudsoftMenuSeparator {
        public BasicMenuSeparator() {
            // Separators pass an empty label rather than null, so getLabel on a separator never
            // returns null.
            super("");
        }
    }
    
    public static class BasicMenuParent extends BasicMenuItemAbstract implements CloudsoftMenuParent {
        /**
         * Kept in the order add was called; getChildren returns this same list, so a caller that
         * modifies it changes the parent's children directly, and duplicates or null entries are
         * accepted as ArrayList allows.
         */
        protected final List<CloudsoftMenuItem> children = new ArrayList<CloudsoftMenuItem>();
        
        /**
         * Starts as true, so a new parent reports that it should be hidden when no child is
         * enabled until setHiddenIfNoEnabledChildren(false) is called.
         */
        private boolean hideIfNoChildrenEnabled = true;
        
        public BasicMenuParent(String label) {
            super(label);
        }
        
        public List<CloudsoftMenuItem> getChildren() {
            return children;
        }
        
        public void add(CloudsoftMenuItem item) {
            children.add(item);
        }

        public void setHiddenIfNoEnabledChildren(boolean hideIfNoChildrenEnabled) {
            this.hideIfNoChildrenEnabled = hideIfNoChildrenEnabled;
        }

        @Override
        public boolean isHiddenIfNoEnabledChildren() {
            return hideIfNoChildrenEnabled;
        }
    }
    
    public static interface CloudsoftMenuItem {
        public String getLabel();
    }
    
    public static interface CloudsoftMenuSeparator extends CloudsoftMenuItem {
    }
    
    public static interface CloudsoftMenuParent extends CloudsoftMenuItem {
        public List<CloudsoftMenuItem> getChildren();
        
        /**
         * Controls whether the menu parent will be hidden if it has no enabled 
         * children.
         */
        public boolean isHiddenIfNoEnabledChildren();
    }
    
    /**
     * Distinct types make a swapped argument in the four-argument BasicMenuAction constructor a
     * compile error rather than a silent mix-up of flags.
     */
    public static enum Checked { FALSE, TRUE }
    public static enum Enabled { FALSE, TRUE }
    public static enum Visible { FALSE, TRUE }
    
    public static interface CloudsoftMenuAction extends CloudsoftMenuItem {
        public boolean isVisible();
        public boolean isEnabled();
        public boolean isChecked();
        public void run(ControlClientSession.CdmProgressMonitor progress);
    }
    
    public static abstract class BasicMenuAction extends BasicMenuItemAbstract implements CloudsoftMenuAction {
        private Checked checked;
        private Enabled enabled;
        private Visible visible;
        
        public BasicMenuAction(String label) {
            // Defaults to unchecked, enabled and visible.
            this(label, Checked.FALSE, Enabled.TRUE, Visible.TRUE);
        }
        
        public BasicMenuAction(String label, Checked checked, Enabled enabled, Visible visible) {
            super(label);
            this.checked = checked;
            this.enabled = enabled;
            this.visible = visible;
        }

        /**
         * Each getter is true only for the TRUE constant, so a null flag passed to the
         * four-argument constructor reads as false.
         */
        public boolean isChecked() {
            return checked == Checked.TRUE;
        }

        public boolean isEnabled() {
            return enabled == Enabled.TRUE;
        }

        public boolean isVisible() {
            return visible == Visible.TRUE;
        }

        public void setChecked(boolean checked) {
            this.checked = checked ? Checked.TRUE : Checked.FALSE;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled ? Enabled.TRUE : Enabled.FALSE;
        }

        public void setVisible(boolean visible) {
            this.visible = visible ? Visible.TRUE : Visible.FALSE;
        }
    }
    
    public static interface CloudsoftMenuContributor {
        Collection<String> getSupportedContributionPoints();
        List<CloudsoftMenuItem> getContributionsAt(String menuId, Object context);
    }
}
