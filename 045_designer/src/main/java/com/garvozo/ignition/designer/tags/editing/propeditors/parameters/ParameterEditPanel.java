/*
 * Provides a Swing editor for a tag's parameter set: a three-column table of name, data type class
 * and value, with a vertical toolbar to add and delete rows. initialize reads the property set
 * from the controller's target, wraps it in PropTableModel, which uses the Parameters helper, and
 * installs the cell editors and renderers for each column. Each accepted cell edit goes through
 * PropTableModel.setValueAt, becomes a PropertyValue written into the property set, and calls
 * notifyPropModelChanged, which sets the changed flag. commit writes the whole set back to the
 * target only when that flag is set. When the set extends a parent, rows list inherited and local
 * parameters together, and the override checkbox in the name column sets an inherited row's values
 * again or removes them.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.parameters;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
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
import com.garvozo.ignition.designer.tags.editing.OverrideControl;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.editing.TagEditParent;
import com.garvozo.ignition.designer.tags.editing.event.ItemCountChangedEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Works against a TagEditController; editParent is optional, and without it edits still set
 * changed but call neither onModify nor fire ItemCountChangedEvent.
 */
public class ParameterEditPanel extends CustomPropertyEditor<TagEditController> {

    /**
     * Column indices used by the table model; initialize addresses columns 0 and 2 directly, so
     * those literals must stay in step with these constants.
     */
    private static final int COL_NAME = 0;
    private static final int COL_DTYPE = 1;
    private static final int COL_VALUE = 2;

    TagEditParent editParent;

    protected JTable table;
    private PropTableModel model;
    /**
     * Set by notifyPropModelChanged and cleared only in initialize; commit returns it and writes
     * the set only when it is true.
     */
    private boolean changed = false;
    private VerticalToolbar toolbar;

    /**
     * Built once but attached to the value column on every initialize, because JTable.setModel
     * rebuilds the column model by default and drops per-column editors.
     */
    private TableCellEditor valueEditor;

    public ParameterEditPanel() {
        setLayout(new MigLayout("gap 0 0, fill, ins 0"));
        initComponents();
    }

    protected void initComponents() {
        JPanel panel = this;

        // Initially populate with empty model, will get set at time of intialize.
        model = new PropTableModel(null);

        // The table starts on the placeholder model, whose null set is replaced by Parameters.of
        // with a new BasicBoundPropertySet, so the model is usable before initialize.
        table = new JTable(model);
        table.setName("DataTypeParameters-Table");
        table.setPreferredScrollableViewportSize(new Dimension(300, 120));
        panel.add(new JScrollPane(table), "grow, push,aligny top");

        // Appends a row with a generated unique name; see addProperty.
        Action addAction = new BaseAction("ComplexTagEditor.ParametersTable.AddAction", VectorIcons.get("add")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.addProperty();
            }
        };

        // stopEdit runs first so a pending cell edit is applied before rows move. Sorted indices
        // are deleted from highest to lowest so each removal leaves the lower indices valid; for
        // selected rows {1, 3}, row 3 goes first, then row 1. canDelete skips inherited rows that
        // have no local override.
        Action deleteAction = new BaseAction("ComplexTagEditor.ParametersTable.DeleteAction", VectorIcons.get("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopEdit();
                int[] rows = table.getSelectedRows();
                if (rows != null) {
                    Arrays.sort(rows);
                    for (int i = rows.length - 1; i >= 0; i--) {
                        if (model.canDelete(rows[i])) {
                            model.deleteProperty(rows[i]);
                        }
                    }
                }
            }
        };
        // Stays disabled until the selection listener below finds a deletable row.
        deleteAction.setEnabled(false);

        // Component 0 of this toolbar is the add button, which initialize shows only for UdtType
        // targets.
        toolbar = VerticalToolbar.fromActions(addAction, deleteAction);

        // Only Integer, Float and String are offered; the editor is registered for DataTypeClass,
        // which getColumnClass reports for column 1.
        JComboBox dtypeEditor = new JComboBox<>();
        dtypeEditor.setBorder(null);
        dtypeEditor.setModel(new DefaultComboBoxModel<DataTypeClass>(new DataTypeClass[]{
            DataTypeClass.Integer, DataTypeClass.Float, DataTypeClass.String
        }));
        dtypeEditor.setRenderer(new LocalizedEnumListCellRenderer("enums.DataTypeClass.Descriptive"));
        table.setDefaultEditor(DataTypeClass.class, new DefaultCellEditor(dtypeEditor));

        // Shows the localized descriptive name from the enum constant's name; getValueAt supplies
        // a type class for each row, using Int4's class when no value is stored.
        table.setDefaultRenderer(DataTypeClass.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                lbl.setText(BundleUtil.i18n("enums.DataTypeClass.Descriptive." + ((DataTypeClass) value).name()));
                return lbl;
            }
        });

        // Text typed here reaches changePropertyValue, which coerces it to the row's current data
        // type.
        JTextField paramValueEditor = new JTextField();
        paramValueEditor.setName("ParamValueEditor-TextField");
        paramValueEditor.setBorder(null);
        valueEditor = new DefaultCellEditor(paramValueEditor);


        // getSelectedRow gives the first selected row or -1, and canDelete(-1) is false, so an
        // empty selection disables delete.
        table.getSelectionModel().addListSelectionListener((e) -> deleteAction.setEnabled(model.canDelete(table.getSelectedRow())));
        panel.add(toolbar, "growy,wrap");
    }


    @Override
    public void initialize(TagEditController controller, Property prop) {
        // If the target holds no set for this property, the cast yields null and Parameters.of
        // supplies an empty set.
        BoundPropertySet props = (BoundPropertySet)controller.getTarget().getOrDefault(prop);
        model = new PropTableModel(props);
        // setModel recreates the columns, so the name editor, name renderer and value editor must
        // be installed again after it.
        table.setModel(model);
        // Editor and renderer are separate instances, so the editing component and the painted
        // cells never share a panel, currentRow or paused flag.
        table.getColumnModel().getColumn(0).setCellEditor(new NameEditorRenderer());
        table.getColumnModel().getColumn(0).setCellRenderer(new NameEditorRenderer());
        table.getColumnModel().getColumn(2).setCellEditor(valueEditor);
        // A freshly loaded model counts as unmodified until the next edit.
        changed = false;
        // The add button is visible only when the target's TagType is TagObjectType.UdtType.
        toolbar.getComponent(0).setVisible(controller.getTarget().getOrDefault(WellKnownTagProps.TagType) == TagObjectType.UdtType);
    }

    /**
     * Returns the helper's set, which is the result of ParameterUtilities.ensureUpgraded and may
     * be a different object from the one read from the target.
     */
    protected BoundPropertySet getPropertySet() {
        return model.getPropertySet();
    }

    public void setEditParent(TagEditParent editParent) {
        this.editParent = editParent;
    }

    @Override
    public String getDisplayValue(TagEditController controller, Property property) {
        // Counts straight from the target's set without building a model, reporting 0 when the
        // property has no set.
        int count = 0;
        BoundPropertySet props = (BoundPropertySet) controller.getTarget().getOrDefault(property);
        count = props == null ? 0 : props.getCount();

        return BundleUtil.i18n("tags.CustomEditor.Parameters.configured", count);
    }


    @Override
    @Deprecated
    public boolean commit(TagEditController controller, Property property) throws Exception {
        // Stopping the edit first lets a value still in a cell editor pass through setValueAt and
        // set changed before the flag is checked.
        stopEdit();
        if (changed) {
            // The whole set is written back as one PropertyValue, not per parameter.
            controller.getTarget().set(new PropertyValue(property, model.getPropertySet()));
        }
        return changed;
    }

    /**
     * For JTable's editors, stopCellEditing hands the editor value to the table, which calls
     * setValueAt; it does nothing when no cell is being edited.
     */
    protected void stopEdit() {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
    }

    /**
     * addedOrDeleted is true only from addProperty and deleteProperty, so ItemCountChangedEvent is
     * fired for row count changes but not for cell edits.
     */
    protected void notifyPropModelChanged(boolean addedOrDeleted) {
        changed = true;
        if (editParent != null) {
            onModify();
            if (addedOrDeleted) {
                editParent.fireEvent(ItemCountChangedEvent.INSTANCE);
            }
        }
    }

    /**
     * Hook for subclasses, called only when an editParent is set.
     */
    protected void onModify(){
        // do nothing
    }

    // --------------------------------------------
    // PROPERTY TABLE MODEL
    // --------------------------------------------

    protected class PropTableModel extends AbstractTableModel implements NameUtil.NameValidator {

        /**
         * properties holds the rows in display order, and row indices index into it. nameSet holds
         * lower-cased names, so duplicate checks ignore case; with "Speed" present, "speed" counts
         * as taken.
         */
        List<Parameter> properties;
        Parameters model;
        Set<String> nameSet = new HashSet<>();

        public PropTableModel(BoundPropertySet model) {
            // Parameters.of replaces a null set with an empty one and applies ensureUpgraded
            // before the rows are read.
            this.model = Parameters.of(model);
            properties = this.model.getParameters();

            // Seeds the name set from every listed row, inherited ones included.
            for (Property p : properties) {
                nameSet.add(p.getName().toLowerCase());
            }
        }

        /**
         * Serves NameUtil.nextName, which gets this model as its validator, and
         * changePropertyName.
         */
        @Override
        public boolean nameExists(String name) {
            return containsProperty(name);
        }

        public boolean containsProperty(String name) {
            // A null name is never taken.
            if (name == null) {
                return false;
            }
            return nameSet.contains(name.toLowerCase());
        }

        public BoundPropertySet getPropertySet() {
            return model.getPropertySet();
        }

        ////////////
        // TABLE MODEL METHODS

        @Override
        public int getRowCount() {
            return properties.size();
        }

        protected Property getPropertyAt(int row) {
            return properties.get(row);
        }

        @Override
        public int getColumnCount() {
            // Always three columns, matching COL_NAME, COL_DTYPE and COL_VALUE.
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
                default:
                    return "";
            }
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Reporting DataTypeClass for column 1 routes it to the combo editor and custom
            // renderer; the value column is String, so edits arrive as text.
            switch (column) {
                case COL_NAME:
                    return String.class;
                case COL_DTYPE:
                    return DataTypeClass.class;
                case COL_VALUE:
                    return String.class;
                default:
                    return String.class;
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            Parameter p = properties.get(row);
            ParameterValue pv = model.get(p);
            switch (column) {
                case COL_NAME:
                    return p.getName();
                case COL_DTYPE:
                    // A row with no stored value shows the type class of Int4 as its type.
                    return pv == null ? DataType.Int4.getTypeClass() : pv.getDatatype();
                case COL_VALUE:
                    // A bound row shows its binding instead of a formatted value.
                    if (model.isBound(p)) {
                        return model.getBoundValue(p).getBinding();
                    } else {
                        return getPropertyLocalized(pv);
                    }
                default:
                    return null;
            }
        }

        /**
         * NotInherited marks a row that does not come from the parent; an inherited row is
         * Overridden when the set also extends it locally, otherwise NotOverridden.
         */
        public PropOverrideState getPropOverrideStateAt(int row) {
            Parameter p = properties.get(row);
            if (model.getPropertySet().isInherited(p)) {
                return model.getPropertySet().isExtended(p) ? PropOverrideState.Overridden : PropOverrideState.NotOverridden;
            } else {
                return PropOverrideState.NotInherited;
            }
        }

        /**
         * Integers use the default locale's NumberFormat, which may group digits, so 12345 becomes
         * "12,345" in English locales. Other numeric types use "#0.0#######", so 3 becomes "3.0"
         * and 1.23456789012 becomes "1.23456789". If formatting throws, a warning is logged and
         * the generic localized string is used.
         */
        private String getPropertyLocalized(ParameterValue pv) {
            if (pv == null || pv.getValue() == null) {
                return null;
            }
            if (pv.getDatatype().isNumeric()) {
                try {
                    NumberFormat format = (pv.getDatatype() == DataTypeClass.Integer ? NumberFormat.getInstance() : new DecimalFormat("#0.0#######"));
                    return format.format(pv.getValue());
                } catch (IllegalArgumentException ignored) {
                    LoggerEx.newBuilder().build(getClass()).warnf("Error formatting value: %s", pv.getValue());
                }
            }
            return TypeUtilities.toStringLocalized(pv.getValue());
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Every cell reports editable; for inherited rows the name editor's text field is made
            // read-only instead.
            return true;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            setValueAt(value, row, column, false);
        }

        /**
         * force skips the no-change check; toggleOverride needs it to set a row's current values
         * again. Out-of-range rows are ignored.
         */
        protected void setValueAt(Object value, int row, int column, boolean force) {
            if (row < 0 || row >= properties.size()) {
                return; // row out of range, ignore
            }
            // The comparison is against the displayed value, the formatted text or binding, so
            // entering the same text again changes nothing.
            if (TypeUtilities.equals(value, getValueAt(row, column)) && !force) {
                return; // ignore setting no change
            }

            PropertyValue propVal = null;
            Parameter prop = properties.get(row);
            switch (column) {
                case COL_NAME:
                    propVal = changePropertyName(prop, value);
                    break;
                case COL_DTYPE:
                    propVal = changeDataType(prop, value);
                    break;
                case COL_VALUE:
                    // The value is coerced to the row's current type from column 1.
                    propVal = changePropertyValue(prop, (DataTypeClass) getValueAt(row, COL_DTYPE), value);
                    break;
            }
            // A null result means the edit was refused or changed nothing. Otherwise the row's
            // Parameter is replaced (a rename creates a new one), the set is updated, the whole
            // table is redrawn, and changed is set without a count event.
            if (propVal != null) {
                properties.set(row, (Parameter) propVal.getProperty());
                model.set(propVal);
                fireTableDataChanged();
                notifyPropModelChanged(false);
            }
        }

        ///////////////////////
        // INTERNAL SET VALUE MODIFIER METHODS


        @Nullable
        private PropertyValue changePropertyName(Parameter originalProp, Object value) {
            String newName = TypeUtilities.toString(value);

            // This check is case-sensitive while nameExists ignores case, so a rename that changes
            // only case, such as Speed to speed, reaches the next check and is refused.
            if (originalProp.getName().equals(newName)) {
                return null;
            } else if (nameExists(newName)) {
                ErrorUtil.showError(BundleUtil.get().getStringLenient("errors.ResourceNameInUse", newName));
                return null;
            } else {
                // The old value moves to the new name: the old key is removed here, and setValueAt
                // stores the returned PropertyValue under the new one.
                Parameter newProp = Parameter.get(newName);
                ParameterValue oldValue = model.get(originalProp);
                model.remove(originalProp);

                nameSet.remove(originalProp.getName().toLowerCase());
                nameSet.add(newProp.getName().toLowerCase());
                return new PropertyValue(newProp, oldValue);
            }
        }

        @Nullable
        private PropertyValue changePropertyValue(Parameter param, DataTypeClass type, Object value) {
            Object coerced;
            try {
                // Values that PropertyUtils treats as references become bindings; others are
                // coerced to the type's Java class. A ClassCastException shows a warning and
                // leaves the row unchanged.
                coerced = PropertyUtils.isReference(value) ? PropertyUtils.bindParameterReference(value) : TypeUtilities.coerce(value, type.getJavaType());
            } catch (ClassCastException cce) {
                ErrorUtil.showWarning(String.format("Unable to convert the value '%s' to the expected type.", value),
                    "Error converting value");
                return null;
            }
            return new PropertyValue(param, new ParameterValue(type, coerced));
        }

        private PropertyValue changeDataType(Parameter param, Object value) {
            DataTypeClass dtype;
            try {
                // Converts the combo selection; a value that cannot become a DataTypeClass shows a
                // warning and leaves the row unchanged.
                dtype = TypeUtilities.coerceGeneric(value, DataTypeClass.class);
            } catch (ClassCastException cce) {
                ErrorUtil.showWarning(String.format("Unable to convert the value '%s' to a valid data type.", value),
                    "Error converting value");
                return null;
            }
            // getOrCreate stores an empty ParameterValue in the set when the row has none.
            ParameterValue pv = model.getOrCreate(param);
            // For inherited rows a copy is changed instead, so the instance read through the set
            // keeps its type and only the returned PropertyValue carries the new one.
            if (getPropertySet().isInherited(param)){
                pv = new ParameterValue(pv.getDatatype(), pv.getValue());
            }
            pv.setDatatype(dtype);

            // coerce the existing value to the new data type, falling back to its initial value
            if (!pv.isBound()) {
                // An unbound value is converted to the new type; if conversion throws, the type's
                // initial value is used. A bound value keeps its binding and only its type
                // changes.
                try {
                    Object newVal = TypeUtilities.coerceNullSafe(pv.getValue(), dtype.getJavaType());
                    pv.setValue(newVal);
                } catch (ClassCastException cce) {
                    pv.setValue(TypeUtilities.getInitValueForClass(dtype.getJavaType()));
                }
            }
            return new PropertyValue(param, pv);
        }

        public void addProperty() {
            // nextName uses this model as validator, so the default name is made unique against
            // every existing name, inherited ones included.
            Parameter parameter = Parameter.get(
                NameUtil.nextName(
                    BundleUtil.get().getStringLenient("sqltags.Parameter.DefaultName"), this
                )
            );
            // A null value is stored by Parameters.set as an empty ParameterValue.
            PropertyValue propValue = new PropertyValue(parameter, null);
            int row = properties.size();

            model.set(propValue);
            nameSet.add(propValue.getProperty().getName().toLowerCase());
            // The new row goes to the end, not into name order; the order is rebuilt only when a
            // new model is made.
            properties.add(parameter);
            fireTableRowsInserted(row, row);
            notifyPropModelChanged(true);
        }

        public void deleteProperty(int index) {
            if (index < 0 || index >= properties.size()) {
                return;
            }

            Parameter p = properties.get(index);
            // Checked before the removal, because an inherited row stays listed after its local
            // value is removed.
            boolean inherited = model.getPropertySet().isInherited(p);
            model.remove(p);
            // An inherited row still shows the parent's value, so it is redrawn and keeps its name
            // in nameSet; a local row is dropped and its name freed.
            if (inherited) {
                fireTableRowsUpdated(index, index);
            } else {
                nameSet.remove(p.getName().toLowerCase());
                properties.remove(index);
                fireTableRowsDeleted(index, index);
            }
            notifyPropModelChanged(true);
        }

        /**
         * Local rows and inherited rows with a local override can be deleted; plain inherited rows
         * and out-of-range indices, including -1, cannot.
         */
        public boolean canDelete(int index) {
            if (index < 0 || index >= properties.size()) {
                return false;
            } else {
                Property p = properties.get(index);
                return !model.getPropertySet().isInherited(p) || model.getPropertySet().isExtended(p);
            }
        }
    }

    // --------------------------------------------
    // NAME EDITOR
    // --------------------------------------------

    class NameEditorRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
        // override control followed by a text field (editor) or label (renderer)

        private JPanel panel;
        /**
         * currentRow is the row of the last cell configured, which toggleOverride acts on. paused
         * is set while a cell is being configured, so the item events caused by setSelected are
         * ignored.
         */
        private OverrideControl overrideControl;
        private JTextField field;
        private JLabel label;
        private int currentRow;
        private boolean paused = false;

        public NameEditorRenderer() {
            initComponents();
        }

        private void initComponents() {
            // hidemode 3 makes a hidden component take no space, so hiding the override control
            // for local rows also removes its gap.
            panel = new JPanel(new MigLayout("ins 0 0 0 0, gap 0 0, fill, hidemode 3"));
            panel.setBackground(Color.WHITE);
            panel.setBorder(null);
            overrideControl = new OverrideControl();
            overrideControl.setBackground(Color.WHITE);
            overrideControl.setFocusPainted(false);
            overrideControl.addItemListener(e -> toggleOverride(e));
            field = new JTextField();
            field.setBorder(BorderFactory.createEmptyBorder());
            field.setOpaque(false);
            label = new JLabel();
            label.setOpaque(false);
        }


        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            return getTableCellComponent(table, value, isSelected, false, row, column, true);
        }

        @Override
        public Object getCellEditorValue() {
            // For inherited rows the field is read-only, so the returned text equals the current
            // name and setValueAt ignores it.
            return field.getText();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return getTableCellComponent(table, value, isSelected, false, row, column, false);
        }

        /**
         * One panel serves every row, so each call resets the override control, text and colors
         * for the given row while paused blocks toggleOverride.
         */
        protected Component getTableCellComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column, boolean isEditor) {
            paused = true;
            currentRow = row;
            String text = value == null ? "" : value.toString();

            PropOverrideState state = model.getPropOverrideStateAt(row);

            // The override control is shown only for inherited rows and is checked when the row is
            // overridden.
            setOverrideEnabled(state != PropOverrideState.NotInherited);
            if (isOverrideEnabled()) {
                setOverridden(state == PropOverrideState.Overridden);
            }

            configureTextField(text, isSelected, state);
            configureLabel(text, isSelected, isEditor);

            // re-init the layout constraints
            panel.removeAll();
            // The panel is rebuilt on each call because the editor shows the field and the
            // renderer shows the label in the same slot.
            panel.add(overrideControl, "gapleft 8");
            // A local row being edited puts its field flush against the hidden override control;
            // other cases keep an 8-pixel left gap.
            String constraints = isEditor && state == PropOverrideState.NotInherited ? "push, grow" : "gapleft 8, push, grow";
            panel.add(isEditor ? field : label, constraints);
            panel.setBackground(!isSelected && !isEditor ? Color.WHITE : IgnitionLookAndFeel.Colors.Primary);

            paused = false;
            return panel;
        }

        protected void configureTextField(String text, boolean isSelected, PropOverrideState state) {
            field.setText(text);
            // Only local rows can be renamed; inherited names are shown read-only.
            field.setEditable(state == PropOverrideState.NotInherited);
            if (!isSelected && field.isEditable()) {
                field.setBackground(Color.WHITE);
                field.setForeground(IgnitionLookAndFeel.Colors.Base900);
            } else {
                field.setBackground(IgnitionLookAndFeel.Colors.Primary);
                field.setForeground(Color.WHITE);
            }
            if (field.isEditable()) {
                // Selecting the text later lets the table install and show the editor before the
                // selection is applied.
                SwingUtilities.invokeLater(() -> field.selectAll());
            }
        }

        protected void configureLabel(String text, boolean isSelected, boolean isEditor) {
            label.setText(text);
            if (isSelected) {
                label.setBackground(IgnitionLookAndFeel.Colors.Primary);
                label.setForeground(Color.WHITE);
            } else {
                label.setBackground(Color.WHITE);
                label.setForeground(IgnitionLookAndFeel.Colors.Base900);
            }
        }

        /**
         * Enabled means visible; setOverrideEnabled toggles visibility.
         */
        public boolean isOverrideEnabled() {
            return overrideControl.isVisible();
        }

        public void setOverrideEnabled(boolean value) {
            if (overrideControl != null) {
                overrideControl.setVisible(value);
            }
        }

        /**
         * setSelected fires its ItemEvent at once, while paused is still true, so toggleOverride
         * ignores it.
         */
        public void setOverridden(boolean value) {
            overrideControl.setSelected(value);
            paused = false;
        }

        /**
         * Checking the box sets columns 1 and 2 again with force, so the row's current values are
         * written into the set even though they are unchanged; column 0 is skipped because the
         * name stays. Then a synthetic MOUSE_EXITED is sent to the control's mouse listeners, last
         * registered first. Unchecking calls deleteProperty, which for an inherited row removes
         * the local values and keeps the row.
         */
        protected void toggleOverride(ItemEvent event) {
            if (!paused && isOverrideEnabled()) {
                if (overrideControl.isSelected()) {
                    // add to overrides
                    for (int col = 1; col < model.getColumnCount(); col++) {
                        model.setValueAt(model.getValueAt(currentRow, col), currentRow, col, true);
                    }

                    // notify the source's mouse listeners that the mouse has exited
                    Component source = (Component)event.getSource();
                    MouseListener[] listeners = source.getMouseListeners();
                    MouseEvent me = new MouseEvent(source, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false);
                    for (int i = listeners.length - 1; i >= 0; i--) {
                        listeners[i].mouseExited(me);
                    }
                } else {
                    // remove from overrides
                    model.deleteProperty(currentRow);
                }
            }
        }
    }

    /**
     * NotInherited rows are local only; the other two states apply to rows the parent provides.
     */
    protected enum PropOverrideState {
        NotInherited, NotOverridden, Overridden
    }

    /**
     * Wraps a BoundPropertySet and exposes only its Parameter-typed properties as rows.
     */
    private static class Parameters {
        BoundPropertySet propSet;

        public static Parameters of(@Nullable BoundPropertySet propSet) {
            Parameters params = new Parameters();
            // A null set becomes an empty BasicBoundPropertySet, and the set returned by
            // ensureUpgraded is the one kept.
            params.propSet = propSet == null ? new BasicBoundPropertySet() : propSet;
            params.propSet = ParameterUtilities.ensureUpgraded(params.propSet);
            return params;
        }

        public BoundPropertySet getPropertySet() {
            return propSet;
        }

        /**
         * For an extended set, the parent's parameters come first, then local ones, each group
         * sorted by name; the LinkedHashSet drops a parameter equal to one already added, so an
         * overridden one keeps its parent position. Parent {A, C} and local {B, C} give [A, C, B].
         */
        public List<Parameter> getParameters() {
            if (propSet instanceof BoundExtendedPropertySet) {
                BoundExtendedPropertySet extended =  (BoundExtendedPropertySet)propSet;
                Set<Parameter> parameters = new LinkedHashSet<Parameter>();
                parameters.addAll(getParametersFromProperties(extended.getParent().getProperties()));
                parameters.addAll(getParametersFromProperties(extended.getLocal().getProperties()));
                return new ArrayList<>(parameters);
            } else {
                return getParametersFromProperties(propSet.getProperties());
            }
        }

        /**
         * Non-Parameter properties are left out, and the rest are sorted by name.
         */
        private List<Parameter> getParametersFromProperties(Collection<Property<?>> properties){
            return properties.stream().filter(
                p -> p instanceof Parameter
            ).map(p -> (Parameter)p).sorted(
                Comparator.comparing(BasicProperty::getName)
            ).collect(Collectors.toList());
        }

        /**
         * A missing value counts as unbound.
         */
        public boolean isBound(Parameter p) {
            ParameterValue pv = propSet.get(p);
            return pv != null && pv.isBound();
        }

        public BoundValue getBoundValue(Parameter p) {
            ParameterValue pv = propSet.get(p);
            return pv.isBound() ? (BoundValue) pv.getValue() : null;
        }

        @Nullable
        public ParameterValue get(Parameter p){
            // A stored value that is not a ParameterValue is returned as a new empty
            // ParameterValue without changing the set; a missing value stays null.
            Object value = propSet.get(p);
            if(value != null && !(value instanceof ParameterValue)){
                // unknown value type, replace it with an empty value
                value = new ParameterValue();
            }
            return (ParameterValue)value;
        }

        /**
         * Get a ParameterValue or create it if it doesn't exist. A newly created value is set into the
         * property set.
         */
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

        /**
         * Every value is stored as a ParameterValue; see ensureParameterValue.
         */
        public void set(PropertyValue pv) {
            propSet.set(pv.getProperty(), ensureParameterValue(pv.getValue()));
        }

        /**
         * null becomes an empty ParameterValue, a ParameterValue is stored as is, and any other
         * value is wrapped with the type class of the DataType matching its Java class.
         */
        private ParameterValue ensureParameterValue(Object value){
            if(value == null){
                return new ParameterValue();
            } else if(value instanceof ParameterValue){
                return (ParameterValue)value;
            } else {
                // wrap a raw value in a ParameterValue of the data type matching its class
                return new ParameterValue(DataType.getTypeForClass(value.getClass()).getTypeClass(), value);
            }
        }
    }
}
