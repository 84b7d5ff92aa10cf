// Stand-in for com.jidesoft.grid.StringCellEditor (JIDE Grids, commercial, no registry serves it): edits String cells.
package com.jidesoft.grid;

/**
 * Edits a String cell in a text field.
 */
public class StringCellEditor extends TextFieldCellEditor {
}
