// Stand-in for com.jidesoft.grid.ToolTipSupport (JIDE Grids, commercial, no registry serves it): a table model with column tooltips.
package com.jidesoft.grid;

/**
 * A table model that gives a tooltip for each column, shown on the column's header by a
 * {@link JideTable}.
 */
public interface ToolTipSupport {

    String getToolTipText(int columnIndex);
}
