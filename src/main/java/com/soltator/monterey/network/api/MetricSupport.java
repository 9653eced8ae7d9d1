/*
 * Metrics hook for application code: string properties published with the node's workrate, plus
 * workrate contributors that the caller adds and removes. The nested factory names the workrate
 * item that carries the properties.
 */
package com.soltator.monterey.network.api;

import com.soltator.monterey.control.workrate.api.WorkrateContributor;

/**
 * Application metrics reported with the node's workrate.
 */
public interface MetricSupport {

    public void setProperty(String key, String value);

    public void clearProperty(String key);

    public void registerWorkrateContributor(WorkrateContributor contributor);

    public void unregisterWorkrateContributor(WorkrateContributor contributor);

    /**
     * Names of the workrate item that carries the application properties; one per LPP, and one per
     * segment.
     */
    public static class PropertiesWorkrateItemNameFactory {
        /**
         * Private, so the nested class is used only through its static methods.
         */
        private PropertiesWorkrateItemNameFactory() {}

        public static String forLpp() {
            return "LppPropertiesWorkrate";
        }

        /**
         * E.g. segment "s1" gives "SegmentPropertiesWorkrate:s1".
         */
        public static String forSegment(String segment) {
            return "SegmentPropertiesWorkrate:"+segment;
        }
    }
}
