/*
 * Builds node display names as the type's label followed by a suffix that is allocated once per
 * NodeId and then reused. The suffix is an optional "(ext)" marker, a dot, the location's
 * abbreviation, a dot and a per-location counter that starts at 0 and only grows, so a removed
 * node's number is not handed out again. Later calls for a known node check the external flag and
 * the location against the stored suffix and throw IllegalStateException on a mismatch.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates names for nodes, and enforces the invariant that a node name does
 * not change once allocated.
 */
class Namer {

    private static final String EXT = "(ext)";
    private static final String INTERNAL = "internal";
    private static final String EXTERNAL = "external";
    private final Map<NodeId, String> nodeToSuffix = new LinkedHashMap<NodeId, String>();
    /**
     * One counter per location, shared by internal and external nodes there; it starts at -1 so
     * the first incrementAndGet yields 0.
     */
    private final Map<MontereyActiveLocation, AtomicInteger> locationIndex = new LinkedHashMap<MontereyActiveLocation, AtomicInteger>();

    public String generateName(NodeId node, MontereyActiveLocation location, Dmn1NodeType type, boolean isExternal) {
        String suffix = nodeToSuffix.get(node);

        if (suffix == null) {
            // For example, the first node at a location whose abbreviation is ab, if external,
            // gets suffix (ext).ab.0, and the next internal node there gets .ab.1.
            suffix = getNextSuffix(location, isExternal);
            nodeToSuffix.put(node, suffix);
        } else {
            testExternalStateNotChanged(node, suffix, isExternal);
            testLocationNotChanged(node, suffix, location);
        }

        return type.getLabel() + suffix;
    }

    public void nodeRemoved(NodeId node) {
        nodeToSuffix.remove(node);
    }

    private String getNextSuffix(MontereyActiveLocation location, boolean isExternal) {
        StringBuilder builder = new StringBuilder();
        if (isExternal) {
            builder.append(EXT);
        }
        builder.append(".")
                .append(location.getLocation().getAbbr())
                .append(".")
                .append(nextInteger(location));

        return builder.toString();
    }

    private Integer nextInteger(MontereyActiveLocation location) {
        if (!locationIndex.containsKey(location)) {
            locationIndex.put(location, new AtomicInteger(-1));
        }
        return locationIndex.get(location).incrementAndGet();
    }

    private void testExternalStateNotChanged(NodeId node, String suffix, boolean isExternal) throws IllegalStateException {
        boolean wasExternal = suffix.contains(EXT);
        if (isExternal != wasExternal) {
            String oldState = wasExternal ? EXTERNAL : INTERNAL;
            String newState = isExternal ? EXTERNAL : INTERNAL;
            throw new IllegalStateException("NodeId:" + node + " has changed from " + oldState + " to " + newState);
        }
    }

    private void testLocationNotChanged(NodeId node, String suffix, MontereyActiveLocation location) throws IllegalStateException {
        if (!suffix.contains(location.getLocation().getAbbr())) {
            throw new IllegalStateException("NodeId:" + node + " has changed location. Was: " + suffix
                    + " now: " + location.getLocation().getAbbr());
        }
    }
}
