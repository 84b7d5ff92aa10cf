// Stand-in for com.jidesoft.grid.ExpandableRow (JIDE Grids, commercial, no registry serves it): a row with child rows.
package com.jidesoft.grid;

/**
 * A {@link Row} whose child rows show under it while it is expanded.
 */
public interface ExpandableRow extends Row, Expandable {
}
