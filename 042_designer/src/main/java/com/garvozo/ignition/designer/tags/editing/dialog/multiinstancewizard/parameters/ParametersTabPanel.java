/*
 * Panel that hosts the parameter table. It builds a ParameterTableModel, installs renderers and
 * one editor per column, and rebroadcasts every model change as a CONFIG_PROPERTY change carrying
 * the live row list. setInstanceNames swaps in a new name list and reinstalls all editors, so the
 * Value column's editor receives the new names.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.parameters;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.tags.browsing.ParameterModel;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.Parameter;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ParameterEntry;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class ParametersTabPanel extends JPanel {

    final JideTable parameterTable;
    protected final ParameterTableModel parameterTableModel;
    public static final String CONFIG_PROPERTY = "parameterConfig";
    private List<String> instanceNames = new ArrayList<>();


    public ParametersTabPanel(ParameterModel parameterModel) {
        setLayout(new MigLayout("fillx, insets 5, wrap"));

        parameterTableModel = new ParameterTableModel(parameterModel);
        parameterTable = new JideTable();
        parameterTable.setDefaultRenderer(Object.class, new ParametersTableCellRenderer());
        parameterTable.setRowHeight(24);
        // Column reordering is disabled so that view column indexes keep matching the enum
        // ordinals used in setEditors.
        parameterTable.getTableHeader().setReorderingAllowed(false);
        parameterTable.setRowSelectionAllowed(false);
        // The model must be set before setEditors, because the table's columns are created from
        // the model's column count.
        parameterTable.setModel(parameterTableModel);

        setEditors();

        parameterTable.getModel().addTableModelListener(e -> {
            // Because the old value is null, PropertyChangeSupport fires on every event, even
            // though the new value is the same list object each time.
            firePropertyChange(CONFIG_PROPERTY, null, getParameters());
        });

        JScrollPane paramTableScrollPane = new JScrollPane(parameterTable);
        paramTableScrollPane.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));

        add(paramTableScrollPane, "grow");

        TableUtils.autoResizeAllColumns(parameterTable);
    }

    private void setEditors() {
        // Set up the table columns based on the ParameterTableColumns enum
        for (ParameterTableColumns column : ParameterTableColumns.values()) {
            // Looks up the view column by ordinal. This is correct because columns cannot be
            // reordered.
            int colIndex = column.ordinal();
            var tableColumn = parameterTable.getColumnModel().getColumn(colIndex);

            switch (column) {
                case Parameter:
                    tableColumn.setCellEditor(new CheckBoxCellEditor());
                    tableColumn.setCellRenderer(new CheckBoxCellRenderer());
                    break;
                case PatternType:
                    tableColumn.setCellEditor(new PatternTypeCellEditor());
                    break;
                case Placement:
                    tableColumn.setCellEditor(new DefaultCellEditor(new JComboBox<>(Parameter.StringParameter.Placement.values())));
                    break;
                case Value:
                    // The Value editor is given the current instance names, which is why
                    // setInstanceNames reruns this method.
                    var manualEntryCellEditor = new ManualEntryDialog.ManualEntryCellEditor(this);
                    manualEntryCellEditor.updateManualEntries(instanceNames);
                    tableColumn.setCellEditor(manualEntryCellEditor);
                    tableColumn.setCellRenderer(new ManualEntryDialog.ManualEntryCellRenderer());
                    break;
                default:
                    // Type, StepCount and StartFrom all get a ParameterEditor bound to this panel.
                    tableColumn.setCellEditor(new ParameterEditor(this));
                    break;
            }
        }
    }

    public List<ParameterEntry> getParameters() {
        // Returns the model's own list rather than a copy, so a caller's changes reach the table
        // without firing any event.
        return parameterTableModel.data;
    }

    public List<ParameterEntry> getEntries() {
        // Returns the same list as getParameters.
        return parameterTableModel.data;
    }

    public List<String> getInstanceNames() {
        return instanceNames;
    }

    public void setInstanceNames(List<String> instanceNames) {
        // Replaces the list and rebuilds every column's editor, not only the Value column's.
        this.instanceNames = instanceNames;
        setEditors();
    }
}
