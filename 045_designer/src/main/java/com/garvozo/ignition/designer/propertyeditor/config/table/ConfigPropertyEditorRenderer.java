/*
 * Serves as both the cell editor and the cell renderer for a property table whose rows are
 * PropWrapper objects. Each cell is shown inside one shared CompositeEditor panel, which holds an
 * inherit-override checkbox, an intersection checkbox, a warning icon, the value component and an
 * action button. getCurrentComponent picks one of four displays: a read-only label, the binding
 * text, a custom editor's display value, or a standard sub-editor from getEditorForProperty. Those
 * sub-editors are cached per property in configOptionCache or per Java type in
 * standardEditorCache. Stop and cancel events from the current sub-editor are passed on to the
 * table only when the instance was built as an editor. setConfigController supplies the controller
 * that every mutable row relies on.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table;

import com.google.common.collect.Maps;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.tags.editing.OverrideControl;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.editing.propeditors.dataset.DatasetEditor;
import com.garvozo.ignition.designer.tags.editing.propeditors.document.DocumentEditor;
import com.garvozo.ignition.designer.util.NumberCellEditor;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.DateCellEditor;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TextFieldCellEditor;
import com.jidesoft.swing.JideButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * A {@link TableCellEditor} and {@link TableCellRenderer} for use with tables that display {@link Property}
 * objects. Handles selection of sub-editors and customization method.
 * <p>
 * Warning! A lot of coupling between this class and the table model.
 */
public class ConfigPropertyEditorRenderer extends AbstractCellEditor
    implements TableCellEditor, TableCellRenderer, CellEditorListener {

    /**
     * Drawn around the composite panel, together with the warning icon, when the TypeId row's
     * parent data type quality is not valid.
     */
    private static final Border warningBorder = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.IconWarning);
    /**
     * Black text in the upright default font is used only for a custom editor's display value;
     * read-only, bound and errored cells use gray italic.
     */
    private static final Color mutableForeground = Color.black;
    private Font mutableFont;
    private static final Color nonMutableForeground = Color.gray;
    private Font nonMutableFont;
    /**
     * Button icon for custom-editor actions and for the custom-editor entry in the binding menu.
     */
    private static final Icon customEditorIcon = VectorIcons.get("tool-pencil");
    /**
     * Button icon for the binding menu action.
     */
    private static final Icon bindIcon = VectorIcons.get("binding");

    /**
     * Stateless action instances that every cell reuses; per-cell CustomEditorActions are created
     * instead, because they carry their own editor.
     */
    private final CompositeEditorAction editorNoAction = new NonEditorAction();
    private final CompositeEditorAction editorBindAction = new MenuEditorAction();

    private DesignerContext context;
    /**
     * Sub-editor configured for the most recent cell, or null when that cell shows only a label;
     * getCellEditorValue reads from it and the listener callbacks filter on it.
     */
    private CellEditor currentCellEditor;
    private CompositeEditor compositeEditor;
    /**
     * Editors built from a property's options or allowed values, keyed by property. reset clears
     * this cache, because allowed values come from the controller's model.
     */
    protected Map<Property<?>, CellEditor> configOptionCache;
    /**
     * Type-based editors, keyed by Java type and shared by every property of that type. reset does
     * not clear this cache, so these editors outlive controller changes.
     */
    protected Map<Class<?>, CellEditor> standardEditorCache;
    /**
     * Maps an alias id to a fully qualified class name; getCustomEditor resolves the alias before
     * it calls Class.forName.
     */
    protected Map<String, String> wellKnownCustomEditors = new HashMap<>();

    /**
     * When false (a renderer instance), no listener is added to sub-editors and no editing events
     * are passed on.
     */
    private final boolean isEditor;

    // Field is for both "real" editor and renderer (aka display component)
    JLabel valueNonEditor = new JLabel() {
        @Override
        public void setText(String text) {
            // Long values are cut to 25 characters: for example, a 30-character string becomes its
            // first 22 characters followed by "...".
            super.setText(text == null ? null : StringUtils.abbreviate(text, 25));
        }
    };

    /**
     * Null until setConfigController is called, and set back to null by reset; mutable rows
     * dereference it without a null check.
     */
    PropertyConfigurationController controller;

    /**
     * Loaded custom editors, keyed by the descriptor's class name as written, before alias
     * resolution. A failed load is stored as an ErroredCustomEditor, so it is not retried.
     */
    private Map<String, CustomPropertyEditor> customEditorMap = new HashMap<>();
    /**
     * Lookups use the exact class, so a subclass of a registered type does not match.
     */
    private Map<Class<?>, CustomPropertyEditor> customTypeEditors = new HashMap<>();

    public ConfigPropertyEditorRenderer(DesignerContext context, boolean isEditor) {
        configOptionCache = Maps.newHashMap();
        standardEditorCache = Maps.newHashMap();

        this.context = context;
        this.isEditor = isEditor;

        // Both fonts come from the label's default font; the read-only variant is the italic form.
        mutableFont = valueNonEditor.getFont();
        nonMutableFont = valueNonEditor.getFont().deriveFont(Font.ITALIC);
        valueNonEditor.setBackground(Color.WHITE);

        valueNonEditor.setHorizontalAlignment(SwingConstants.RIGHT);
        valueNonEditor.setOpaque(true);

        compositeEditor = new CompositeEditor();
        compositeEditor.setBackground(Color.WHITE);

        // One instance of each editor is shared by all the types mapped to it below.
        DocumentEditor documentEditor = new DocumentEditor();
        DatasetEditor datasetEditor = new DatasetEditor();

        customTypeEditors.put(Dataset.class, datasetEditor);
        // Array.class is the marker that getClassType returns for array data types, so array tag
        // values open the dataset editor.
        customTypeEditors.put(Array.class, datasetEditor);
        customTypeEditors.put(JsonElement.class, documentEditor);
        customTypeEditors.put(JsonObject.class, documentEditor);
        customTypeEditors.put(DocumentElement.class, documentEditor);
        customTypeEditors.put(DocumentArray.class, documentEditor);
        customTypeEditors.put(Document.class, documentEditor);

        // Registers the JIDE default editors, so that CellEditorManager.getEditor can resolve
        // ordinary types later on.
        CellEditorManager.initDefaultEditor();
    }

    /**
     * An alias registered after its id was first resolved is not used, because customEditorMap
     * keeps that first result.
     */
    public void registerWellKnownEditor(String id, String clazz) {
        wellKnownCustomEditors.put(id, clazz);
    }

    public PropertyConfigurationController getController() {
        return controller;
    }

    /**
     * Generates a {@link CellEditor} for the specified type. If the {@link Property} has defined a {@link
     * ConfigurationProperty#getOptions()} value, a <code>CellEditor</code> supporting those options will be created
     * instead.
     *
     * @param prop the {@link Property} this editor will be for. Can be null.
     * @param type the java type this editor will be for. Can be null.
     * @return a CellEditor or null
     */
    protected CellEditor getEditorForProperty(Property<?> prop, Class<?> type) {

        // Only properties that had options or allowed values are ever stored here, so a hit skips
        // the type-based lookup entirely.
        if (configOptionCache.containsKey(prop)) {
            return configOptionCache.get(prop);
        }

        CellEditor ret = null;
        boolean newEditor = false;
        // A property's own options take precedence over the allowed values from the controller's
        // model.
        if ((prop instanceof ConfigurationProperty)
            && ((ConfigurationProperty) prop).getOptions().isPresent()) {

            List<ConfigurationProperty.Option<?>> options = (List) ((ConfigurationProperty<?>) prop).getOptions().get();
            ret = new OptionEditor(options);
            newEditor = true;

            configOptionCache.put(prop, ret);
        }
        else if (controller != null && controller.getModel().getAllowedValues(prop).isPresent()) {

            // Allowed values come from the current controller's model, which is why these editors
            // are dropped from the cache when the controller changes.
            Collection vals = controller.getModel().getAllowedValues(prop).get();

            String baseKey = null;
            // The optional display base key is passed to ComboEditor, whose renderer looks up
            // "baseKey.value" bundle entries for each choice.
            if (prop instanceof ConfigurationProperty &&
                ((ConfigurationProperty) prop).getValueDisplayBaseKey().isPresent()) {

                baseKey = (String) ((ConfigurationProperty) prop).getValueDisplayBaseKey().get();
            }

            Object[] valArry = vals.toArray(new Object[vals.size()]);

            // Free typing in the combo is allowed only for String properties that the model marks
            // as customizable.
            boolean editable = prop.getType() == String.class && controller.getModel().isCustomizable(prop);

            ret = new ComboEditor(valArry, editable, baseKey);
            newEditor = true;

            configOptionCache.put(prop, ret);
        }

        if (ret == null) {
            // A cached type editor returns early, because its listener was already added when the
            // editor was created.
            ret = standardEditorCache.get(type);

            if (ret != null) {
                return ret;
            }

            // A null type leaves ret null; getCurrentComponent then shows "[Unknown Type]".
            if (type != null) {
                if (type.isEnum()) {
                    // Enum constants appear in declaration order.
                    ret = new ComboEditor(type.getEnumConstants());
                }
                else if (type == Boolean.class) {
                    // Boolean values are edited with a two-entry combo rather than a checkbox.
                    ret = new ComboEditor(new Object[]{Boolean.TRUE, Boolean.FALSE});
                }
                else if (TypeUtilities.isNumber(type)) {
                    ret = new NumberCellEditor();
                }
                else {
                    ret = CellEditorManager.getEditor(type);
                }

                // Text fields are right-aligned to match the right-aligned display label.
                if (ret instanceof TextFieldCellEditor) {
                    ((TextFieldCellEditor) ret).getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
                }

                // Date editors show the time as well, formatted with the default locale's
                // date-time format.
                if (ret instanceof DateCellEditor) {
                    DateCellEditor dce = (DateCellEditor) ret;
                    dce.setTimeDisplayed(true);
                    ((DateExComboBox) (Object) dce.getComboBox()).setTimeDisplayed(true);
                    ((DateExComboBox) (Object) dce.getComboBox()).setFormat(DateFormat.getDateTimeInstance());
                }

                standardEditorCache.put(type, ret);
                newEditor = true;
            }
        }

        // The listener is added only when an editor is first created, so a reused editor never
        // collects duplicate registrations. Renderer instances never listen.
        if (ret != null && newEditor && isEditor) {
            ret.addCellEditorListener(this);
        }
        return ret;
    }

    /**
     * The tag Value property has no fixed type; it follows the target's DataType, which defaults
     * to String when there is no controller or the DataType is not set. Any array type maps to the
     * Array.class marker.
     */
    private Class<?> getClassType(Property<?> prop) {
        if (WellKnownTagProps.Value.equals(prop)) {
            DataType t = controller == null ? DataType.String : controller.getTarget().getNonNull(WellKnownTagProps.DataType, DataType.String);
            if (t.isArray()) {
                return Array.class;
            }
            return t.getJavaType();
        }

        return prop.getType();
    }

    @Override
    public Object getCellEditorValue() {
        // Returns null while the cell shows only a label, such as a read-only, bound or
        // custom-display cell.
        return (currentCellEditor == null ? null : currentCellEditor.getCellEditorValue());
    }

    @Override
    public Component getTableCellEditorComponent(
        JTable table, Object value, boolean isSelected, int row, int column) {

        // The editor and renderer paths differ only in the flag they pass; both configure and
        // return the same shared composite panel.
        return getCurrentComponent(table, value, isSelected, row, column, false);
    }

    @Override
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {

        return getCurrentComponent(table, value, isSelected, row, column, true);
    }

    /**
     * Quick check to see if {@link #getCustomEditor(Property, Class)} will return a non-null editor.
     *
     * @param prop       the property to check
     * @param valueClass the target type to check
     * @return true if a custom editor will be returned
     */
    private boolean hasCustomEditor(Property<?> prop, Class<?> valueClass) {
        // Because && binds tighter than ||, this is true when a ConfigurationProperty declares any
        // descriptor or the type is registered. A descriptor with a blank class name still makes
        // this true, while getCustomEditor may then return null, which leads to the errored
        // display.
        return (prop instanceof ConfigurationProperty) && ((ConfigurationProperty) prop).getCustomEditor().isPresent() ||
            valueClass != null && customTypeEditors.containsKey(valueClass);
    }

    /**
     * Locate an appropriate {@link CustomPropertyEditor}
     *
     * @param prop       the property to check for a defined editor. Can be null if only value Class is provided.
     * @param valueClass the java type handled by the property. This represents the runtime value's type.
     * @return a CustomPropertyEditor instance or null.
     */
    private CustomPropertyEditor getCustomEditor(Property<?> prop, Class<?> valueClass) {
        CustomPropertyEditor ret = null;
        if (prop != null && (prop instanceof ConfigurationProperty)) {
            ConfigurationProperty.CustomEditorDescriptor d = (ConfigurationProperty.CustomEditorDescriptor) ((ConfigurationProperty) prop).getCustomEditor().orElse(null);
            // Blank class names skip loading and fall through to the type lookup below.
            if (d != null && !StringUtils.isBlank(d.getClassName())) {

                ret = customEditorMap.computeIfAbsent(d.getClassName(), clazz -> {
                    try {
                        // An alias id is swapped for its registered class name; other names pass
                        // through unchanged.
                        clazz = wellKnownCustomEditors.getOrDefault(clazz, clazz);

                        Class c = Class.forName(clazz);
                        CustomPropertyEditor editor;
                        try {
                            // The constructor that takes a DesignerContext is preferred; the
                            // no-arg constructor is tried only when that one does not exist.
                            Constructor<CustomPropertyEditor> constructor = c.getConstructor(DesignerContext.class);
                            editor = constructor.newInstance(context);
                        } catch (NoSuchMethodException e) {
                            Constructor<CustomPropertyEditor> constructor = c.getConstructor();
                            editor = constructor.newInstance();
                        }
                        return editor;
                    } catch (Exception e) {
                        // Any failure to load or build the editor is logged and replaced by an
                        // editor that displays "[Unknown Editor]".
                        LogManager.getLogger(getClass()).error("Error loading custom configuration property editor: ", e);
                        return new ErroredCustomEditor();
                    }
                });
            }
        }
        // Type-registered editors are used only when the property supplies no usable descriptor;
        // configureMenuForProperty passes a null class, so it never reaches this lookup.
        if (ret == null && valueClass != null) {
            ret = customTypeEditors.get(valueClass);
        }

        return ret;
    }

    /**
     * The configure methods reuse the shared label and set the composite's action, which also
     * shows or hides the button; their callers must place the returned label in the composite.
     */
    protected Component configureErroredEditor() {
        valueNonEditor.setText("[Invalid Property]");
        valueNonEditor.setForeground(nonMutableForeground);
        valueNonEditor.setFont(nonMutableFont);
        compositeEditor.setAction(editorNoAction);
        return valueNonEditor;
    }

    protected Component configureBoundPropertyEditor(BoundValue value) {
        // A bound cell shows the binding expression in read-only style, and its button opens the
        // binding menu.
        valueNonEditor.setText(value == null ? "" : value.getBinding());
        valueNonEditor.setForeground(nonMutableForeground);
        valueNonEditor.setFont(nonMutableFont);
        compositeEditor.setAction(editorBindAction);
        return valueNonEditor;
    }

    protected Component configureReadOnlyProperty(String text) {
        // A null value is shown as empty text.
        valueNonEditor.setText(StringUtils.defaultString(text));
        valueNonEditor.setForeground(nonMutableForeground);
        valueNonEditor.setFont(nonMutableFont);
        compositeEditor.setAction(editorNoAction);
        return valueNonEditor;
    }

    protected Component configureCustomEditor(Property<?> p, CustomPropertyEditor<PropertyConfigurationController> customEditor) {
        // A fresh action is created for each cell so that the button opens this particular editor.
        CustomEditorAction action = new CustomEditorAction(customEditor);

        String displayValue = customEditor.getDisplayValue(controller, p);
        valueNonEditor.setText(displayValue == null ? "" : displayValue);
        valueNonEditor.setForeground(mutableForeground);
        valueNonEditor.setFont(mutableFont);
        compositeEditor.setAction(action);
        return valueNonEditor;
    }

    protected Component getCurrentComponent(JTable table, Object value, boolean isSelected, int row, int column, boolean renderer) {
        // Pausing stops the checkbox item listeners from treating the setOverridden and
        // setIntersected calls below as user toggles, which would otherwise override or revert the
        // property.
        compositeEditor.setPaused(true);

        // The table model must be a PropertyTableModel whose rows are PropWrapper instances; any
        // other model fails on these casts.
        PropertyTableModel model = (PropertyTableModel) table.getModel();
        PropWrapper property = (PropWrapper) model.getPropertyAt(row);
        Property<?> innerProp = property.getProperty();

        Component editComp = null;
        // Cleared first so that a label cell never answers getCellEditorValue with the previous
        // cell's sub-editor.
        currentCellEditor = null;

        // The checks run in a fixed order: immutable rows first, then bound values, and only after
        // that a type-based editor.
        if (!property.isMutable()) {
            editComp = configureReadOnlyProperty(TypeUtilities.toString(value));
        }
        else if (value instanceof BoundValue) {
            editComp = configureBoundPropertyEditor((BoundValue) value);
        }
        else { // we have no bind, editor is based on destination type.
            Class<?> valueClass = getClassType(innerProp);

            // The tag Value property arrives as a QualifiedValue; coerce its inner value to the
            // class of the tag's data type so the matching editor can handle it.
            if (WellKnownTagProps.Value.equals(innerProp) && value instanceof QualifiedValue) {
                try {
                    // If coercion fails, the class's initial value is tried next, and null is used
                    // as the last resort.
                    value = TypeUtilities.coerceNullSafe(((QualifiedValue) value).getValue(), valueClass);
                } catch (ClassCastException cce) {
                    try {
                        // See if we can construct something like 0, 0L, or 0.0f?
                        value = TypeUtilities.getInitValueForClass(valueClass);
                    } catch (ClassCastException cce2) {
                        value = null;
                    }
                }

            }

            // An unknown or Object type is inferred from the value, and a null value falls back to
            // String.
            if (valueClass == null || valueClass == Object.class) {
                valueClass = (value == null ? String.class : value.getClass());
            }

            boolean createEditor = true;
            CustomPropertyEditor<PropertyConfigurationController> customEditor = null;
            // A custom editor that is not an accessory replaces the sub-editor with its display
            // label. An accessory editor keeps the standard sub-editor and only provides the
            // button.
            if (hasCustomEditor(innerProp, valueClass)) {
                customEditor = getCustomEditor(innerProp, valueClass);
                if (customEditor == null) {
                    editComp = configureErroredEditor();
                    createEditor = false;
                }
                else if (!customEditor.isAccessoryEditor()) {
                    editComp = configureCustomEditor(innerProp, customEditor);
                    createEditor = false;
                }
            }

            if (createEditor) {
                currentCellEditor = getEditorForProperty(innerProp, valueClass);

                if (currentCellEditor == null) {
                    // A new label is created here, unlike the shared label used by the configure
                    // methods.
                    editComp = new JLabel("[Unknown Type]");
                } else {
                    editComp = ((TableCellEditor) currentCellEditor).getTableCellEditorComponent(table, value, isSelected, row, column);
                }

                 // if a custom editor has been discovered, but the property supports bindings,
                 // we will make the bind option available via the "slot machine lever" icon
                if (customEditor != null && !propertySupportsBindings(property)) {
                    CustomEditorAction action = new CustomEditorAction(customEditor);
                    compositeEditor.setAction(action);
                }

                else {
                    // When bindings are supported, the bind menu is shown instead;
                    // configureMenuForProperty still adds a custom-editor entry to it when the
                    // property declares one.
                    compositeEditor.setAction(propertySupportsBindings(property) ? editorBindAction : editorNoAction);
                }
            }
        }

        // Covers the case where a branch above produced nothing.
        if (editComp == null) {
            editComp = configureErroredEditor();
        }

        if (property.isMutable()) {
            // The override checkbox appears only when the controller is inherited and this
            // property is inherited, and it is checked when the property is extended locally.
            compositeEditor.setOverrideEnabled(controller.isInherited() && controller.isPropertyInherited(innerProp));
            compositeEditor.setOverridden(controller.isPropertyExtended(innerProp));
            compositeEditor.setCurrentProperty(property);
            compositeEditor.setIntersectionEnabled(controller.isIntersection());
            // The intersection checkbox is checked only when the controller is in intersection
            // mode and the property has been modified.
            compositeEditor.setIntersected(controller.isIntersection() && controller.isPropertyModified(innerProp));
        }
        else {
            // Read-only rows get no button and neither checkbox, whatever the earlier branches
            // set.
            compositeEditor.setAction(editorNoAction);
            compositeEditor.setOverrideEnabled(false);
            compositeEditor.setIntersectionEnabled(false);
        }

        // The value component is the column width minus 23 pixels when the button is visible: a
        // 200-pixel column gives 177. Button visibility was set by the setAction call above.
        compositeEditor.setPreferredSize(new Dimension(table.getColumnModel().getColumn(column).getWidth(), 20));
        editComp.setPreferredSize(new Dimension(table.getColumnModel().getColumn(column).getWidth() - (compositeEditor.isEditorButtonVisble() ? 23 : 0), 20));
        compositeEditor.setComponent(editComp);

        // The border and warning are reset on every call because the panel is shared; otherwise a
        // TypeId warning would carry over to other rows.
        compositeEditor.setBorder(null);
        compositeEditor.setWarningVisible(false);

        // The TypeId row is flagged when the parent data type quality is missing, is an error, or
        // is Bad_NotFound.
        if (WellKnownTagProps.TypeId.equals(innerProp)) {
            QualityCode qc = controller.getContextProperties().get(TagEditController.VALID_PARENT_DATA_TYPE);
            boolean isValid = qc != null && !qc.isError() && qc.isNot(QualityCode.Bad_NotFound);
            if (!isValid) {
                compositeEditor.setBorder(warningBorder);
                compositeEditor.setWarningVisible(true);
            }
        }

        // Unpausing only after every control is set means later toggles come from the user alone.
        compositeEditor.setPaused(false);
        return compositeEditor;
    }

    protected boolean propertySupportsBindings(PropWrapper prop) {
        // Binding requires a controller, controller support for bindings and a bindable wrapper.
        return controller != null && controller.supportsBindings() && prop.isBindable();
    }

    @Override
    public void editingStopped(ChangeEvent e) {
        // Only events from the current cell's sub-editor are passed on; cached editors for other
        // cells also report to this listener.
        if (e.getSource() == currentCellEditor && isEditor) {
            fireEditingStopped();
        }
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
        if (e.getSource() == currentCellEditor && isEditor) {
            fireEditingCanceled();
        }
    }

    @Override
    public boolean stopCellEditing() {
        // Commits the sub-editor when one is active, then always fires editingCanceled and reports
        // success.
        if (currentCellEditor != null && isEditor) {
            currentCellEditor.stopCellEditing();
        }
        fireEditingCanceled();
        return true;
    }

    public void setConfigController(PropertyConfigurationController controller) {
        // reset removes listeners from the old option editors before the new controller is stored.
        reset(); // remove any active listeners now

        this.controller = controller;
    }

    public void reset() {
        // Only option-based editors are unhooked; type editors in standardEditorCache keep this
        // listener and are reused.
        configOptionCache.values().forEach(ce -> ce.removeCellEditorListener(this));
        configOptionCache.clear();
        controller = null; // new model!
    }

    /**
     * Called from CustomEditorAction and from the binding menu's custom-editor entry; it does
     * nothing here.
     */
    public void customEditorOpened(Property<?> property, CustomPropertyEditor customEditor) {
        // override for specific advanced behavior
    }

    // //////
    // Classes
    ///////

    protected class ComboEditor extends DefaultCellEditor {
        /**
         * Optional bundle prefix for translating displayed values; null shows values as plain
         * text.
         */
        String displayBaseKey = null;

        public ComboEditor(List<Object> options, String displayBaseKey) {
            // A list of options is wrapped in a non-editable combo model.
            this(new DefaultComboBoxModel(options.toArray()), false, displayBaseKey);
        }

        public ComboEditor(Object[] options) {
            this(options, null);
        }

        public ComboEditor(Object[] options, String displayBaseKey) {
            this(new DefaultComboBoxModel(options), false, displayBaseKey);
        }

        public ComboEditor(Object[] options, boolean editable, String displayBaseKey) {
            this(new DefaultComboBoxModel(options), editable, displayBaseKey);
        }

        /**
         * Every other constructor delegates here, which shares the styling and the renderer below.
         */
        public ComboEditor(ComboBoxModel model, boolean editable, String displayBaseKey) {
            super(new JComboBox(model));
            this.displayBaseKey = displayBaseKey;

            JComboBox comp = (JComboBox) getComponent();
            // Combos that are not editable cannot take focus.
            comp.setFocusable(editable);
            comp.setEditable(editable);
            comp.setBorder(null);
            comp.setBackground(Color.WHITE);
            comp.setMaximumSize(new Dimension(200, 16));
            Component editor = comp.getEditor().getEditorComponent();
            // The editable combo's text field is right-aligned to match the table's value
            // alignment.
            if (editor instanceof JTextField) {
                ((JTextField) editor).setHorizontalAlignment(SwingConstants.RIGHT);
            }

            DefaultListCellRenderer renderer = new ComboListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {

                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setHorizontalAlignment(SwingConstants.LEFT);

                    // The popup list's scroll pane gets an as-needed horizontal scrollbar for long
                    // entries; it is replaced only when missing or set to another policy, so
                    // repeated renders leave it alone.
                    JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, list);

                    if (scrollPane != null) {
                        if (scrollPane.getHorizontalScrollBar() == null || scrollPane.getHorizontalScrollBarPolicy() != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
                            scrollPane.setHorizontalScrollBar(new JScrollBar(JScrollBar.HORIZONTAL));
                            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                        }
                    }
                    // A null or blank value is shown as the bundle's "None" choice text.
                    if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
                        setText(BundleUtil.get().getStringLenient("ComboBox.Choice.None"));
                    }
                    else if (value instanceof ConfigurationProperty.Option) {
                        // Options show their display name, and Localized values use the default
                        // locale.
                        setText(((ConfigurationProperty.Option) value).getOptionDisplayName().toString());
                    }
                    else if (value instanceof Localized) {
                        setText(((Localized) value).toString(Locale.getDefault()));
                    }
                    else {
                        String v = TypeUtilities.toString(value);

                        // support BaseKey.value lookups for shared translations of display values
                        if (displayBaseKey != null) {
                            // With base key "K" and value "v", the lookup key is "K.v".
                            v = BundleUtil.get().getStringLenient(displayBaseKey + "." + v);
                        }
                        setText(v);
                    }
                    return this;
                }
            };
            renderer.setHorizontalAlignment(SwingConstants.RIGHT);
            comp.setRenderer(renderer);
        }
    }

    /**
     * Panel laid out as intersection checkbox, override control, warning icon, value holder and
     * action button; with hidemode 3, hidden controls take no space.
     */
    protected class CompositeEditor extends JPanel {

        protected JPanel holder;
        protected Component currentComp;
        protected JCheckBox intersectControl;
        protected OverrideControl overrideControl;
        protected EditorButton editorButton;
        protected PropWrapper curProp;
        private JLabel warningIcon;

        /**
         * Set on every cell through setAction; button clicks are forwarded to it.
         */
        protected CompositeEditorAction action = null;

        /**
         * While true, checkbox item events are ignored; getCurrentComponent sets it around its
         * reconfiguration.
         */
        protected boolean paused = false;

        public CompositeEditor() {
            super(new MigLayout("ins 0,gap 0 0, fill,hidemode 3"));
            setFocusable(false);
            initComponents();
        }

        protected void initComponents() {
            intersectControl = new JCheckBox();
            intersectControl.setBackground(Color.WHITE);
            intersectControl.addItemListener(e -> toggleIntersection());
            overrideControl = new OverrideControl();
            overrideControl.setBackground(Color.WHITE);
            overrideControl.addItemListener(e -> toggleOverride());

            // Hidden by default for each cell; it is shown only for an invalid TypeId row.
            warningIcon = new JLabel(VectorIcons.get("warning").setColor(IgnitionLookAndFeel.Colors.IconWarning));

            add(intersectControl);
            add(overrideControl);
            add(warningIcon);

            holder = new JPanel(new MigLayout("ins 0, gap 0 0, fill"));
            holder.setBackground(Color.WHITE);
            holder.setBorder(null);
            // The holder takes all the spare width and right-aligns the value component.
            add(holder, "growx, push, alignx r");

            // Starts with no icon; setIcon controls both the icon and the visibility.
            editorButton = new EditorButton(null);
            editorButton.setBackground(Color.WHITE);
            add(editorButton);
            // The button has two listeners: this one forwards the click to the action, and
            // EditorButton's own listener dismisses the tooltip.
            editorButton.addActionListener(this::buttonClicked);
        }

        public void setAction(CompositeEditorAction action) {
            // The action configures the panel first, which sets the button's icon and visibility,
            // and is stored only after that.
            action.configure(this);
            this.action = action;
        }

        public void setPaused(boolean value) {
            this.paused = value;
        }

        public boolean isEditorButtonVisble() {
            return editorButton.isVisible();
        }

        public void setIntersectionEnabled(boolean value) {
            intersectControl.setVisible(value);
        }

        public boolean isOverrideEnabled() {
            return overrideControl.isVisible();
        }

        public void setOverrideEnabled(boolean value) {
            overrideControl.setVisible(value);
        }

        public boolean isIntersectionEnabled() {
            return intersectControl.isVisible();
        }

        public void setIntersected(boolean value) {
            intersectControl.setSelected(value);
        }

        public void setOverridden(boolean value) {
            overrideControl.setSelected(value);
        }

        public void setWarningVisible(boolean isVisible) {
            warningIcon.setVisible(isVisible);
        }

        public void setIcon(Icon icon) {
            editorButton.setIcon(icon);
            // A null icon hides the button; the width calculation in getCurrentComponent depends
            // on this visibility.
            editorButton.setVisible(icon != null);
        }

        public void setCurrentProperty(PropWrapper property) {
            curProp = property;
        }

        public void setComponent(Component c) {
            // A null component leaves the holder empty but keeps the previous currentComp.
            holder.removeAll();

            if (c != null) {
                holder.add(c, "push, grow, alignx r");

                currentComp = c;
                // Re-enabled on every cell because toggleOverride may have disabled a component
                // shared through the editor caches.
                currentComp.setEnabled(true);
            }
        }

        @Override
        public String getToolTipText() {
            // Suppresses tooltips for the whole panel.
            return null;
        }

        protected void buttonClicked(ActionEvent e) {
            if (action != null) {
                action.actionPerformed((Component) e.getSource(), curProp);
            }
        }

        protected void intersectionToggled(boolean selected, PropWrapper prop) {
            // Unchecking reverts the property and ends editing; checking does nothing.
            if (!selected) {
                controller.revertProperty(prop.getProperty());
                fireEditingCanceled();
            }
        }

        /**
         * Checking writes the current value back with the second argument true, which makes it a
         * local override. Unchecking removes the local value from the target and notifies the
         * wrapper. Both paths end editing.
         */
        protected void overrideToggled(boolean selected, PropWrapper prop) {
            if (selected) {
                // setting the value to the same is essentially an override action
                prop.setValue(prop.getValue(), true);
            }
            else {
                controller.getTarget().remove(prop.getProperty());
                prop.onValueChange();
            }
            fireEditingCanceled();
        }

        protected void toggleOverride() {
            // The value component is enabled only while the override is checked.
            if (!paused && isOverrideEnabled() && currentComp != null) {
                boolean v = overrideControl.isSelected();
                currentComp.setEnabled(v);
                overrideToggled(v, curProp);
            }
        }

        protected void toggleIntersection() {
            if (!paused && isIntersectionEnabled()) {
                intersectionToggled(intersectControl.isSelected(), curProp);
            }
        }

        class EditorButton extends JideButton implements ActionListener {

            public EditorButton(Icon icon) {
                super(icon);

                init();
            }

            protected void init() {
                setMargin(new Insets(1, 1, 1, 1));
                setFocusable(false);

                addActionListener(this);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                //get the action responding component
                Component source = (Component) e.getSource();

                //remove tooltip
                MouseListener[] listeners = source.getMouseListeners();
                // A synthetic MOUSE_EXITED event is delivered to every mouse listener, last
                // registered first, to dismiss the tooltip after a click.
                MouseEvent me = new MouseEvent(source, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false);
                for (int i = listeners.length - 1; i >= 0; i--) {
                    listeners[i].mouseExited(me);
                }
            }
        }
    }

    protected void configureMenuForProperty(JPopupMenu menu, PropWrapper property) {
        // A null value class limits this to editors that the property itself declares, so
        // type-registered editors add no menu entry.
        CustomPropertyEditor custom = getCustomEditor(property.getProperty(), null);
        if (custom != null) {
            // A blank menu title key from the editor falls back to the default binding edit title.
            String key = StringUtils.defaultIfBlank(custom.getMenuTitleKey(), "TagEditor.PropertyBinding.Edit.Name");
            menu.add(new AbstractAction(BundleUtil.get().getStringLenient(key), customEditorIcon) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    customEditorOpened(property.getProperty(), custom);
                }
            });
        }
    }

    /**
     * Strategy that decides the button's icon and click behaviour; configure runs when the action
     * is set, and actionPerformed runs on each click.
     */
    protected abstract class CompositeEditorAction {
        abstract void configure(CompositeEditor editor);

        abstract void actionPerformed(Component owner, PropWrapper currentProperty);
    }

    /**
     * Hides the button and ignores clicks.
     */
    protected class NonEditorAction extends CompositeEditorAction {

        @Override
        void configure(CompositeEditor editor) {
            editor.setIcon(null);
        }

        @Override
        void actionPerformed(Component owner, PropWrapper currentProperty) {
        }

    }

    protected class MenuEditorAction extends CompositeEditorAction {
        @Override
        void configure(CompositeEditor editor) {
            editor.setIcon(bindIcon);
        }

        @Override
        void actionPerformed(Component owner, PropWrapper currentProperty) {
            // A new menu is built on every click, so its entries reflect the clicked property.
            JPopupMenu menu = new JPopupMenu();
            configureMenuForProperty(menu, currentProperty);

            menu.show(owner, 16, 0);
        }
    }

    protected class CustomEditorAction extends CompositeEditorAction {
        CustomPropertyEditor<?> editor;

        public CustomEditorAction(CustomPropertyEditor<?> editor) {
            this.editor = editor;
        }

        @Override
        void configure(CompositeEditor editor) {
            editor.setIcon(customEditorIcon);
        }

        @Override
        void actionPerformed(Component owner, PropWrapper currentProperty) {
            customEditorOpened(currentProperty.getProperty(), editor);
        }
    }

    /**
     * Placeholder for editors that failed to load; it initializes nothing, shows "[Unknown
     * Editor]" and never commits.
     */
    protected class ErroredCustomEditor extends CustomPropertyEditor<PropertyConfigurationController> {
        @Override
        public void initialize(PropertyConfigurationController controller, Property p) {
        }

        @Override
        public String getDisplayValue(PropertyConfigurationController controller, Property p) {
            return "[Unknown Editor]";
        }

        @Override
        public boolean commit(PropertyConfigurationController controller, Property p) throws Exception {
            return false;
        }
    }
}
