// Stand-in for com.jidesoft.grid.DateCellEditor (JIDE Grids, commercial, no registry serves it): edits Date cells with a DateExComboBox.
package com.jidesoft.grid;

import com.jidesoft.combobox.DateExComboBox;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import java.awt.Component;
import java.util.Date;

/**
 * Edits a Date cell with the {@link DateExComboBox} that {@link #createDateComboBox()} makes;
 * subclasses override that method to configure the box.
 */
public class DateCellEditor extends AbstractCellEditor implements TableCellEditor {

    private boolean timeDisplayed;
    private DateExComboBox comboBox;

    public DateCellEditor() {
        this(false);
    }

    /**
     * @param timeDisplayed whether the editor shows and edits the time of day too
     */
    public DateCellEditor(boolean timeDisplayed) {
        this.timeDisplayed = timeDisplayed;
    }

    public boolean isTimeDisplayed() {
        return timeDisplayed;
    }

    /**
     * @param timeDisplayed whether the editor shows and edits the time of day too
     */
    public void setTimeDisplayed(boolean timeDisplayed) {
        this.timeDisplayed = timeDisplayed;
        if (comboBox != null) {
            comboBox.setTimeDisplayed(timeDisplayed);
        }
    }

    /**
     * Makes the editor's date box; called once, when the editor is first used.
     */
    protected DateExComboBox createDateComboBox() {
        DateExComboBox box = new DateExComboBox();
        box.setTimeDisplayed(timeDisplayed);
        return box;
    }

    public DateExComboBox getComboBox() {
        if (comboBox == null) {
            comboBox = createDateComboBox();
            comboBox.addActionListener(e -> {
                // the None button ends the edit with a null date
                if (comboBox.getDate() == null) {
                    stopCellEditing();
                }
            });
        }
        return comboBox;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        DateExComboBox box = getComboBox();
        box.setDate(value instanceof Date ? (Date) value : null);
        return box;
    }

    @Override
    public Object getCellEditorValue() {
        return getComboBox().getDate();
    }

    @Override
    public boolean stopCellEditing() {
        getComboBox().commitEdit();
        return super.stopCellEditing();
    }
}
