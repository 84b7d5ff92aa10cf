// Stand-in for com.jidesoft.grid.StyleModel (JIDE Grids, commercial, no registry serves it): a table model that styles its cells.
package com.jidesoft.grid;

/**
 * A table model that gives cells a {@link CellStyle}, which a {@link JideTable} applies to their
 * renderers while {@link #isCellStyleOn()}.
 */
public interface StyleModel {

    /**
     * @return the style of the cell, or null for none
     */
    CellStyle getCellStyleAt(int rowIndex, int columnIndex);

    boolean isCellStyleOn();
}
