/*
 * Represents one resource as a childless leaf under a category node in a Swing tree. Every child
 * query reports none, the parent is the category given at construction, and toString supplies the
 * label the tree shows. Equality and hashing use the resource path and display name together, so
 * two nodes of this class with the same path and name match even when they hold different Resource
 * objects.
 */
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.common.resourcecollection.Resource;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;

import javax.swing.tree.TreeNode;

/**
 * Leaf of the import/export resource tree: one resource, shown under its category by its display
 * name.
 */
public class ResourceNode implements TreeNode {
    private final CategoryNode parent;
    private final Resource resource;
    private final String displayName;

    public ResourceNode(CategoryNode parent, Resource resource, String displayName) {
        this.parent = parent;
        this.resource = resource;
        this.displayName = displayName;
    }

    public Resource getResource() {
        return resource;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        // Every index is out of range because getChildCount is 0.
        throw new IndexOutOfBoundsException("A resource node has no children");
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        // -1 means the given node is not a child, which holds for any argument here.
        return -1;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.emptyEnumeration();
    }

    /**
     * Two nodes are equal when they show the same resource path under the same name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResourceNode that = (ResourceNode) o;
        return Objects.equals(resource.getResourcePath(), that.resource.getResourcePath())
            && Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal nodes share a hash code.
        return Objects.hash(resource.getResourcePath(), displayName);
    }
}
