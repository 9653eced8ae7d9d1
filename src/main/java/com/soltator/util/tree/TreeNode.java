/*
 * Builds a generic in-memory tree where every node carries NodeData, leaves add LeafData, and
 * parents hold an ordered list of child nodes. Callers tell the two kinds apart through asLeaf and
 * asParent, and each of these returns the node itself on one subclass and null on the other.
 */
package com.soltator.util.tree;

import com.soltator.util.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a purely-in-memory tree structure.
 */
public abstract class TreeNode<NodeData, LeafData> {

    private NodeData nodeData;
    
    protected TreeNode(NodeData nodeData) {
        this.nodeData = nodeData;
    }
    
    public NodeData getNodeData() {
        return nodeData;
    }
    
    /**
     * @return null if not a leaf.
     */
    @Nullable("if not a leaf")
    public abstract LeafNode<NodeData, LeafData> asLeaf();
    
    /**
     * @return null if not a parent.
     */
    @Nullable("if not a parent")
    public abstract ParentNode<NodeData, LeafData> asParent();
    
    public static class LeafNode<NodeData, LeafData> extends TreeNode<NodeData, LeafData> {

        private LeafData leafData;
        
        public LeafNode(NodeData nodeData, LeafData leafData) {
            super(nodeData);
            this.leafData = leafData;
        }

        public LeafData getLeafData() {
            return leafData;
        }

        @Override
        public LeafNode<NodeData, LeafData> asLeaf() {
            return this;
        }

        @Override
        public ParentNode<NodeData, LeafData> asParent() {
            return null;
        }
    }
    
    public static class ParentNode<NodeData, LeafData> extends TreeNode<NodeData, LeafData> {

        /**
         * Each add copies the backing array, and iteration over getChildren sees a snapshot, so
         * adding children while iterating does not throw ConcurrentModificationException.
         */
        List<TreeNode<NodeData, LeafData>> children = new CopyOnWriteArrayList<TreeNode<NodeData, LeafData>>();
        
        public ParentNode(NodeData nodeData) {
            super(nodeData);
        }
        
        public void addChild(TreeNode<NodeData, LeafData> child) {
            children.add(child);
        }
        
        /**
         * Read-only view over the live list, so children added later appear in it.
         */
        public List<TreeNode<NodeData, LeafData>> getChildren() {
            return Collections.unmodifiableList(children);
        }

        @Override
        public LeafNode<NodeData, LeafData> asLeaf() {
            return null;
        }

        @Override
        public ParentNode<NodeData, LeafData> asParent() {
            return this;
        }
    }
}
