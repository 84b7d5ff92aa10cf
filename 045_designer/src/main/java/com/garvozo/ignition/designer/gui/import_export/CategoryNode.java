/*
 * Groups ResourceNode children under one category name, as a Swing tree branch beneath a
 * ProjectRootNode. Children are appended through addChild in arrival order and reordered only when
 * sortChildren runs. Every tree query reads that same list, so child indices change after a sort.
 * Equality and hashing use the name and the children, never the parent.
 */
package com.garvozo.ignition.designer.gui.import_export;

import com.jidesoft.comparator.AlphanumComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CategoryNode implements TreeNode {

    /**
     * One comparator is shared by all instances, giving alphanumeric ordering of the child labels.
     */
    private final static AlphanumComparator SORTER = new AlphanumComparator(false);

    ProjectRootNode parent;
    String categoryName;
    /**
     * This list is the single store behind the child count, index lookups and enumeration.
     */
    List<ResourceNode> resources;

    public CategoryNode(ProjectRootNode parent, String name) {
        this.parent = parent;
        this.categoryName = name;
        resources = new ArrayList<>();
    }

    void addChild(ResourceNode node) {
        resources.add(node);
    }

    public void sortChildren() {
        Collections.sort(resources, (o1, o2) -> {
            // defaultString maps a null label to "", so the comparator never receives null and
            // unlabelled resources sort as empty strings.
            String s1 = StringUtils.defaultString(o1.toString());
            String s2 = StringUtils.defaultString(o2.toString());

            return SORTER.compare(s1, s2);
        });
    }

    @Override
    public String toString() {
        return categoryName;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return resources.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return resources.size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        // Matching uses ResourceNode equality, and a node that is not a child yields -1.
        return resources.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        // A category is reported as a branch even with zero resources.
        return false;
    }

    @Override
    public Enumeration children() {
        return Collections.enumeration(resources);
    }

    /**
     * Returns the live list, so additions or sorts made through it change what the tree reports.
     */
    public List<ResourceNode> getResources() {
        return resources;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoryNode that = (CategoryNode) o;

        return new EqualsBuilder()
            .append(categoryName, that.categoryName)
            .append(resources, that.resources)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // The hash depends on the mutable children list, so a category used as a hash key must not
        // gain, lose or reorder resources while stored.
        return new HashCodeBuilder(17, 37)
            .append(categoryName)
            .append(resources)
            .toHashCode();
    }

}
