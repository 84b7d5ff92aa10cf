/*
 * Shows and edits a named query's parameters in a sortable, single-selection Swing table. A
 * LinkedHashMap keyed by parameter identifier holds the parameters. An inner DefaultTableModel
 * mirrors that map as rows of type, name and data type; toRows builds those rows and leaves out
 * Database-type parameters, which live only in the map. Cell edits go through the model's
 * setValueAt, which updates the map before the cell, and a rename also pushes the whole list back
 * to the query. The model is wrapped in a SortableTableModel, so view row indexes are converted to
 * model indexes before rows are read or removed.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQuery.Parameter;
import com.garvozo.ignition.common.db.namedquery.NamedQuery.ParameterType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.JideComboBox;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The table for indicating and configuring parameters to a NamedQuery
 */
class ParameterTable extends SortableTable {
    /**
     * Column indexes into each model row: toRows fills the rows in this order, and the editors and
     * the renderer are attached to columns by these values.
     */
    public static final int TYPE_COL = 0;
    public static final int NAME_COL = 1;
    public static final int DATATYPE_COL = 2;

    private NamedQuery namedQuery;

    private ParameterTableModel model;
    private DefaultCellEditor paramTypeEditor;
    private DefaultCellEditor dataTypeEditor;

    /**
     * Insertion order here becomes row order in toRows. setParameters and addDatabaseParameter
     * replace the whole map instead of editing it in place.
     */
    private LinkedHashMap<String, NamedQuery.Parameter> params = new LinkedHashMap<>();

    /**
     * Create a new ParameterTable and sets it up for modifying the parameters.
     *
     * @param query {@link NamedQuery}
     */
    ParameterTable(NamedQuery query) {
        namedQuery = query;
        // Only these two types are offered in the type editor, because Database parameters never
        // appear as rows.
        Set<NamedQuery.ParameterType> parameterCategories = Collections.unmodifiableSet(EnumSet.of(
            NamedQuery.ParameterType.Parameter,
            NamedQuery.ParameterType.QueryString)
            );

        // The model has to exist before setParameters runs, because setParameters calls
        // model.setRows; the map is still empty here, so the model starts with no rows.
        model = new ParameterTableModel(params.values());
        setModel(new SortableTableModel(model));

        // The editors are still null at this point, so the editors that setRows attaches are null;
        // they are attached again a few lines below.
        setParameters(query.getParameters());

        getTableHeader().setReorderingAllowed(false);

        setRowHeight(getRowHeight() + 10); // make a little space between rows
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setDragEnabled(true);

        paramTypeEditor = new DefaultCellEditor(new JideComboBox(parameterCategories.toArray()));
        dataTypeEditor = new DefaultCellEditor(new JideComboBox(NamedQuery.PARAMETER_TYPES.toArray()));

        getColumnModel().getColumn(TYPE_COL).setCellEditor(paramTypeEditor);
        getColumnModel().getColumn(DATATYPE_COL).setCellEditor(dataTypeEditor);

        // This renderer marks QueryString types with a warning icon and tooltip.
        getColumnModel().getColumn(TYPE_COL).setCellRenderer(new ParamTableCellRenderer());

        setToolTipText(i18n("NamedQueryWorkspace.Authoring.Parameters.Tooltip"));
    }

    /**
     * Returns the list of parameters contained in the ParameterTable.
     *
     * @return List of {@link NamedQuery.Parameter parameters}
     */
    public List<NamedQuery.Parameter> getParameters() {
        // Returns a new list in map order, including any database entry, so changes to the
        // returned list do not reach the table.
        return Lists.newArrayList(params.values());
    }

    /**
     * Changes the parameters of the ParameterTable.
     *
     * @param parameters List of {@link NamedQuery.Parameter parameters}
     */
    public void setParameters(List<NamedQuery.Parameter> parameters) {
        // For duplicate identifiers the later parameter wins, but it keeps the first one's
        // position, because a LinkedHashMap put on an existing key does not change the order.
        LinkedHashMap<String, NamedQuery.Parameter> newMap = new LinkedHashMap<>();
        for (NamedQuery.Parameter param : parameters) {
            newMap.put(param.getIdentifier(), param);
        }
        // Any database entry added earlier is dropped unless the given list contains one.
        params = newMap;
        model.setRows(params.values());
    }

    /**
     * Adds a new {@link NamedQuery.Parameter} to the table. The name of this parameter must not already exist within
     * the parameter table.
     *
     * @param paramType {@link NamedQuery.ParameterType type}
     * @param paramName name of parameter
     * @param dataType {@link DataType datatype}
     */
    public void addParameter(ParameterType paramType, String paramName, DataType dataType) {
        // An invalid name, or one that matches an existing name ignoring case, is ignored without
        // an error and without a row.
        if (NamedQuery.isValidParamName(paramName) && this.isUniqueParamName(paramName)) {
            Parameter newParam = new Parameter(paramType, paramName, dataType);
            params.put(paramName, newParam);

            // Database parameters go into the map only, which keeps the rows consistent with
            // toRows.
            if (paramType != ParameterType.Database) {
                Object[] newRow = {paramType, paramName, dataType};
                model.addRow(newRow);
            }
        }
    }

    /**
     * Adds an empty row to the ParameterTable.
     */
    public void addEmptyRow() {
        // The first free numeric suffix is used: if newValue1 and newValue2 exist, the loop ends
        // at newValue3.
        int paramNum = 1;
        String paramName = "newValue";
        String uniqueParamName = paramName + paramNum;
        while (Arrays.asList(params.keySet().toArray()).contains(uniqueParamName)) {
            paramNum++;
            uniqueParamName = paramName + paramNum;
        }
        addParameter(ParameterType.Parameter, uniqueParamName, DataType.String);
    }

    /**
     * Removes the selected rows from the ParameterTable.
     */
    public void removeSelectedRows() {
        // Selected indexes are processed from highest to lowest, so removing one row does not
        // shift the indexes of rows still waiting to be removed.
        int[] rows = getSelectedRows();
        ArrayUtils.reverse(rows);
        for (int row : rows) {
            // The view row is converted to a model row through the sortable wrapper before the
            // name is read, because the model and the view can be in different orders.
            String paramName = (String) model.getValueAt(((SortableTableModel)getModel()).getActualRowAt(row), NAME_COL);
            params.remove(paramName);
            model.removeRow(((SortableTableModel)getModel()).getActualRowAt(row));
            // This counts visible rows, since a database entry sits in the map without a row. The
            // selection stays on the same index, or moves up when the last row was removed: with 3
            // rows, removing row 2 leaves tableSize 2, so row 1 is selected.
            int tableSize = params.containsKey("database") ? params.size() - 1 : params.size();
            if (tableSize > 0) {
                if (row == tableSize) {
                    setRowSelectionInterval(row - 1, row - 1);
                } else {
                    setRowSelectionInterval(row, row);
                }
            }
        }
    }

    /**
     * Checks if the name of a new parameter is unique to all other Parameter names within the ParameterTable.
     *
     * @param name A String containing the name of the parameter to be checked.
     * @return True if the name is unique, false if not.
     */
    protected boolean isUniqueParamName(String name) {
        // The comparison ignores case, so "Id" clashes with "id"; it is also checked against the
        // key of any database entry.
        for (String existingName : params.keySet()) {
            if (name.equalsIgnoreCase(existingName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The first pass counts non-Database parameters to size the array, and the second pass fills
     * it; the data type column takes getSqlType.
     */
    private Object[][] toRows(List<NamedQuery.Parameter> params) {
        int nonDbParamCount = 0;
        for (NamedQuery.Parameter param : params) {
            if (param.getType() != NamedQuery.ParameterType.Database) {
                nonDbParamCount++;
            }
        }

        Object[][] rows = new Object[nonDbParamCount][3];
        int rowCount = 0;

        for (NamedQuery.Parameter param : params) {
            if (param.getType() != NamedQuery.ParameterType.Database) {
                rows[rowCount][TYPE_COL] = param.getType();
                rows[rowCount][NAME_COL] = param.getIdentifier();
                rows[rowCount][DATATYPE_COL] = param.getSqlType();
                rowCount++;
            }
        }
        return rows;
    }


    /**
     * Rows are rebuilt from the map with setRows, and cell edits write through to the Parameter
     * objects in the map.
     */
    private class ParameterTableModel extends DefaultTableModel {
        Object[] colHeaders = {
            i18n("NamedQuery.Parameter.Type"),
            i18n("NamedQuery.Parameter.Name"),
            i18n("NamedQuery.Parameter.DataType")
        };

        ParameterTableModel(Collection<NamedQuery.Parameter> params) {
            setDataVector(toRows(Lists.newArrayList(params)), colHeaders);
        }

        /**
         * Replacing the data vector signals a structure change, after which the table can rebuild
         * its columns, so the type and data type editors are attached again.
         */
        void setRows(Collection<NamedQuery.Parameter> params) {
            Object[][] r = toRows(Lists.newArrayList(params));
            setDataVector(r, colHeaders);
            getColumnModel().getColumn(TYPE_COL).setCellEditor(paramTypeEditor);
            getColumnModel().getColumn(DATATYPE_COL).setCellEditor(dataTypeEditor);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // A QueryString parameter's data type is locked; setValueAt forces it to String when
            // the type changes.
            if (getValueAt(row, TYPE_COL) == ParameterType.QueryString && column == DATATYPE_COL) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void setValueAt(Object val, int row, int column) {
            // The old name is read from the cell before any write and is used as the map key.
            String name = (String) getValueAt(row, NAME_COL);
            if (column == TYPE_COL) {
                // A type change updates the existing Parameter in place. Switching to QueryString
                // calls setValueAt again for the data type column, which updates both the map and
                // the cell to String.
                params.get(name).setType((NamedQuery.ParameterType) val);
                if (val == ParameterType.QueryString) {
                    setValueAt(DataType.String, row, DATATYPE_COL);
                }
            } else if (column == NAME_COL) {
                // The key is removed first so the uniqueness check does not match the parameter's
                // own old name; for example "id" can be renamed to "ID".
                Parameter removed = params.get(name);
                params.remove(name); // remove key before it is updated

                if (!NamedQuery.isValidParamName((String) val) || !isUniqueParamName((String) val)) {
                    params.put(name, removed);     // rollback name change
                    // The cell is reset to the old name, and the method returns before
                    // super.setValueAt, so the rejected text is never stored in the cell.
                    super.setValueAt(name, row, column);
                    ErrorUtil.showError(i18n("NamedQueryWorkspace.Authoring.Error.BadName", (String)val));
                    return;
                } else {
                    // The renamed parameter is built fresh from the row's type and data type and
                    // is added to the end of the map order.
                    Parameter freshParam = new Parameter(
                        (ParameterType) getValueAt(row, TYPE_COL),
                        (String) val,
                        (DataType) getValueAt(row, DATATYPE_COL));
                    params.put((String) val, freshParam);
                }

                // keep the query's parameters in sync with the renamed parameter
                namedQuery.setParameters(getParameters());

            } else if (column == DATATYPE_COL) {
                // The data type is set on the existing parameter in place.
                params.get(name).setSqlType((DataType) val);
            }
            // The cell is written last, after the map, for every column.
            super.setValueAt(val, row, column);
        }
    }

    private class ParamTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {

            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Other cells have their icon and tooltip cleared, because the superclass returns a
            // single component that is reused for every cell.
            if (column == TYPE_COL && value == ParameterType.QueryString) {
                ((JLabel)c).setIcon(IgnitionLookAndFeel.StatusIcons.WarningIcon);
                ((JLabel)c).setToolTipText(i18n("NamedQueryWorkspace.Authoring.Parameters.Warning"));
            } else {
                ((JLabel)c).setIcon(null);
                ((JLabel)c).setToolTipText(null);
            }

            return c;
        }
    }

    /**
     * Rebuilds the map with a Database-type "database" entry first, followed by the existing
     * parameters in order. Removing the old key first stops putAll from putting back an existing
     * entry under that name. No row is added.
     */
    void addDatabaseParameter() {
        LinkedHashMap<String, NamedQuery.Parameter> newMap = new LinkedHashMap<>();
        newMap.put("database", new NamedQuery.Parameter(
                ParameterType.Database, "database", DataType.String));
        params.remove("database");
        newMap.putAll(params);
        params = newMap;
    }

    void removeDatabaseParameter() {
        NamedQuery.Parameter db = params.get("database");
        // The entry is removed only when its type is Database; a regular parameter with that name
        // stays.
        if (db != null && ParameterType.Database.equals(db.getType())) {
            params.remove("database");
        }
    }
}
