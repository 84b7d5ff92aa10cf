// Stand-in for com.jidesoft.grid.FloatCellEditor (JIDE Grids, commercial, no registry serves it): edits Float cells.
package com.jidesoft.grid;

/**
 * Edits a cell as text parsed with {@code Float.valueOf}; an empty text gives null.
 */
public class FloatCellEditor extends ParsingCellEditor {

    public FloatCellEditor() {
        super(Float::valueOf);
    }
}
