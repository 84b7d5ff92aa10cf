// Stand-in for com.jidesoft.grid.BooleanCellEditor (JIDE Grids, commercial, no registry serves it): edits boolean cells with a check box.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * Edits a boolean cell with a centered check box.
 */
public class BooleanCellEditor extends DefaultCellEditor {

    public BooleanCellEditor() {
        super(new JCheckBox());
        ((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
    }
}
