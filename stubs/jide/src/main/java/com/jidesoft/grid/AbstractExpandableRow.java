// Stand-in for com.jidesoft.grid.AbstractExpandableRow (JIDE Grids, commercial, no registry serves it): the base of tree table rows with children.
package com.jidesoft.grid;

import java.util.List;

/**
 * An {@link ExpandableRow}; subclasses give the values and the children.
 */
public abstract class AbstractExpandableRow extends AbstractRow implements ExpandableRow {

    private boolean expanded;

    @Override
    public boolean hasChildren() {
        List<?> children = getChildren();
        return children != null && !children.isEmpty();
    }

    @Override
    public boolean isExpandable() {
        return hasChildren();
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
