/*
 * Swing editor for a tag's parameter set, shown as a table of name, data type and value beside a
 * vertical toolbar with add and delete actions. The constructor builds a placeholder table model
 * over an empty set. initialize then swaps in a PropTableModel wrapped around the target's
 * BoundPropertySet through the Parameters helper. Cell edits pass through setValueAt into the
 * change helpers, which return a PropertyValue that is written into that set and raises the shared
 * changed flag. commit ends any open cell edit and writes the whole set back to the controller's
 * target only when something changed.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.parameters;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.config.ParameterUtilities;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.tags.editing.TagEditController;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

public class ParameterEditPanel extends CustomPropertyEditor<TagEditController> {

    /**
     * Column indexes shared by the table model's switches; getColumnCount returns 3, so only the
     * first three are laid out as table columns.
     */
    private static final int COL_NAME = 0;
    private static final int COL_DTYPE = 1;
    private static final int COL_VALUE = 2;
    private static final int COL_OVERRIDE = 3;

    private JTable table;
    private PropTableModel model;
    /**
     * Set by notifyPropModelChanged after any add, delete or accepted cell edit, cleared by
     * initialize, and read by commit to decide whether to write back.
     */
    private boolean changed = false;

    private VerticalToolbar toolbar;
    private TableCellEditor valueEditor;

    public ParameterEditPanel() {
        setLayout(new MigLayout("fill"));
        initComponents();
    }

    ;

    protected enum PropOverrideState {
        NotInherited, NotOverridden, Overridden
    }

    ;

    //region Component

    protected void initComponents() {
        JPanel panel = this;

        // Placeholder model with no backing set; Parameters.of turns the null into an empty set,
        // so the table is usable before initialize replaces this model.
        model = new PropTableModel(null);

        table = new JTable(model);
        table.setName("DataTypeParameters-Table");
        table.setPreferredScrollableViewportSize(new Dimension(300, 120));

        panel.add(new JScrollPane(table), "grow, push,aligny top");

        Action addAction = new BaseAction("ComplexTagEditor.ParametersTable.AddAction", VectorIcons.get("add")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.addProperty();
            }
        };

        Action deleteAction = new BaseAction("ComplexTagEditor.ParametersTable.DeleteAction", VectorIcons.get("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Rows are sorted and then visited from the highest index down, so removing a row
                // never shifts the index of a row still waiting to be deleted.
                int[] rows = table.getSelectedRows();
                if (rows != null) {
                    Arrays.sort(rows);
                    for (int i = rows.length - 1; i >= 0; i--) {
                        // Rows that canDelete rejects, inherited and not overridden, are skipped
                        // rather than stopping the loop.
                        if (model.canDelete(rows[i])) {
                            model.deleteProperty(rows[i]);
                        }
                    }
                }
            }
        };
        deleteAction.setEnabled(false);

        toolbar = VerticalToolbar.fromActions(addAction, deleteAction);

        JComboBox dtypeEditor = new JComboBox<>();
        dtypeEditor.setBorder(null);
        // The data type column offers only these three type classes, whatever type class a stored
        // value reports.
        dtypeEditor.setModel(new DefaultComboBoxModel<>(new DataTypeClass[]{
                DataTypeClass.Integer, DataTypeClass.Float, DataTypeClass.String
        }));
        dtypeEditor.setRenderer(
                new LocalizedEnumListCellRenderer("enums.DataTypeClass.Descriptive"));

        table.setDefaultEditor(DataTypeClass.class, new DefaultCellEditor(dtypeEditor));
        table.setDefaultRenderer(DataTypeClass.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The cell text is the localized bundle entry keyed by the enum constant's name,
                // not the enum's own toString.
                lbl.setText(BundleUtil.i18n("enums.DataTypeClass.Descriptive." + ((DataTypeClass) value).name()));
                return lbl;
            }
        });


        JTextField paramValueEditor = new JTextField();
        paramValueEditor.setName("ParamValueEditor-TextField");
        paramValueEditor.setBorder(null);

        // Stored as a field because initialize installs it on the value column of each new model,
        // after setModel has rebuilt the columns.
        valueEditor = new DefaultCellEditor(paramValueEditor);

        table.getSelectionModel().addListSelectionListener(
                e -> deleteAction.setEnabled(model.canDelete(table.getSelectedRow())));

        panel.add(toolbar, "growy,wrap");
    }

    //endregion

    //region PropertyEditor
    @Override
    public void initialize(TagEditController controller, Property p) {
        BoundPropertySet props = (BoundPropertySet) controller.getTarget().getOrDefault(p);
        // A fresh model per initialize, so names, sort order and the lowercase name set are
        // rebuilt from the target's current set.
        model = new PropTableModel(props);
        table.setModel(model);
        // Column index 2 is COL_VALUE; the column model is recreated by setModel, so the text
        // field editor has to be attached again here.
        table.getColumnModel().getColumn(2).setCellEditor(valueEditor);

        // A new editing session starts unchanged, so commit writes nothing unless the user edits
        // something after this point.
        changed = false;

        // the add action is only shown when editing a UDT definition
        toolbar.getComponent(0).setVisible(
                controller.getTarget().getOrDefault(WellKnownTagProps.TagType) == TagObjectType.UdtType);
    }

    @Override
    public String getDisplayValue(TagEditController controller, Property p) {
        // A missing set counts as zero configured parameters; the count goes into the localized
        // summary text.
        int count = 0;
        BoundPropertySet props = (BoundPropertySet) controller.getTarget().getOrDefault(p);
        count = (props == null ? 0 : props.getCount());
        return BundleUtil.i18n("tags.CustomEditor.Parameters.configured", count);
    }

    @Override
    public boolean commit(TagEditController controller, Property p) throws Exception {
        // Ends any cell edit still open so its text goes through setValueAt, and can set changed,
        // before the flag is checked.
        stopEdit();
        if (changed) {
            // The whole edited set is written as the property's new value, not the individual
            // changes.
            controller.getTarget().set(new PropertyValue(p, model.getPropertySet()));
        }
        return changed;
    }
    //endregion

    //region Editing
    protected void stopEdit() {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
    }

    protected void notifyPropModelChanged() {
        changed = true;
    }
    //endregion

    //region PropTableModel
    protected class PropTableModel extends AbstractTableModel implements NameUtil.NameValidator {

        List<Parameter> properties;
        Parameters model;
        Set<String> nameSet = new HashSet<>();

        public PropTableModel(BoundPropertySet model) {
            this.model = Parameters.of(model);
            this.properties = this.model.getParameters();
            // Rows start in case-sensitive alphabetical order by name; getParameters returns a new
            // list, so this sort does not reorder the set itself.
            Collections.sort(properties, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            for (Property p : properties) {
                nameSet.add(p.getName().toLowerCase());
            }
        }

        /**
         * Lets NameUtil use this model as its name validator, so generated names are checked
         * against the same case-insensitive set.
         */
        @Override
        public boolean nameExists(String value) {
            return containsProperty(value);
        }

        public boolean containsProperty(String name) {
            if (name == null) {
                return false;
            }
            return nameSet.contains(name.toLowerCase());
        }

        public BoundPropertySet getPropertySet() {
            return model.getPropertySet();
        }

        @Override
        public int getRowCount() {
            return properties.size();
        }

        protected Property getPropertyAt(int row) {
            return properties.get(row);
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case COL_NAME:
                    return "Name";
                case COL_DTYPE:
                    return "Data Type";
                case COL_VALUE:
                    return "Value";
                case COL_OVERRIDE:
                    return "Overridden";
                default:
                    return "";
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case COL_NAME:
                    return String.class;
                case COL_DTYPE:
                    return DataTypeClass.class;
                case COL_VALUE:
                    return String.class;
                case COL_OVERRIDE:
                    return PropOverrideState.class;
                default:
                    return String.class;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            final Parameter p = properties.get(rowIndex);
            final ParameterValue pv = model.get(p);
            switch (columnIndex) {
                case COL_NAME:
                    return p.getName();
                case COL_DTYPE:
                    // A parameter with no value reports the DataTypeClass of DataType.Int4 here;
                    // every other branch reports the value's DataTypeClass.
                    return (pv == null ? DataType.Int4.getTypeClass() : pv.getDatatype());
                case COL_VALUE:
                    // A bound value is shown as its binding, not as a formatted value.
                    if (model.isBound(p)) {
                        return model.getBoundValue(p).getBinding();
                    } else {
                        return getPropertyLocalized(pv);
                    }
                case COL_OVERRIDE:
                    // Inherited parameters are Overridden when the local set extends them and
                    // NotOverridden otherwise; local ones are NotInherited.
                    if (model.getPropertySet().isInherited(p)) {
                        return model.getPropertySet().isExtended(p) ?
                                PropOverrideState.Overridden : PropOverrideState.NotOverridden;
                    } else {
                        return PropOverrideState.NotInherited;
                    }
            }
            return null;
        }

        private String getPropertyLocalized(ParameterValue pv) {

            // A missing value renders as an empty cell.
            if (pv == null || pv.getValue() == null) {
                return null;
            }

            if (pv.getDatatype().isNumeric()) {

                try {

                    // Integers use the default locale's number format, so 12345 may show as
                    // "12,345". Floats always keep at least one decimal and at most eight: 3
                    // becomes "3.0", 0.5 becomes "0.5", and 1.123456789 rounds to "1.12345679".
                    final NumberFormat format = (pv.getDatatype() == DataTypeClass.Integer) ?
                            NumberFormat.getInstance() : new DecimalFormat("#0.0#######");
                    return format.format(pv.getValue());

                } catch (IllegalArgumentException ex) {
                    LoggerEx.newBuilder().build(getClass()).warnf("Error formatting value: %s", pv.getValue());
                    // Fall through
                }
            }

            return TypeUtilities.toStringLocalized(pv.getValue());
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // The override column is never editable. The name column is editable only for
            // parameters that are not inherited, and type and value stay editable on inherited
            // rows. For an inherited row, column 0 gives false and column 2 gives true.
            return columnIndex != COL_OVERRIDE && (columnIndex > COL_NAME || !model.getPropertySet().isInherited(getPropertyAt(rowIndex)));
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (rowIndex < 0 || rowIndex >= properties.size()) {
                return;
            }
            // Writing back the value already shown, such as an unchanged cell left by stopEdit, is
            // ignored, so it neither marks the editor changed nor redraws the table.
            if (TypeUtilities.equals(aValue, getValueAt(rowIndex, columnIndex))) {
                return;
            }
            PropertyValue propVal = null;
            final Parameter prop = properties.get(rowIndex);
            switch (columnIndex) {
                case COL_NAME:
                    propVal = changePropertyName(prop, aValue);
                    break;
                case COL_DTYPE:
                    propVal = changeDataType(prop, aValue);
                    break;
                case COL_VALUE:
                    // The value is coerced to the type currently shown in the type column for this
                    // row.
                    propVal = changePropertyValue(prop, (DataTypeClass) getValueAt(rowIndex, COL_DTYPE), aValue);
                    break;
            }
            if (propVal != null) {
                // The row's Parameter is replaced because a rename returns a different Parameter
                // object. The whole table is then redrawn, since any cell of the row may have
                // changed.
                properties.set(rowIndex, (Parameter) propVal.getProperty());
                model.set(propVal);
                fireTableDataChanged();
                notifyPropModelChanged();
            }
        }

        @Nullable
        private PropertyValue changePropertyName(Parameter originalProp, Object value) {
            String newName = TypeUtilities.toString(value);
            // The name comparison here is case-sensitive, but nameExists is not. Renaming "Speed"
            // to "speed" passes this check and is then rejected below, because "speed" is already
            // in the lowercase name set.
            if (originalProp.getName().equals(newName)) {
                return null;
            }
            if (nameExists(newName)) {
                ErrorUtil.showError(BundleUtil.get().getStringLenient("errors.ResourceNameInUse", newName));
                return null;
            }

            Parameter newProp = Parameter.get(newName);
            ParameterValue oldValue = model.get(originalProp);
            // The old entry is removed and its value moved to the new name; the caller stores it
            // with model.set and keeps the row in the same position.
            model.remove(originalProp);
            nameSet.remove(originalProp.getName().toLowerCase());
            nameSet.add(newProp.getName().toLowerCase());
            return new PropertyValue(newProp, oldValue);
        }

        @Nullable
        private PropertyValue changePropertyValue(Parameter param, DataTypeClass type, Object value) {
            Object coerced;
            try {
                // A parameter reference is stored as a binding instead of being coerced, so
                // references stay valid whatever the selected data type.
                coerced = (PropertyUtils.isReference(value) ?
                        PropertyUtils.bindParameterReference(value) : TypeUtilities.coerce(value, type.getJavaType()));
            } catch (ClassCastException cce) {
                // A failed conversion shows a warning and returns null, so setValueAt leaves the
                // set and the changed flag as they were.
                ErrorUtil.showWarning(String.format("Unable to convert the value '%s' to the expected type.", value),
                        "Error converting value");
                return null;
            }
            return new PropertyValue(param, new ParameterValue(type, coerced));
        }

        private PropertyValue changeDataType(Parameter param, Object value) {
            DataTypeClass dtype;
            try {
                dtype = (DataTypeClass) TypeUtilities.coerceGeneric(value, DataTypeClass.class);
            } catch (ClassCastException cce) {
                ErrorUtil.showWarning(String.format("Unable to convert the value '%s' to a valid data type.", value),
                        "Error converting value");
                return null;
            }
            // getOrCreate stores a new value in the set when none exists, so changing the type of
            // an empty parameter leaves an entry behind even before the caller's set call.
            ParameterValue pv = model.getOrCreate(param);
            pv.setDatatype(dtype);
            // Bound values keep their binding; only a plain value is converted to the new type.
            if (!pv.isBound()) {
                try {
                    Object newVal = TypeUtilities.coerceNullSafe(pv.getValue(), dtype.getJavaType());
                    pv.setValue(newVal);
                } catch (ClassCastException cce) {
                    // A value that cannot be converted, such as text going to Integer, is replaced
                    // with the type's initial value instead of rejecting the type change.
                    pv.setValue(TypeUtilities.getInitValueForClass(dtype.getJavaType()));
                }
            }

            return new PropertyValue(param, pv);
        }

        public void addProperty() {
            // The default name comes from the bundle and is made unique by NameUtil with this
            // model as validator, so it never collides, ignoring case, with an existing row.
            Parameter parameter = Parameter.get(NameUtil.nextName(BundleUtil.get().
                            getStringLenient("sqltags.Parameter.DefaultName"),
                    this));

            PropertyValue propValue = new PropertyValue(parameter, null);

            // The index is taken before the append so it names the new last row. New rows go at
            // the end and are not re-sorted until the next initialize.
            int row = properties.size();
            model.set(propValue);
            nameSet.add(propValue.getProperty().getName().toLowerCase());
            properties.add(parameter);

            fireTableRowsInserted(row, row);

            notifyPropModelChanged();
        }

        public void deleteProperty(int index) {
            if (index < 0 || index >= properties.size()) {
                return;
            }
            Parameter p = properties.get(index);
            // Read before removal, because it decides whether the row disappears or only
            // refreshes.
            boolean inherited = model.getPropertySet().isInherited(p);
            model.remove(p);
            // An inherited parameter keeps its row and name, and the row is redrawn after its
            // local entry is removed. Only a local parameter is dropped from properties and
            // nameSet.
            if (inherited) {
                fireTableRowsUpdated(index, index);
            } else {
                nameSet.remove(p.getName().toLowerCase());
                properties.remove(index);
                fireTableRowsDeleted(index, index);
            }
            notifyPropModelChanged();
        }

        public boolean canDelete(int index) {
            if (index < 0 || index >= properties.size()) {
                return false;
            }
            Property p = properties.get(index);
            // Local parameters can always be deleted, and inherited ones only when the local set
            // extends them; out-of-range indexes, including -1, are refused.
            return !model.getPropertySet().isInherited(p) || model.getPropertySet().isExtended(p);
        }
    }
    //endregion

    //region Parameters model
    private static class Parameters {
        /**
         * The bound set being edited; commit hands this same object to the controller.
         */
        BoundPropertySet propSet;

        public static Parameters of(BoundPropertySet propSet) {
            Parameters result = new Parameters();
            // A missing set becomes an empty BasicBoundPropertySet before the upgrade step, so the
            // rest of the class never sees a null set.
            result.propSet = (propSet == null ? new BasicBoundPropertySet() : propSet);
            result.propSet = ParameterUtilities.ensureUpgraded(result.propSet);
            return result;
        }

        public BoundPropertySet getPropertySet() {
            return propSet;
        }

        public List<Parameter> getParameters() {
            // Only entries that are Parameter instances become rows; other properties in the set
            // are left out of the table.
            return propSet.getProperties()
                    .stream()
                    .filter(p -> p instanceof Parameter)
                    .map(p -> (Parameter) p)
                    .collect(Collectors.toList());
        }

        public boolean isBound(Parameter p) {
            ParameterValue pv = (ParameterValue) propSet.get(p);
            return pv != null && pv.isBound();
        }

        public BoundValue getBoundValue(Parameter p) {
            ParameterValue pv = (ParameterValue) propSet.get(p);
            // Returns the stored value cast to BoundValue when the ParameterValue reports a
            // binding, and null otherwise.
            return pv.isBound() ? (BoundValue) pv.getValue() : null;
        }

        public ParameterValue get(Parameter p) {
            Object value = propSet.get(p);
            // A stored value that is not a ParameterValue is read as a new empty ParameterValue,
            // which is not stored back into the set.
            if (value != null && !(value instanceof ParameterValue)) {
                value = new ParameterValue();
            }
            return (ParameterValue) value;
        }

        // returns the ParameterValue, creating and storing a default one on the bound property set if none is set.
        public ParameterValue getOrCreate(Parameter p) {
            ParameterValue ret = get(p);
            if (ret == null) {
                ret = new ParameterValue();
                propSet.set(p, ret);
            }
            return ret;
        }

        public void remove(Parameter p) {
            propSet.remove(p);
        }

        public void set(PropertyValue pv) {
            // Every write goes through ensureParameterValue, so the set holds ParameterValue
            // objects for the properties written here.
            propSet.set(pv.getProperty(), ensureParameterValue(pv.getValue()));
        }

        private ParameterValue ensureParameterValue(Object value) {
            if (value == null) {
                return new ParameterValue();
            }
            if (value instanceof ParameterValue) {
                return (ParameterValue) value;
            }
            // A raw value is wrapped with the type class derived from its Java class, and null
            // becomes an empty ParameterValue.
            return new ParameterValue(DataType.getTypeForClass(value.getClass()).getTypeClass(), value);
        }
    }
    //endregion
}
