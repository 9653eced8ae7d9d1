package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.util.Loggers;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Arranges active locations as a tree under the TREE_ROOT sentinel. Nodes are matched by equals.
 */
public class MontereyActiveLocationTreeAdapter {
    private static final Logger LOG = Loggers.getLogger(MontereyActiveLocationTreeAdapter.class);
    
    // List of all MontereyActiveLocations
    private List<MontereyActiveLocation> activeLocations;
    
    // Read-only views
    private List<MontereyActiveLocation> activeLocationsReadOnly;
    /**
     * Filled in sorted order, grouped by provider, with providers in the order first seen. The
     * view is created before filling and reflects later additions.
     */
    private List<Object> allNodesReadOnly; // all location nodes, excluding the root
    
    private TreeNode<Object> tree;

    /**
     * A simple tree data structure.
     */
    private static class TreeNode<T> {
        private T data;
        private TreeNode<T> parent;
        private Collection<TreeNode<T>> children;

        TreeNode(T data, TreeNode<T> parent) {
            this.data = data;
            this.parent = parent;
            children = new ArrayList<TreeNode<T>>();
            if (parent != null) {
                parent.children.add(this);
            }
        }
        
        T getData() {
            return data;
        }

        TreeNode<T> getParent() {
            return parent;
        }

        /**
         * Builds a new list of child data on every call, so callers may change it freely.
         */
        Collection<T> getChildNodes() {
            Collection<T> output = new ArrayList<T>();
            for (TreeNode<T> node : children) {
                output.add(node.getData());
            }
            return output;
        }

        /**
         * Depth-first search that returns the first node whose data equals the argument, or null.
         */
        TreeNode<T> findNode(T location) {
            if (data == null ? location == null : data.equals(location)) {
                return this;
            }
            for (TreeNode<T> node : children) {
                TreeNode<T> result = node.findNode(location);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }
        
        void dump() {
            dump(0);
        }
        
        /**
         * Logs one line per node at SEVERE, with depth shown by "> " prefixes. The root is printed
         * as [ROOT].
         */
        private void dump(int i) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < i; j++) {
                sb.append("> ");
            }
            if (parent != null) {
                sb.append(data);
            } else {
                sb.append("[ROOT]");
            }
            LOG.log(Level.SEVERE, sb.toString());
            for (TreeNode<T> child : children) {
                child.dump(i + 1);
            }
        }
    }

    /**
     * Sentinel root data. Object equality is identity, so only this instance matches the root.
     */
    public static Object TREE_ROOT = new Object();

    public MontereyActiveLocationTreeAdapter(Collection<MontereyActiveLocation> activeLocations) {
        // The copy keeps the caller's collection untouched by the sort below. The read-only view
        // wraps the copy, so it sees the sorted order.
        this.activeLocations = new ArrayList<MontereyActiveLocation>(activeLocations);
        activeLocationsReadOnly = Collections.unmodifiableList(this.activeLocations);

        List<Object> allNodes = new ArrayList<Object>();
        allNodesReadOnly = Collections.unmodifiableList(allNodes);
        
        // A location sorts before any location it contains; otherwise locations sort by id. For
        // example, if A contains B, A comes before B.
        Collections.sort(this.activeLocations, new Comparator<MontereyActiveLocation>() {
            public int compare(MontereyActiveLocation left, MontereyActiveLocation right) {
                if (left.equals(right)) return 0;
                if (LocationUtils.containsLocation(left, right)) return -1;
                if (LocationUtils.containsLocation(right, left)) return +1;
                return left.getLocation().getId().compareTo(right.getLocation().getId());
            }
        });
        
        // Build Tree
        tree = new TreeNode<Object>(TREE_ROOT, null);
        Map<String, TreeNode<Object>> providerNodes = new HashMap<String, TreeNode<Object>>();
        
        for (MontereyActiveLocation locOuter : this.activeLocations) {
            String provider = locOuter.getLocation().getProvider();
            
            // Handle each cloud provider only once
            if (!providerNodes.containsKey(provider)) {
                TreeNode<Object> providerNode = new TreeNode<Object>(provider, tree);
                providerNodes.put(provider, providerNode);
                TreeNode<Object> ptr = providerNode;

                for (MontereyActiveLocation loc : this.activeLocations) {
                    String locProvider = loc.getLocation().getProvider();
                    // Null-safe provider match, equivalent to comparing providers with equals when
                    // both are non-null.
                    if (locProvider == null ? provider != null : !locProvider.equals(provider)) {
                        continue;
                    }
                    
                    // Walk up until we reach a non-location node or a location that contains this location (aka loc)
                    while ((ptr.getData() instanceof MontereyActiveLocation) && !LocationUtils.containsLocation((MontereyActiveLocation)ptr.getData(), loc)) {
                        ptr = ptr.getParent();
                    }
                    
                    // The new node is attached under the node reached by the walk above.
                    ptr = new TreeNode<Object>(loc, ptr);
                    allNodes.add(loc);
                }
            }
        }
    }
    
    public Object getRoot() {
        return tree.getData();
    }
    
    /**
     * Gets the MontereyActiveLocations which are immediate children of the given location.
     */
    public Collection<MontereyActiveLocation> getChildrenOf(MontereyActiveLocation subtree) {
        Collection<Object> childrenOf = getChildrenOf((Object)subtree);
        // Unchecked cast: no element is checked to be a MontereyActiveLocation.
        @SuppressWarnings("unchecked")
        Collection<MontereyActiveLocation> erased = (Collection<MontereyActiveLocation>)(Collection)childrenOf; // FIXME Ugly cast!
        return erased;
    }

    public Collection<Object> getChildrenOf(Object subtree) {
        TreeNode<Object> node = tree.findNode(subtree);
        if (node != null) {
            return node.getChildNodes();
        }
        // This placeholder string yields null instead of an exception.
        if ("(no resources yet)".equals(subtree)) {
            return null;
        }
        // Logs the whole tree at SEVERE before throwing, so the failure can be diagnosed.
        tree.dump();    // FIXME Make sure this isn't happening in any cleaner situations
        throw new InvalidParameterException("Object is not in tree: "+ subtree);
    }
    
    /**
     * Gets the parent of the tree node provided,
     * or null if the root is provided.
     * Throws InvalidParameterException if the object is
     * not in the tree.
     */
    public Object getParentOf(Object treeNode) {
        TreeNode<Object> node = tree.findNode(treeNode);
        if (node == null) {
            tree.dump();    // FIXME Make sure this isn't happening in any cleaner situations
            throw new InvalidParameterException("Object is not in tree: "+ treeNode);
        }
        TreeNode<Object> parent = node.getParent();
        // Only the root has no parent. Location nodes return their parent's data.
        if (parent != null) {
            return parent.getData();
        }
        return null;
    }

    /**
     * Gets the MontereyActiveLocation objects that were given in the constructor, as a sorted flat list.
     */
    public Collection<MontereyActiveLocation> getAllLocations() {
        return activeLocationsReadOnly;
    }

    /**
     * Gets every location node in this tree, not including the root.
     * 
     * @return The list of nodes.
     */
    public Collection<Object> getAllNodes() {
        return allNodesReadOnly;
    }
    
    // Slow way of looking up (linear time)
    public MontereyActiveLocation findByLocation(MontereyLocation location) {
        for (MontereyActiveLocation activeLocation : activeLocations) {
            // Compares by identity, not equals, so an equal but different location instance is not
            // found.
            if (activeLocation.getLocation() == location) {
                return activeLocation;
            }
        }
        return null;
    }

    void dump() {
        tree.dump();
    }
}
