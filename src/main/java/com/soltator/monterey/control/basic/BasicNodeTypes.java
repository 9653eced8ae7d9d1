/*
 * Defines node types that are identified by strings. NodeTypeString compares and hashes by its id
 * alone, so two instances built from the same id are interchangeable whatever their display
 * abbreviations. SPARE marks an unassigned node, and a record with no type also counts as spare. A
 * changing type names a transition between two types: its id is composed from both types' string
 * forms, and isChangingType recognises it by class, not by id.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

public class BasicNodeTypes {
    public static final NodeType SPARE = new NodeTypeString("spare");
    
    public static boolean isSpare(NodeRecord record) {
        // The null check runs first, so records without a type count as spare instead of throwing.
        return (record.getNodeType()==null) || record.getNodeType().equals(SPARE);
    }
    
    public static NodeType newChangingType(@Nullable NodeType lastType, @NonNull NodeType nextType) {
        return new ChangingNodeTypeString(lastType, nextType);
    }
    
    public static boolean isChangingType(NodeType type) {
        return type instanceof ChangingNodeTypeString;
    }

    public static class NodeTypeString implements NodeType {
        private final String id;
        private final String displayAbbr;

        public NodeTypeString(String id, String displayAbbr) {
            this.id = id;
            this.displayAbbr = displayAbbr;
        }
        public NodeTypeString(String id) {
            this(id, id);
        }
        public String getTypeId() {
            return id;
        }
        @Override
        public boolean equals(Object obj) {
            // Subclasses match too, so a ChangingNodeTypeString equals a plain NodeTypeString with
            // the same id.
            return (obj instanceof NodeTypeString) && id.equals(((NodeTypeString)obj).getTypeId());
        }
        @Override
        public int hashCode() {
            return id.hashCode();
        }
        @Override
        public String getDisplayAbbr() {
            return displayAbbr;
        }
        @Override
        public String toString() {
            return displayAbbr;
        }
    }
    
    private static class ChangingNodeTypeString extends NodeTypeString {
        public ChangingNodeTypeString(@Nullable NodeType lastType, @NonNull NodeType nextType) {
            // With lastType null and nextType SPARE the id becomes "changing(->spare)", and the
            // one-argument constructor makes it the display abbreviation as well.
            super("changing("+(lastType != null ? lastType : "")+"->"+nextType+")");
        }
    }
}
