// Stand-in for com.jidesoft.grid.TextFieldCellEditor (JIDE Grids, commercial, no registry serves it): edits a cell in a text field.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Edits a cell as text in a text field.
 */
public class TextFieldCellEditor extends DefaultCellEditor {

    public TextFieldCellEditor() {
        super(new JTextField());
    }

    public JTextField getTextField() {
        return (JTextField) getComponent();
    }
}
