// Stand-in for com.jidesoft.grid.IntegerCellEditor (JIDE Grids, commercial, no registry serves it): edits Integer cells.
package com.jidesoft.grid;

/**
 * Edits a cell as text parsed with {@code Integer.valueOf}; an empty text gives null.
 */
public class IntegerCellEditor extends ParsingCellEditor {

    public IntegerCellEditor() {
        super(Integer::valueOf);
    }
}
