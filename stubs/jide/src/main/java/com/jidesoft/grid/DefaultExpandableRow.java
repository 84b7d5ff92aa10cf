// Stand-in for com.jidesoft.grid.DefaultExpandableRow (JIDE Grids, commercial, no registry serves it): a tree table row that keeps its children.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link ExpandableRow} that keeps its children in a list; subclasses give the values.
 */
public abstract class DefaultExpandableRow extends AbstractExpandableRow {

    private List<Object> children = new ArrayList<>();

    @Override
    public List<?> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<?> children) {
        this.children = children == null ? new ArrayList<>() : new ArrayList<>(children);
        for (Object child : this.children) {
            if (child instanceof Row row) {
                row.setParent(this);
            }
        }
    }

    public void addChild(Row child) {
        children.add(child);
        child.setParent(this);
    }

    public void removeChild(Row child) {
        if (children.remove(child)) {
            child.setParent(null);
        }
    }
}
