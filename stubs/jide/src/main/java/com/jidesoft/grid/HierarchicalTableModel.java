// Stand-in for com.jidesoft.grid.HierarchicalTableModel (JIDE Grids, commercial, no registry serves it): a table model whose rows can open a child component.
package com.jidesoft.grid;

/**
 * Tells a {@link HierarchicalTable} which of its rows have a child (shown below the row while it
 * is expanded).
 */
public interface HierarchicalTableModel {

    boolean hasChild(int row);

    boolean isExpandable(int row);

    /**
     * @return whether the row's child is a component of its own
     */
    boolean isHierarchical(int row);

    /**
     * @return the value the component factory makes the row's child from
     */
    Object getChildValueAt(int row);
}
