// Stand-in for com.jidesoft.grid.ByteCellEditor (JIDE Grids, commercial, no registry serves it): edits Byte cells.
package com.jidesoft.grid;

/**
 * Edits a cell as text parsed with {@code Byte.valueOf}; an empty text gives null.
 */
public class ByteCellEditor extends ParsingCellEditor {

    public ByteCellEditor() {
        super(Byte::valueOf);
    }
}
