package com.garvozo.ignition.designer.gui.util;

import com.garvozo.ignition.designer.gui.TableUtilities;

import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * This is a utility that ensures that no JTable has an active cell editor in it, looking through all child components
 * of the supplied {@link JComponent} for ones of type {@link JTable}.
 */
public class StopCellEditTableSupport {

    private final JComponent component;
    private Set<JTable> tables;

    public StopCellEditTableSupport(JComponent component) {
        this.component = component;
    }

    /**
     * The table set is collected on first use and then cached, so tables added to the component
     * later are never included.
     */
    private Set<JTable> getTableList() {
        if (tables == null) {
            tables = TableUtilities
                .getAllComponents(component)
                .stream()
                .filter(JTable.class::isInstance)
                .map(JTable.class::cast).collect(Collectors.toUnmodifiableSet());
        }
        return tables;
    }

    public void stopCellEditing() {
        getTableList().forEach(it -> {
            // stopCellEditing commits the edited value; a table that is not editing or has no
            // editor is skipped.
            if (it.isEditing() && it.getCellEditor() != null) {
                it.getCellEditor().stopCellEditing();
            }
        });
    }

}
