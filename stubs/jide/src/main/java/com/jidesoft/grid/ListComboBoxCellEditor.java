// Stand-in for com.jidesoft.grid.ListComboBoxCellEditor (JIDE Grids, commercial, no registry serves it): edits a cell by choosing from a list.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Edits a cell with a combo box of possible values, which may be set after the editor was made.
 */
public class ListComboBoxCellEditor extends DefaultCellEditor {

    public ListComboBoxCellEditor() {
        this(new Object[0]);
    }

    public ListComboBoxCellEditor(Object[] possibleValues) {
        super(new JComboBox<Object>(new DefaultComboBoxModel<>(possibleValues)));
    }

    @SuppressWarnings("unchecked")
    public void setPossibleValues(Object[] possibleValues) {
        JComboBox<Object> box = (JComboBox<Object>) getComponent();
        Object selected = box.getSelectedItem();
        box.setModel(new DefaultComboBoxModel<>(possibleValues));
        box.setSelectedItem(selected);
    }
}
