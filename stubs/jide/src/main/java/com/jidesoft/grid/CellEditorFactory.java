// Stand-in for com.jidesoft.grid.CellEditorFactory (JIDE Grids, commercial, no registry serves it): makes cell editors.
package com.jidesoft.grid;

import javax.swing.CellEditor;

/**
 * Makes a new cell editor each time it is asked.
 */
public interface CellEditorFactory {

    CellEditor create();
}
