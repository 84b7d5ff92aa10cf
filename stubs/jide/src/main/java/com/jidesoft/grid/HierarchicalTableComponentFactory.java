// Stand-in for com.jidesoft.grid.HierarchicalTableComponentFactory (JIDE Grids, commercial, no registry serves it): makes the child components of a hierarchical table.
package com.jidesoft.grid;

import java.awt.Component;

/**
 * Makes the component shown below an expanded row of a {@link HierarchicalTable}, and is told when
 * it is taken away.
 */
public interface HierarchicalTableComponentFactory {

    /**
     * @param value the row's child value ({@link HierarchicalTableModel#getChildValueAt(int)})
     * @param row   the row, in the hierarchical model
     */
    Component createChildComponent(HierarchicalTable table, Object value, int row);

    void destroyChildComponent(HierarchicalTable table, Component component, int row);
}
