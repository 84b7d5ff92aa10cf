/*
 * Shows the properties of a PropertyConfigurationController target in a property table and lets
 * the user edit values, clear them, and add, rename, retype or delete custom properties. setTarget
 * stores the controller and calls rebuildModel, which queues rebuildInternal on the event thread.
 * That step asks the target's model for its applicable properties, filters them through
 * isPropertyVisible, and wraps each in a PropWrapperEditObserver that shares one editor and one
 * renderer. Edits come back through the wrapper: onBeforePropertyChange can veto them through
 * validateEdit, and onPropertyChanged rebuilds the table when the model reports affected
 * properties. Subclasses change the behaviour by overriding the protected hook methods.
 */
package com.garvozo.ignition.designer.propertyeditor.config;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.config.PropertyEditModel;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyType;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.DefaultPropertyPane;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.propertyeditor.config.table.ConfigPropTableModel;
import com.garvozo.ignition.designer.propertyeditor.config.table.ConfigPropertyTable;
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper;
import com.garvozo.ignition.designer.propertyeditor.config.table.editor.ConfigPropertyEditorRenderer;
import com.garvozo.ignition.designer.tags.editing.CustomEditorPopup;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.editing.dialog.prop.TagPropEditFrame;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ConfigPropertyEditPanel<T extends PropertyConfigurationController> extends JPanel {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("designer.editors.configproperty");

    /**
     * Lambda-built PropertyEditModel whose configuration is always BasicPropertySet.EMPTY.
     */
    protected static PropertyEditModel EMPTY_EDIT_MODEL = () -> BasicPropertySet.EMPTY;

    protected final DesignerContext context;
    protected DefaultPropertyPane pane;
    protected ConfigPropertyTable table;
    private Action addCustomProp;
    private Action delCustomProp;
    protected T target;
    /**
     * Shared by every row wrapper: editor is built in editing mode and renderer in display mode.
     * Both are reset and bound to the current target on each rebuild.
     */
    protected ConfigPropertyEditorRenderer<T> editor;
    protected ConfigPropertyEditorRenderer<T> renderer;

    /**
     * When allowCustomProperties is false, addCustomProp stays null, so there are no add or delete
     * buttons and double-click renaming in ConfigPropertyEditTable is also off.
     */
    public ConfigPropertyEditPanel(DesignerContext context, boolean allowCustomProperties) {
        this.context = context;
        editor = new EditorRenderer(context, true);
        renderer = new EditorRenderer(context, false);
        init(allowCustomProperties);
    }

    public T getTarget() {
        return target;
    }

    /**
     * A null target clears the table. The table is not rebuilt here but on a later event-thread
     * pass queued by rebuildModel.
     */
    public void setTarget(T target) {
        this.target = target;
        if (addCustomProp != null) {
            addCustomProp.setEnabled(target != null);
        }
        rebuildModel();
    }

    public void clear() {
        setTarget(null);
    }

    /**
     * Finds the row by the localized display name of the well-known property key, then refreshes
     * only its value cell in column 1.
     */
    public void firePropertyValueUpdated(String property) {
        PropertyTableModel model = table.getPropertyTableModel();
        String propString = BundleUtil.i18n(WellKnownTagProps.propertyKey(property));

        int index = model.getPropertyIndex(model.getProperty(propString));

        model.fireTableCellUpdated(index, 1);
    }

    public void init(boolean allowCustomProperties) {
        setLayout(new BorderLayout());
        table = createTable();
        pane = createPane(table);
        pane.setMinimumSize(new Dimension(300, 300));
        // Deferred with invokeLater, so it runs after the current event finishes rather than
        // during construction.
        EventQueue.invokeLater(() -> pane.setShowDescription(false));
        initToolBar(allowCustomProperties);
        add(pane, BorderLayout.CENTER);
    }

    protected ConfigPropertyEditTable createTable() {
        return new ConfigPropertyEditTable();
    }

    protected DefaultPropertyPane createPane(ConfigPropertyTable table) {
        return new DefaultPropertyPane(table);
    }

    public DefaultPropertyPane getPane() {
        return pane;
    }

    /**
     * The toolbar is always shown. Only the two custom-property buttons depend on
     * allowCustomProperties.
     */
    protected void initToolBar(boolean allowCustomProperties) {
        pane.setShowToolBar(true);
        if (allowCustomProperties) {
            // setup the add custom property action
            addCustomProp = new AbstractAction(null, VectorIcons.get("add")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (target != null) {
                        editCustomProperty(null);
                    }
                }
            };
            // Starts disabled; setTarget enables it once a non-null target is set.
            addCustomProp.setEnabled(false);
            addCustomProp
                .putValue(Action.SHORT_DESCRIPTION, BundleUtil.i18n("ConfigPropertyPanel.addProperty"));
            pane.getToolBar().add(new JideButton(addCustomProp));
            // setup the delete custom property action
            delCustomProp = new AbstractAction(null, VectorIcons.get("delete")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (target != null) {
                        // Deletes only when the selected row is a custom (non-model) property and
                        // the user confirms. It then removes the property from the target's set,
                        // notifies, and rebuilds.
                        Property<?> prop = getSelectedProperty();
                        if (isCustomProperty(prop) && Boolean.TRUE.equals(ErrorUtil.showConfirm(
                            ConfigPropertyEditPanel.this, BundleUtil.get().getStringLenient(
                                "TagEditor.Properties.DeleteCustom.Message", prop.getName()),
                            BundleUtil.get().getStringLenient("TagEditor.Properties.DeleteCustom.Title")))) {
                            target.getTarget().remove(prop);
                            onPropertyChanged(prop);
                            ConfigPropertyEditPanel.this.rebuildModel();
                        }
                    }
                }
            };
            // Starts disabled; the selection listener below enables it only while a custom
            // property row is selected.
            delCustomProp.setEnabled(false);
            delCustomProp
                .putValue(Action.SHORT_DESCRIPTION, BundleUtil.i18n("ConfigPropertyPanel.deleteProperty"));
            pane.getToolBar().add(new JideButton(delCustomProp));

            // Category rows give a null property, which isCustomProperty treats as not custom, so
            // the button stays disabled on them.
            table.getSelectionModel().addListSelectionListener(
                (ListSelectionEvent e) -> delCustomProp.setEnabled(isCustomProperty(getSelectedProperty())));
        }
    }

    /**
     * A null current means add a new property; otherwise the dialog renames and/or retypes that
     * property.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void editCustomProperty(Property<?> current) {
        JPanel panel = new JPanel(new MigLayout("ins 0"));
        JTextField name = new JTextField(20);
        JComboBox<PropertyType> type = new JComboBox<>(PropertyType.values());
        boolean isNew = current == null;

        if (current != null) {
            name.setText(current.getName());
            type.setSelectedItem(PropertyType.getFor(current.getType()));
        } else {
            name.setText("New Property");
            type.setSelectedItem(PropertyType.String);
        }

        panel.add(new JLabel("Name:"));
        // Field validation: a blank name is rejected, and a name already in the target's set is
        // rejected unless it matches the current name ignoring case. A name the model contains is
        // always rejected, even when renaming. For example, renaming "Foo" to "foo" passes the
        // first check.
        panel.add(new ValidatedTextField(name) {
            @Override
            protected String validate(String textValue) {
                Property<?> prop = new BasicProperty<>(textValue, Object.class);
                if (StringUtils.isBlank(textValue)) {
                    return BundleUtil.i18n("tags.editing.prop.custom.validation.nameBlank");
                }
                //allow the name of the current property by ignoring equal values
                else if (((current == null || !StringUtils.equalsIgnoreCase(current.getName(), textValue)) &&
                    ConfigPropertyEditPanel.this.target.getTarget().contains(prop))
                    || ConfigPropertyEditPanel.this.target.getModel().contains(prop)) {
                    return BundleUtil.i18n("tags.editing.prop.custom.validation.nameExists");
                }
                return null;
            }
        }, "pushx, wrap");

        panel.add(new JLabel("Type:"));
        panel.add(type, "pushx, wrap");

        int res = JOptionPane.showConfirmDialog(this, panel, "Custom Property", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE);
        if (res == JOptionPane.OK_OPTION) {
            String newName = name.getText();
            PropertyType newType = (PropertyType) type.getSelectedItem();
            // The dialog still returns OK with a name that failed validation, so a blank or
            // existing name is checked again here.
            Property<?> probe = new BasicProperty<>(newName, Object.class);
            if (StringUtils.isBlank(newName) || newType == null
                || ((isNew || !StringUtils.equalsIgnoreCase(current.getName(), newName))
                    && target.getTarget().contains(probe))
                || target.getModel().contains(probe)) {
                return; // invalid
            }

            // The new property takes the Java type of the chosen PropertyType, whatever the old
            // property's type was.
            Property<Object> newProp = new BasicProperty(newName, newType.getJavaType());

            PropertyValue<?> pv;
            // A new property starts with the initial value that TypeUtilities gives for its type.
            if (isNew) {
                pv = new PropertyValue<>(newProp, TypeUtilities.getInitValueForClass(newProp.getType()));
            } else {
                // The old value is carried over: a BoundValue binding is kept as is, and a plain
                // value is coerced to the new type. If coercion throws, the new type's initial
                // value is used instead.
                Object curVal = getPropertyValue(current);
                Object newVal;
                try {
                    newVal = curVal instanceof BoundValue ? curVal :
                        TypeUtilities.coerce(curVal, newProp.getType());
                } catch (Exception e) {
                    newVal = TypeUtilities.getInitValueForClass(newProp.getType());
                }
                pv = new PropertyValue<>(newProp, newVal);
                // The old entry is removed before the new one is set, so a rename does not leave
                // the value under both names.
                target.getTarget().remove(current);
            }
            target.getTarget().set(pv);
            rebuildModel();
            onPropertyChanged(pv.getProperty());
        }
    }

    /**
     * Returns the binding object, not the evaluated value, for bound properties, so a retype in
     * editCustomProperty keeps the binding.
     */
    protected Object getPropertyValue(Property<?> prop) {
        if (target.getTarget() instanceof BoundPropertySet &&
            ((BoundPropertySet) target.getTarget()).isBound(prop)) {
            return ((BoundPropertySet) target.getTarget()).getBoundValue(prop);
        } else {
            return target.getTarget().get(prop);
        }
    }

    protected Property<?> getSelectedProperty() {
        return getPropertyAt(table.getSelectedRow());
    }

    /**
     * Returns null for rows that are not PropWrapper, such as category rows.
     */
    @Nullable
    public Property<?> getPropertyAt(int row) {
        com.jidesoft.grid.Property jideP = ((ConfigPropTableModel) table.getModel()).getPropertyAt(row);
        return (jideP instanceof PropWrapper) ? ((PropWrapper<?>) jideP).getProperty() : null;
    }

    /**
     * A property counts as custom when the target's model does not define it. A null property is
     * never custom.
     */
    protected boolean isCustomProperty(Property<?> prop) {
        return prop != null && !(target.getModel().isModelProperty(prop));
    }

    /**
     * Schedules a rebuild of the model on the event dispatch thread.
     */
    protected void rebuildModel() {
        // Each call queues a separate rebuild. Code running on the event thread keeps seeing the
        // old table model until the queued task runs.
        SwingUtilities.invokeLater(this::rebuildInternal);
    }

    /**
     * Rebuilds only when the model reports that editing prop affects other properties. A null or
     * empty set leaves the table as it is.
     */
    protected void evaluateModelForPropertyChange(Property<?> prop) {
        Set<Property<?>> affected = target.getModel().getAffectedProperties(prop);
        logger.debugf("Edit of property '%s' affected properties: %s", prop, affected);
        if (affected != null && !affected.isEmpty()) {
            rebuildModel();
        }
    }

    public void cancelEdit() {
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }

    /**
     * Rebuilds the table model from the visible properties of the current target, keeping the
     * selected row where possible.
     */
    protected void rebuildInternal() {
        // Any open cell editor is cancelled before its model is replaced, so uncommitted input is
        // dropped rather than written.
        cancelEdit();

        List<PropWrapper> newModel = Lists.newArrayList();

        // Remembers the selected row by position, not by property. If rows move during the
        // rebuild, the same index may now show a different property.
        int row = table.getSelectedRow();

        // Reset and rebind on every rebuild so the shared editor and renderer never keep state
        // from the previous target.
        editor.reset();
        renderer.reset();
        if (target != null) {
            editor.setConfigController(target);
            renderer.setConfigController(target);
            getPropertiesForTarget().stream().map(this::toWrapper).forEach(newModel::add);
        }
        
        table.setModel(createModelFrom(newModel));
        table.expandAll();

        // The selection is restored only if the old index still exists. For example, a selected
        // row 5 is dropped when the new table has 4 rows.
        if (row >= 0 && row < table.getRowCount()) {
            table.setSelectedRow(table.getRowAt(row));
        }
    }

    protected Collection<Property<?>> getPropertiesForTarget() {
        if (target == null) {
            return Collections.emptyList();
        }

        // Filtering removes entries through the iterator, so the list from getApplicableProperties
        // is changed in place and must support removal.
        List<Property<?>> props = target.getModel().getApplicableProperties(target.getTarget());

        Iterator<Property<?>> propItr = props.iterator();
        while (propItr.hasNext()) {
            if (!isPropertyVisible(target, propItr.next())) {
                propItr.remove();
            }
        }

        return props;
    }

    public boolean stopCellEditing() {
        // Delegates to the shared editor. The result follows the CellEditor contract: false means
        // the edit could not be committed.
        return editor.stopCellEditing();
    }

    //////////////////////////////////////////////////////////////////////
    // Customizable methods
    //////////////////////////////////////////////////////////////////////

    /**
     * Is the given property visible for this target
     */
    protected boolean isPropertyVisible(T target, Property<?> prop) {
        return true;
    }

    /**
     * Is the given value mutable for this target
     */
    protected boolean isPropertyMutable(T target, Property<?> prop) {
        return true;
    }

    /**
     * Is the given metadata mutable for this target
     */
    protected boolean isPropertyMetaMutable(T target, Property<?> prop) {
        // Metadata is read-only by default. Subclasses return true to let the wrapper edit it,
        // which triggers onMetaChange.
        return false;
    }

    protected ConfigPropTableModel createModelFrom(List<PropWrapper> newModel) {
        return new ConfigPropTableModel<>(newModel);
    }

    /**
     * Called before attempting to set a new value on a property. If this returns false, the change will be vetoed
     * and will not occur.
     *
     */
    protected boolean validateEdit(Property<?> prop, Object newValue) {
        return true;
    }

    protected boolean isPropertyBindable(Property<?> prop) {
        return false;
    }

    /**
     * Allows for subclasses to filter dynamic options
     *
     */
    protected List<?> filterOptions(Property<?> prop, Collection<?> options) {
        return Lists.newArrayList(options);
    }

    /**
     * Uses the current target's property set, so it needs a non-null target; rebuildInternal calls
     * it only in that case.
     */
    protected <T> PropWrapper<T> toWrapper(Property<T> prop) {
        PropWrapper<T> wrapper =
            new PropWrapperEditObserver<>(prop, target.getTarget(), isPropertyBindable(prop),
                isPropertyMutable(target, prop), isPropertyMetaMutable(target, prop));

        wrapper.setCellEditor(editor);
        wrapper.setTableCellRenderer(renderer);

        // Custom properties are grouped under the localized custom category. Other properties keep
        // the wrapper's default category.
        if (isCustomProperty(prop)) {
            wrapper.setCategory(BundleUtil.get().getStringLenient("tags.editing.category.custom"));
        }

        return wrapper;
    }

    // pull "name" to the top of sort order
    protected Comparator<Property> namePropertyFirst = (p1, p2) -> {
        if (p1.getName().equalsIgnoreCase(p2.getName())) {
            return 0;
        }
        if ("name".equalsIgnoreCase(p1.getName())) {
            return -1;
        }
        if ("name".equalsIgnoreCase(p2.getName())) {
            return 1;
        }

        return p1.getName().compareToIgnoreCase(p2.getName());
    };

    protected void showCustomEditor(Property<?> prop, CustomPropertyEditor editor) {
    }

    protected void showCategory(Property<?> prop) {
    }

    protected void configureMenuForProperty(JPopupMenu menu, PropWrapper property) {

    }

    /**
     * May be used to perform some operation on value change before it is set on the model. Should throw a
     * {@link PropertyVetoException} if the edit is invalid.
     *
     */
    protected void onBeforePropertyChange(Property<?> prop, Object oldValue, Object newValue)
        throws PropertyVetoException {
        // The veto event carries this panel as its source and the property's name with the old and
        // new values.
        if (!validateEdit(prop, newValue)) {
            throw new PropertyVetoException("Error validating property",
                new PropertyChangeEvent(this, prop.getName(), oldValue, newValue));
        }
    }

    /**
     * Passed as the parent to TagPropEditFrame when a large custom editor opens; null by default.
     */
    protected Component getParentFrame() {
        return null;
    }

    //Subclasses can override this to add additional behaviour when a property value is changed
    @SuppressWarnings("WeakerAccess")
    public void onPropertyChanged(Property<?> prop) {
        // Every value change, deletion, clear and custom-property edit ends here, so overrides see
        // all of them.
        evaluateModelForPropertyChange(prop);
    }

    /**
     * Subclass of {@link PropWrapper} that hooks onto property edits to perform some additional behaviour related to
     * this panel, such as updating affected properties.
     *
     */
    protected class PropWrapperEditObserver<T> extends PropWrapper<T> {
        public PropWrapperEditObserver(Property<T> property, PropertySet config, boolean isBindable,
                                       boolean mutable, boolean metaMutable) {
            super(property, config, isBindable, mutable, metaMutable);
        }

        @Override
        public void onValueChange() {
            super.onValueChange();
            ConfigPropertyEditPanel.this.onPropertyChanged(this.getProperty());
        }

        @Override
        protected void onMetaChange() {
            ConfigPropertyEditPanel.this.rebuildModel();
        }

        @Override
        protected void onBeforePropertyChange(Object newValue) throws PropertyVetoException {
            ConfigPropertyEditPanel.this.onBeforePropertyChange(getProperty(), getValue(), newValue);
        }
    }

    protected class EditorRenderer extends ConfigPropertyEditorRenderer<T> {

        /**
         * Non-null only during the stopCellEditing call in the external-frame callback, so
         * getCellEditorValue returns the value the frame wrote to the target, not the inline
         * component's value.
         */
        AtomicReference<Object> externalEditorValue;
        /**
         * The small-editor popup that is open, or null when none is showing.
         */
        CustomEditorPopup<T> popup;

        public EditorRenderer(DesignerContext context, boolean isEditor) {
            super(context, isEditor);
        }

        @Override
        public Object getCellEditorValue() {
            return externalEditorValue != null ? externalEditorValue.get() : super.getCellEditorValue();
        }

        @Override
        public void customEditorOpened(Component owner, Property<?> prop, CustomPropertyEditor<T> editor) {

            // Small editors open in a popup. A call while a popup is open hides it instead of
            // opening a second one.
            if (editor.isSmallSize()) {
                if (popup != null) {
                    popup.hidePopup();
                } else {
                    popup = new CustomEditorPopup<>(owner, editor, ConfigPropertyEditPanel.this.getTarget(), prop,
                        () -> {
                            fireEditingStopped();
                            ConfigPropertyEditPanel.this.onPropertyChanged(prop);
                            ConfigPropertyEditPanel.this.table.repaint();
                        },
                        this::cancelCellEditing);
                    popup.showPopup();
                    // Clearing the field when the popup hides lets the next call open a fresh
                    // popup.
                    Listen.toPopupMenu(popup).onWillBecomeInvisible(() -> popup = null);
                }
            } else {
                // Larger editors open in a separate frame, with getParentFrame as its parent.
                TagPropEditFrame.Manager.openCustomEditor(
                    editor,
                    ConfigPropertyEditPanel.this.getTarget(),
                    prop,
                    ConfigPropertyEditPanel.this.context,
                    ConfigPropertyEditPanel.this.getParentFrame(),
                    () -> {
                        // The order matters: set the override value, stop editing so the table
                        // reads it, then clear it so later edits use the inline component again.
                        externalEditorValue = new AtomicReference<>(
                            ConfigPropertyEditPanel.this.getTarget().getTarget().get(prop));
                        stopCellEditing();
                        externalEditorValue = null;
                        ConfigPropertyEditPanel.this.onPropertyChanged(prop);
                        ConfigPropertyEditPanel.this.table.repaint();
                    });
            }
        }

        /**
         * Overload without an owner: initializes the editor with the target and passes it to the
         * showCustomEditor hook, which does nothing by default.
         */
        public void customEditorOpened(Property<?> property, CustomPropertyEditor<T> editor) {
            editor.initialize(ConfigPropertyEditPanel.this.getTarget(), property);
            ConfigPropertyEditPanel.this.showCustomEditor(property, editor);
        }

        @Override
        public void categorySelected(Property<?> prop) {
            ConfigPropertyEditPanel.this.showCategory(prop);
        }

        @Override
        public void configureMenuForProperty(JPopupMenu menu, PropWrapper property) {
            ConfigPropertyEditPanel.this.configureMenuForProperty(menu, property);
        }

        @Override
        public void clearProperty(Property<?> prop) {
            // Clears the value by setting null on the target's own set, then notifies and
            // rebuilds.
            ConfigPropertyEditPanel.this.target.getTarget().set(prop, null);
            ConfigPropertyEditPanel.this.onPropertyChanged(prop);
            ConfigPropertyEditPanel.this.rebuildModel();
        }
    }
    
    public class ConfigPropertyEditTable extends ConfigPropertyTable {

        protected ConfigPropertyEditTable() {
            super();
        }

        @Override
        protected void columnZeroDoubleClicked(int row) {
            Property<?> p = ConfigPropertyEditPanel.this.getPropertyAt(row);
            if (ConfigPropertyEditPanel.this.target != null && ConfigPropertyEditPanel.this.addCustomProp != null
                && ConfigPropertyEditPanel.this.isCustomProperty(p)
                && !ConfigPropertyEditPanel.this.target.isPropertyInherited(p)) {
                ConfigPropertyEditPanel.this.editCustomProperty(p);
            }
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            Point cell = getCellAt(e.getPoint());
            // Value column only; other columns fall back to the table's default tooltip.
            if (cell.x == 1) { // the value
                PropertyTableModel model = (PropertyTableModel) getModel();
                // Rows that are not PropWrapper, such as category rows, get no tooltip.
                if (!(model.getPropertyAt(cell.y) instanceof PropWrapper)) {
                    return null;
                }
                PropWrapper property = (PropWrapper) model.getPropertyAt(cell.y);
                Property<?> innerProp = property.getProperty();

                Object value = getValueAt(cell.y, cell.x);
                // Only the type-id row with a value gets a tooltip. It reads a QualityCode from
                // the target's context properties and maps three codes to messages; any other
                // code, or none, gives no tooltip.
                if (value != null && WellKnownTagProps.TypeId.equals(innerProp)) {
                    QualityCode qc =
                        ConfigPropertyEditPanel.this.target.getContextProperties().get(
                            TagEditController.VALID_PARENT_DATA_TYPE);
                    if (qc != null) {
                        String str = value.toString();
                        if (qc.is(QualityCode.Error_InvalidPathSyntax)) {
                            return "Parent data type path " + str + " is invalid";
                        } else if (qc.is(QualityCode.Bad_NotFound)) {
                            return "Parent data type " + str + " does not exist";
                        } else if (qc.is(QualityCode.Error_Configuration)) {
                            return "Parent data type " + str + " has a configuration error";
                        }
                    }
                }
                return null;
            }
            return super.getToolTipText(e);
        }
    }
}
