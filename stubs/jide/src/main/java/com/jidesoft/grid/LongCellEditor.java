// Stand-in for com.jidesoft.grid.LongCellEditor (JIDE Grids, commercial, no registry serves it): edits Long cells.
package com.jidesoft.grid;

/**
 * Edits a cell as text parsed with {@code Long.valueOf}; an empty text gives null.
 */
public class LongCellEditor extends ParsingCellEditor {

    public LongCellEditor() {
        super(Long::valueOf);
    }
}
