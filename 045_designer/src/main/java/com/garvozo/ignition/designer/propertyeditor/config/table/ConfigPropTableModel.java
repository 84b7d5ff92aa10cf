package com.garvozo.ignition.designer.propertyeditor.config.table;

import com.garvozo.ignition.common.TypeUtilities;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.StyleModel;

import java.awt.Color;
import java.util.List;

/**
 * Common table model to allow for different model types.
 */
public class ConfigPropTableModel<W extends PropWrapper> extends PropertyTableModel<W> implements StyleModel {

    /**
     * One shared style instance is mutated and returned for every name cell, so callers must not
     * hold on to it across calls.
     */
    private CellStyle style = new CellStyle();

    public ConfigPropTableModel(List<W> newModel) {
        super(newModel);
    }

    /**
     * Only name-column cells of property rows get a style; category rows and value cells return
     * null and keep the default look.
     */
    public CellStyle getCellStyleAt(int row, int col) {

        // Custom (renamable) properties show in blue, all others in black; the foreground is reset
        // each call because the style object is shared.
        if (col <= 0 && !isCategoryRow(row)) {
            if (isCustomProp(row)) {
                style.setForeground(Color.BLUE);
            } else {
                style.setForeground(Color.BLACK);
            }

            return style;
        }

        return null;
    }

    public boolean isCellEditable(int row, int col) {
        // Column 0 is never editable through the normal path; renames arrive through setValueAt
        // instead.
        return (col > 0 && super.isCellEditable(row, col));
    }


    /**
     * Gets the PropWrapper that backs the property at a given visual row.
     */
    public PropWrapper getPropWrapperAt(int row) {
        // Out-of-range rows and category rows have no backing wrapper, so null is returned rather
        // than failing the cast below.
        if (row < 0 || row >= getRowCount() || isCategoryRow(row)) {
            return null;
        }

        return (PropWrapper) getPropertyAt(row);
    }

    /**
     * Whether the property at the given row may be renamed.
     */
    public boolean isCustomProp(int row) {
        PropWrapper<?> pw = getPropWrapperAt(row);

        // A null wrapper (category or out-of-range row) counts as not custom.
        return ((pw != null) && pw.isMetaChangeable());
    }

    protected void setPropertyName(int row, String value) {
        PropWrapper pw = getPropWrapperAt(row);
        if (pw != null) {
            pw.changePropertyName(value);
        }
    }

    /**
     * Edits to the name column rename "custom" properties; the value passed is the new name of the property.
     * Edits to other columns set the value as usual.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
        if (col == 0) {
            // Null names and rows that are not custom are ignored silently.
            if (value != null && isCustomProp(row)) {
                setPropertyName(row, TypeUtilities.toString(value));
            }
        } else {
            super.setValueAt(value, row, col);
        }
    }

    /**
     * Override to indicate that custom properties should be styled differently.
     */
    public boolean isCellStyleOn() {
        return true;
    }
}
