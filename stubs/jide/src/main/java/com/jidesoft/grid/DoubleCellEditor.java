// Stand-in for com.jidesoft.grid.DoubleCellEditor (JIDE Grids, commercial, no registry serves it): edits Double cells.
package com.jidesoft.grid;

/**
 * Edits a cell as text parsed with {@code Double.valueOf}; an empty text gives null.
 */
public class DoubleCellEditor extends ParsingCellEditor {

    public DoubleCellEditor() {
        super(Double::valueOf);
    }
}
