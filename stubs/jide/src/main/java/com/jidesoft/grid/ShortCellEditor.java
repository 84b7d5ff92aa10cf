// Stand-in for com.jidesoft.grid.ShortCellEditor (JIDE Grids, commercial, no registry serves it): edits Short cells.
package com.jidesoft.grid;

/**
 * Edits a cell as text parsed with {@code Short.valueOf}; an empty text gives null.
 */
public class ShortCellEditor extends ParsingCellEditor {

    public ShortCellEditor() {
        super(Short::valueOf);
    }
}
