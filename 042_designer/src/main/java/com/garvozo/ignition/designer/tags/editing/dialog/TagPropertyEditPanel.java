/*
 * Property table for editing a tag's configuration, built on the generic config property edit
 * panel with the tag controller as its target. It registers selectors for OPC items, tag paths and
 * expressions. When the controller supports bindings, it adds binding items to each property's
 * context menu. It also checks edits: data type changes adjust the format string, and names and
 * type IDs are validated, with the type ID result pushed into the controller and the structure
 * tree. Property changes, category selection and description updates are forwarded to the
 * TagEditParent, which marks itself modified and reacts to the events.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.ExpressionTypeProperties;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.DefaultPropertyPane;
import com.garvozo.ignition.designer.propertyeditor.config.ConfigPropertyEditPanel;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.propertyeditor.config.table.ConfigPropertyTable;
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.editing.TagEditParent;
import com.garvozo.ignition.designer.tags.editing.dialog.prop.TagPropEditFrame;
import com.garvozo.ignition.designer.tags.editing.event.ResetDescriptionEvent;
import com.garvozo.ignition.designer.tags.editing.event.SelectCategoryEvent;
import com.garvozo.ignition.designer.tags.editing.event.UpdateDescriptionEvent;
import com.garvozo.ignition.designer.tags.editing.propeditors.expression.TagExpressionPropertyEditor;
import com.garvozo.ignition.designer.tags.editing.propeditors.helpers.OpcSelectorEditor;
import com.garvozo.ignition.designer.tags.editing.propeditors.helpers.TagSelectorEditor;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.swing.JideMenu;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class TagPropertyEditPanel extends ConfigPropertyEditPanel<TagEditController> {
    /**
     * These properties never offer binding, whatever the controller supports.
     */
    private static List<Property> NOT_BINDABLE_PROPS =
        List.of(WellKnownTagProps.Name, WellKnownTagProps.TypeId, ExpressionTypeProperties.Expression);

    /**
     * The enclosing editor: it supplies the controller, the target, the frame and the validation
     * hooks, and it receives events.
     */
    private final TagEditParent parentComponent;

    public TagPropertyEditPanel(DesignerContext context, TagEditParent parentComponent) {
        super(context, true);

        this.parentComponent = parentComponent;

        // Only the OPC selector is given an icon; the tag path and expression editors register
        // without one.
        registerEditor("__opc", OpcSelectorEditor.class.getCanonicalName(), VectorIcons.get("plc"));
        registerEditor("__tagpath", TagSelectorEditor.class.getCanonicalName(), null);
        registerEditor("__expr", TagExpressionPropertyEditor.class.getCanonicalName(), null);
    }

    @Override
    protected ConfigPropertyEditTable createTable() {
        return new TagPropertyEditTable();
    }

    @Override
    protected DefaultPropertyPane createPane(ConfigPropertyTable table) {
        return new TagPropertyPane(table);
    }

    /**
     * Registers on both the editor and the renderer, so a property is drawn and edited with the
     * same well-known editor.
     */
    private void registerEditor(String id, String clazz, Icon editorIcon) {
        editor.registerWellKnownEditor(id, clazz, editorIcon);
        renderer.registerWellKnownEditor(id, clazz, editorIcon);
    }

    @Override
    protected void onBeforePropertyChange(Property<?> prop, Object oldValue, Object newValue)
        throws PropertyVetoException {
        super.onBeforePropertyChange(prop, oldValue, newValue);

        // Acts only on a direct data type value, not a binding, and only when the format string is
        // not bound, so a bound format string is never overwritten.
        if (WellKnownTagProps.DataType.equals(prop) &&
            !(newValue instanceof BoundValue) &&
            !getTarget().getTarget().isBound(WellKnownTagProps.FormatString)) {

            // ensures that if a tag's data type changes to or from a Date/Time type,
            // a fitting format string is applied

            if (isDateType(oldValue) && !isDateType(newValue)) {
                // Moving away from a date type, e.g. from DateTime to a non-date type, restores
                // the format string's default.
                getTarget().getTarget().set(
                    WellKnownTagProps.FormatString,
                    WellKnownTagProps.FormatString.getDefaultValue()
                );

                // Rebuilding the model makes the table show the changed format string.
                rebuildModel();
            }
            else if (!isDateType(oldValue) && isDateType(newValue)) {
                // Moving from a non-date type to a date type applies a date-time pattern.
                getTarget().getTarget().set(WellKnownTagProps.FormatString, "yyyy-MM-dd h:mm:ss aa");

                rebuildModel();
            }
            else {
                // Date-to-date and non-date-to-non-date changes leave the format string alone and
                // only queue a repaint on the event thread.
                EventQueue.invokeLater(() -> table.repaint());
            }
        }
    }

    private boolean isDateType(Object value) {
        // Scalar and array date types both count, so a change from DateTime to DateTimeArray takes
        // the repaint branch.
        return DataType.DateTime.equals(value) || DataType.DateTimeArray.equals(value);
    }

    @Override
    protected void showCustomEditor(Property<?> prop, CustomPropertyEditor editor) {
        super.showCustomEditor(prop, editor);
    }

    @Override
    protected void configureMenuForProperty(JPopupMenu menu, PropWrapper property) {
        // Without binding support, the menu is left as the base class built it.
        if (getTarget().supportsBindings()) {
            // The separator is added only after existing items, so the binding items never start
            // the menu with a divider.
            if (menu.getComponentCount() > 0) {
                menu.addSeparator();
            }

            menu.add(new BaseAction("TagEditor.PropertyBinding.Menu.Edit") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Commits any cell edit in progress first, so the pending value is not lost
                    // when the binding editor opens.
                    stopCellEditing();

                    TagEditController c = parentComponent.getController();
                    if (c != null) {
                        // The callback repaints and reruns onPropertyChanged, which also marks the
                        // parent modified once the binding has been edited.
                        TagPropEditFrame.Manager.openPropertyBinding(
                            property.getProperty(),
                            c,
                            context,
                            parentComponent.getFrame(),
                            () -> {
                                table.repaint();
                                TagPropertyEditPanel.this.onPropertyChanged(property.getProperty());
                            }
                        );
                    }
                }
            });

            menu.add(new BaseAction("TagEditor.PropertyBinding.Menu.NoBinding") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Any edit in progress is discarded rather than committed, because the
                    // property is about to be reset.
                    cancelEdit();

                    BoundPropertySet target = parentComponent.getTarget();
                    if (target != null) {
                        Property<?> prop = property.getProperty();
                        boolean custom = isCustomProperty(prop);

                        target.remove(prop);

                        //
                        // For a custom property, set a type-correct initial value
                        // after removing the binding.
                        //
                        if (custom) {
                            parentComponent.getTarget().set(new PropertyValue(
                                prop,
                                TypeUtilities.getInitValueForClass(prop.getType())
                            ));
                        }

                        // Tells the row wrapper that the value changed, so the row reflects the
                        // removed binding.
                        property.onValueChange();
                    }
                }
            });

            JideMenu paramMenu = new JideMenu(
                BundleUtil.i18n("TagEditor.PropertyBinding.Menu.Parameter.Name")
            );
            // The submenu lists the controller's sorted parameter names; when there are none, it
            // is added empty.
            String[] bindables = parentComponent.getController().getBindables();
            if (bindables != null) {
                for (String p : bindables) {
                    paramMenu.add(new ParameterAction(property, p));
                }
            }
            menu.add(paramMenu);
        }
    }

    @Override
    protected Component getParentFrame() {
        return parentComponent.getFrame();
    }

    /**
     * Menu action for one parameter name that writes a "{name}" reference into the property as a
     * parameter binding.
     */
    protected class ParameterAction extends AbstractAction {
        PropWrapper wrapper;
        String param;

        public ParameterAction(PropWrapper property, String param) {
            super(param);
            this.wrapper = property;
            this.param = param;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // String properties with a text editor get the reference inserted or appended; every
            // other property has its value replaced.
            if (wrapper.getProperty().getType() == String.class &&
                editor.isTextEditor()) {

                if (table.isEditing()) {
                    // During a cell edit, the reference replaces the editor's selected text, e.g.
                    // selecting "x" and choosing parameter "a" leaves "{a}" in its place.
                    editor.replaceSelectedText(String.format("{%s}", param));
                }
                else {
                    stopCellEditing();

                    // With no edit open, an existing binding is unwrapped to its text and the
                    // reference is appended, e.g. binding text "tank{a}" plus parameter "b" gives
                    // "tank{a}{b}".
                    Object currentValue = wrapper.getValue();
                    if (currentValue instanceof BoundValue) {
                        currentValue = ((BoundValue) currentValue).getBinding();
                    }

                    wrapper.setValue(
                        new BoundValue("parameter", currentValue + String.format("{%s}", param)),
                        false
                    );
                }
            }
            else {
                // For any other property the edit is cancelled and the value becomes a binding of
                // just the reference, discarding the previous value.
                cancelEdit();
                wrapper.setValue(
                    new BoundValue("parameter", String.format("{%s}", param)),
                    false
                );
            }
        }
    }

    @Override
    protected boolean isPropertyBindable(Property prop) {
        // A property is bindable only when it is outside the exclusion list and the controller
        // supports bindings.
        return !NOT_BINDABLE_PROPS.contains(prop) &&
            getTarget().supportsBindings();
    }

    @Override
    protected boolean isPropertyVisible(TagEditController target, Property<?> prop) {
        // The name is hidden when the controller edits an intersection; every other property stays
        // visible.
        if (WellKnownTagProps.Name.equals(prop) && target.isIntersection()) {
            return false;
        }

        return true;
    }


    @Override
    protected boolean isPropertyMutable(TagEditController target, Property<?> prop) {
        // Editable only when both the parent and the shared edit utility allow it.
        return parentComponent.isMutable(prop) &&
            PropertyEditUtilsKt.isPropertyEditable(target, prop);
    }

    @Override
    protected boolean isPropertyMetaMutable(TagEditController target, Property<?> prop) {
        // Meta editing is allowed only for properties the model does not define.
        return !target.getModel().isModelProperty(prop);
    }

    @Override
    protected List<?> filterOptions(Property<?> prop, Collection<?> options) {
        // Copies the options into a mutable list, so entries can be removed without touching the
        // caller's collection.
        List ret = Lists.newArrayList(options);

        // special logic for selecting Type IDs for udt instances, we remove ourself from dropdown suggestions
        if (WellKnownTagProps.TypeId.equals(prop)) {
            BoundPropertySet target = getTarget().getTarget();

            if (TagObjectType.UdtType.equals(target.get(WellKnownTagProps.TagType))) {
                // Builds this UDT type's own path from the non-type form of the parent path plus
                // the tag's name, in partial string form, then drops it so a type cannot list
                // itself.
                String thisType =
                    TagConstants.makeNonTypePath(getTarget().getParentPath())
                        .getChildPath(target.get(WellKnownTagProps.Name)).toStringPartial();

                ret.remove(thisType);
            }
        }

        return ret;
    }

    @Override
    protected boolean validateEdit(Property<?> prop, Object newValue) {
        // A parent-supplied validator takes over completely, and none of the checks below run.
        if (parentComponent.getEditValidator() != null) {
            return parentComponent.getEditValidator().apply(prop, newValue);
        }

        // check if the name is valid
        if (WellKnownTagProps.Name.equals(prop) &&
            !TagUtilities.isValidName(newValue == null ? null : newValue.toString())) {
            return false;
        }

        // The tag type is read from the parent's current target to tell UDT types apart from UDT
        // instances in the checks below.
        TagObjectType tagType = parentComponent.getTarget().get(WellKnownTagProps.TagType);
        boolean isUdt = TagObjectType.UdtType.equals(tagType);
        boolean isUdtInstance = TagObjectType.UdtInstance.equals(tagType);

        // check if we are renaming this UDT type to match its type ID, which is invalid
        if (WellKnownTagProps.Name.equals(prop) && isUdt) {
            String typeId = parentComponent.getTarget().get(WellKnownTagProps.TypeId);

            if (typeId != null && typeId.equals(newValue == null ? null : newValue.toString())) {
                // A type named the same as its type ID marks the parent data type as a
                // configuration error, but the edit is still accepted because the method goes on
                // to return true.
                parentComponent.getController().setValidParentDataType(QualityCode.Error_Configuration);

                // Fires an update for the TypeId row so it redraws with the new validity.
                firePropertyValueUpdated(WellKnownTagProps.TypeId.getName());

                // Only the last selected structure node is marked invalid here.
                parentComponent.getTagStructurePanel().ifPresent(p ->
                    p.getLastSelectedStructureNode().setValid(false));
            }
        }
        // else validate the type ID and mark the selected nodes accordingly
        else if (WellKnownTagProps.TypeId.equals(prop)) {
            String dataTypePath = newValue == null
                ? null
                : newValue.toString();

            // The parent decides the quality; by default every path is Good.
            QualityCode qc = parentComponent.validateTypePath(dataTypePath, isUdtInstance);

            // Stored on the controller, where getValidParentDataType reads it back.
            parentComponent.getController().setValidParentDataType(qc);

            parentComponent.getTagStructurePanel().ifPresent(p -> {
                // Valid means neither an error nor Bad_NotFound, e.g. Good marks every selected
                // node valid and Bad_NotFound marks them all invalid.
                boolean isValid = !qc.isError() && qc.isNot(QualityCode.Bad_NotFound);

                p.getSelectedNodesRaw().forEach(node -> node.setValid(isValid));
            });
        }

        // Reaching this point accepts the edit, including type edits whose checks only flag nodes.
        return true;
    }

    @Override
    public void onPropertyChanged(Property<?> prop) {
        super.onPropertyChanged(prop);

        // Every change reported here flags the enclosing editor as modified.
        parentComponent.markModified();
    }

    @Override
    protected void showCategory(Property<?> prop) {
        // Category selection is sent to the parent as an event instead of being handled here.
        parentComponent.fireEvent(new SelectCategoryEvent(prop));
    }

    public class TagPropertyEditTable extends ConfigPropertyEditTable {
        /**
         * Preferred width of the name column, in pixels, applied at first display.
         */
        private static final int nameColInitialWidth = 185;

        /**
         * Category rows get an expand or collapse icon that follows the row's state and fixed
         * look-and-feel colors, which are applied even when the row is selected.
         */
        private final DefaultTableCellRenderer categoryRenderer = new DefaultTableCellRenderer() {
            private final Icon expanded = getCategoryExpandedIcon();
            private final Icon collapsed = getCategoryCollapsedIcon();
            private final Border border = new EmptyBorder(0, 2, 0, 0);

            @Override
            public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                com.jidesoft.grid.Property r = (com.jidesoft.grid.Property) getRowAt(row);
                setIcon(r.isExpanded() ? expanded : collapsed);
                setBorder(border);

                setBackground(IgnitionLookAndFeel.Colors.Base300);
                setForeground(IgnitionLookAndFeel.Colors.Base900);
                return this;
            }
        };

        public TagPropertyEditTable() {
            super();
            // Columns are not rebuilt from the model, so the widths set below survive model
            // changes.
            setAutoCreateColumnsFromModel(false);
            setHideMargin(true);

            // column widths are set once the table has first been displayed
            EDTUtil.invokeAfterFirstDisplayed(this, () -> {
                // Sizing waits for first display because only then is the total width known, e.g.
                // a 500-pixel table gives 185 to the name column and 315 to the value column.
                int total = getColumnModel().getTotalColumnWidth();

                getColumnModel().getColumn(0).setPreferredWidth(TagPropertyEditTable.nameColInitialWidth);
                getColumnModel().getColumn(1).setPreferredWidth(total - TagPropertyEditTable.nameColInitialWidth);
            });
        }

        @Override
        public TableCellRenderer getActualCellRenderer(int row, int column) {
            // Category rows use the custom renderer; all other rows use the base one.
            if (((com.jidesoft.grid.Property) getRowAt(row)).isCategoryRow()) {
                return categoryRenderer;
            }
            else {
                return super.getActualCellRenderer(row, column);
            }
        }
    }

    public class TagPropertyPane extends DefaultPropertyPane {

        public TagPropertyPane(PropertyTable table) {
            super(table);
        }

        public void updateDescription() {
            // Reads the property at the selected row; when no property is found there, the
            // description is reset.
            com.jidesoft.grid.Property prop = ((PropertyTableModel) TagPropertyEditPanel.this.table.getModel())
                .getPropertyAt(TagPropertyEditPanel.this.table.getSelectedRow());

            if (prop != null) {
                updateDescription(prop.getDisplayName(), prop.getDescription());
            }
            else {
                resetDescription();
            }
        }

        protected void updateDescription(String name, String desc) {
            // Events only go through the parent, so with no parent the description is left
            // unchanged.
            if (parentComponent != null) {
                parentComponent.fireEvent(new UpdateDescriptionEvent(name, desc));
            }
        }

        protected void resetDescription() {
            if (parentComponent != null) {
                parentComponent.fireEvent(ResetDescriptionEvent.INSTANCE);
            }
        }
    }
}
