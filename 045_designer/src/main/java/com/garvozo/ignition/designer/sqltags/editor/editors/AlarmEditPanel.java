package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.IntersectedAlarmDefinition;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.DefaultPropertyPane;
import com.garvozo.ignition.designer.propertyeditor.config.table.DefaultPropertyTable;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * The right side of the classic tag editor's alarm page: the settings of the alarms selected in
 * the alarm list, as a property table. With several alarms selected, the table shows and edits
 * their shared settings. The rows are the common alarm settings, those of the alarm's mode, the
 * tag provider's extended alarm properties and any other property the alarm holds; changing the
 * mode changes the rows. The notification pipeline settings offer the pipelines known to the
 * gateway.
 * <p>
 * A setting can be bound to a tag instead of holding a value: the bind button picks the tag with
 * the tag chooser of the page, and the unbind button puts the value back.
 * <p>
 * Every change of a setting is announced as a property change named after the setting (with the
 * old and new value); a new alarm name is announced as "alarmName" with the old name as old value,
 * so the page can file the alarm under its new name. A name already used by another alarm is
 * refused. Inherited alarms can only be edited once they are overridden.
 */
public class AlarmEditPanel extends JPanel {

    private final TagReferenceSelectionFactory refFactory;
    private final PropertyTable table;
    private final JLabel title = new JLabel();
    private final Action bindAction;
    private final Action unbindAction;

    private TagEditController controller;
    private AlarmConfiguration config;
    /**
     * The selected alarms; target is that alarm, an intersection over several, or null when none
     * are selected.
     */
    private List<AlarmDefinition> rawTargets = new ArrayList<>();
    private AlarmDefinition target;

    public AlarmEditPanel(DesignerContext context, TagReferenceSelectionFactory refFactory) {
        super(new MigLayout("fill, ins 0, gap 0"));
        this.refFactory = refFactory;

        table = new DefaultPropertyTable();
        table.setClickCountToStart(1);
        PropertyPane pane = new DefaultPropertyPane(table);
        pane.setPreferredSize(new Dimension(125, 300));

        bindAction = new AbstractAction(null, VectorIcons.get("binding")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                bindSelectedToTag();
            }
        };
        bindAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("TagEditor.Alerting.PropertyBinding.Mode.Tag"));
        unbindAction = new AbstractAction(null, VectorIcons.get("disabled")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                unbindSelected();
            }
        };
        unbindAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("TagEditor.Alerting.PropertyBinding.Mode.None"));
        // Both start disabled; refreshBindActions enables them from the selected row.
        bindAction.setEnabled(false);
        unbindAction.setEnabled(false);
        pane.getToolBar().add(new JideButton(bindAction));
        pane.getToolBar().add(new JideButton(unbindAction));
        table.getSelectionModel().addListSelectionListener(e -> refreshBindActions());

        add(title, "wrap");
        add(pane, "push, grow");
        refreshTitle();
    }

    /**
     * Sets the tag and its (editable) alarm configuration; call before {@link #setAlarms}.
     */
    public void init(TagEditController controller, AlarmConfiguration config) {
        this.controller = controller;
        this.config = config;
        // A new tag or configuration drops the previous selection.
        setAlarms(null);
    }

    /**
     * Shows the given alarms of the configuration; null or empty shows none.
     */
    public void setAlarms(List<AlarmDefinition> alarms) {
        // Cancels an unfinished cell edit, so its value is not written to the newly shown alarms.
        if (table.getCellEditor() != null) {
            table.getCellEditor().cancelCellEditing();
        }
        rawTargets = alarms == null ? new ArrayList<>() : new ArrayList<>(alarms);
        if (rawTargets.isEmpty()) {
            target = null;
        } else {
            target = rawTargets.size() == 1 ? rawTargets.get(0) : new IntersectedAlarmDefinition(rawTargets);
        }
        rebuildModel();
        refreshTitle();
        // The whole table is locked while any selected inherited alarm is not overridden.
        table.setEnabled(isEditable());
        refreshBindActions();
    }

    /**
     * Ends any edit in progress, so that its value is written to the alarm.
     */
    public void commit() {
        if (target != null && table.getCellEditor() != null) {
            // Stopping the edit writes the cell's value through the row's setValue.
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Inherited alarms are read only until every selected one is overridden.
     */
    private boolean isEditable() {
        // A tag that does not inherit, or an empty selection, is always editable; one inherited
        // alarm not yet overridden locks the whole selection.
        if (target == null || config == null || controller == null || !controller.isInherited()) {
            return true;
        }
        for (AlarmDefinition d : rawTargets) {
            if (config.isInherited(d) && !config.isOverridden(d)) {
                return false;
            }
        }
        return true;
    }

    private void refreshTitle() {
        if (target == null) {
            title.setText(BundleUtil.i18n("tags.CustomEditor.Alarming.title.none"));
        } else if (rawTargets.size() > 1) {
            title.setText(BundleUtil.i18n("tags.CustomEditor.Alarming.title.multipleAlarms", rawTargets.size()));
        } else {
            title.setText(BundleUtil.i18n("tags.CustomEditor.Alarming.title.singleAlarm", target.getName()));
        }
    }

    private void rebuildModel() {
        List<com.jidesoft.grid.Property> rows = new ArrayList<>();
        if (target != null) {
            for (AlarmProperty<?> p : propertiesForTarget()) {
                // The name row has its own rename rules.
                rows.add(CommonAlarmProperties.Name.equals(p) ? new NameRow() : new Row<>(p));
            }
        }
        // A fresh model each time, since the rows depend on the alarm's mode.
        table.setModel(new PropertyTableModel<>(rows));
        table.expandAll();
    }

    /**
     * The common settings, then those of the alarm's mode, the extended alarm properties of the
     * tag provider, and any other alarm property the alarm holds.
     */
    private List<AlarmProperty<?>> propertiesForTarget() {
        List<AlarmProperty<?>> ret = new ArrayList<>(CommonAlarmProperties.CONFIG_PROPS);
        // Every mode's settings are taken out here; only those of the alarm's own mode are added
        // back below.
        ret.removeAll(AlarmModeProperties.MODE_PROPERTIES);

        // An alarm without a mode is shown with the Equality settings.
        AlarmMode mode = target.getNonNull(AlarmModeProperties.Mode, AlarmMode.Equality);
        Collection<AlarmProperty<?>> modeProps = mode.getProperties();
        if (modeProps != null) {
            ret.addAll(modeProps);
        }

        AlarmProperty<?>[] extended = controller == null ? null
            : controller.getEditResources(false).get(TagEditResources.ALARM_EXT_PROPERTIES);
        if (extended != null) {
            for (AlarmProperty<?> p : extended) {
                // Skips properties already listed, so no row appears twice.
                if (!ret.contains(p)) {
                    ret.add(p);
                }
            }
        }

        for (Property<?> p : target.getProperties()) {
            // Other held properties are added too, except settings belonging to modes, which would
            // otherwise reappear for a mode not in use.
            if (p instanceof AlarmProperty<?> ap && !ret.contains(ap) && !AlarmModeProperties.MODE_PROPERTIES.contains(ap)) {
                ret.add(ap);
            }
        }
        return ret;
    }

    private String[] pipelines() {
        String[] names = controller == null ? null
            : controller.getEditResources(false).get(TagEditResources.ALARM_PIPELINES);
        List<String> ret = new ArrayList<>();
        // The empty first entry lets a pipeline setting be cleared; blank names are dropped.
        ret.add("");
        if (names != null) {
            for (String n : names) {
                if (!StringUtils.isBlank(n)) {
                    ret.add(n);
                }
            }
        }
        return ret.toArray(new String[0]);
    }

    private Row<?> selectedRow() {
        int row = table.getSelectedRow();
        // Null for no selection, no alarm, or a table row that is not an alarm setting.
        if (row < 0 || target == null || !(table.getModel() instanceof PropertyTableModel<?> model)) {
            return null;
        }
        Object p = model.getPropertyAt(row);
        return p instanceof Row<?> r ? r : null;
    }

    private void refreshBindActions() {
        Row<?> row = selectedRow();
        boolean editable = target != null && isEditable();
        bindAction.setEnabled(editable && row != null && row.isBindable());
        unbindAction.setEnabled(editable && row != null && row.isBound());
    }

    private void bindSelectedToTag() {
        Row<?> row = selectedRow();
        if (row == null || refFactory == null) {
            return;
        }
        // Finishes any cell edit so it is written before the binding takes over the setting.
        commit();
        TagSelectionComponent chooser = refFactory.createComponent();
        chooser.reset();
        int result = JOptionPane.showConfirmDialog(this, (Component) chooser,
            BundleUtil.get().getStringLenient("TagEditor.Alerting.PropertyBinding.Mode.Tag"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // The path is read even on cancel, but used only on OK with a tag chosen.
        TagPath path = chooser.getSelectedTagPath();
        if (result == JOptionPane.OK_OPTION && path != null) {
            Object old = row.getValue();
            target.setBoundProperty(row.alarmProperty, new BoundAlarmProperty(path.toStringFull(), BoundAlarmProperty.BindType.Tag));
            // The new value is the binding as text, since a bound row reads that way.
            firePropertyChange(row.alarmProperty.getName(), old, row.getValue());
            // Rebuilt so the row shows as a bound, read-only text setting.
            rebuildModel();
        }
        refreshBindActions();
    }

    private void unbindSelected() {
        Row<?> row = selectedRow();
        if (row == null || !row.isBound()) {
            return;
        }
        Object old = row.getValue();
        // Once unbound, the row reads the alarm's value or the property default again.
        target.remove(row.alarmProperty);
        firePropertyChange(row.alarmProperty.getName(), old, row.getValue());
        rebuildModel();
        refreshBindActions();
    }

    /**
     * One setting of the shown alarm(s). A bound setting shows its binding, as text, and cannot be
     * edited in the table.
     */
    private class Row<T> extends com.jidesoft.grid.Property {
        final AlarmProperty<T> alarmProperty;

        Row(AlarmProperty<T> alarmProperty) {
            this.alarmProperty = alarmProperty;
            // Falls back to the property name, the category "Other" and an empty description.
            setName(alarmProperty.getDisplayName() == null ? alarmProperty.getName() : alarmProperty.getDisplayName().toString());
            setCategory(alarmProperty.getCategory() == null ? "Other" : alarmProperty.getCategory().toString());
            setDescription(alarmProperty.getDescription() == null ? "" : alarmProperty.getDescription().toString());
            if (isPipeline()) {
                // Editable, so a pipeline not in the list can still be typed.
                JComboBox<String> combo = new JComboBox<>(pipelines());
                combo.setEditable(true);
                setCellEditor(new DefaultCellEditor(combo));
            } else if (alarmProperty.getType() != null && alarmProperty.getType().isEnum()) {
                setCellEditor(new DefaultCellEditor(new JComboBox<>(alarmProperty.getType().getEnumConstants())));
            } else if (alarmProperty.getType() == Boolean.class) {
                // True and false are picked from a list rather than typed.
                setCellEditor(new DefaultCellEditor(new JComboBox<>(new Object[]{Boolean.TRUE, Boolean.FALSE})));
            } else if (alarmProperty.getType() != null) {
                setCellEditor(CellEditorManager.getEditor(alarmProperty.getType()));
            }
        }

        private boolean isPipeline() {
            return CommonAlarmProperties.ActivePipeline.equals(alarmProperty)
                || CommonAlarmProperties.ClearPipeline.equals(alarmProperty)
                || CommonAlarmProperties.AckPipeline.equals(alarmProperty);
        }

        boolean isBound() {
            return target != null && target.isPropertyBound(alarmProperty);
        }

        boolean isBindable() {
            // The name and the mode cannot be bound to a tag.
            return !CommonAlarmProperties.Name.equals(alarmProperty) && !AlarmModeProperties.Mode.equals(alarmProperty);
        }

        @Override
        public Class<?> getType() {
            // A bound setting shows its binding text, so its type is String whatever the
            // property's type.
            return isBound() ? String.class : alarmProperty.getType();
        }

        @Override
        public boolean isEditable() {
            return target != null && !isBound() && AlarmEditPanel.this.isEditable();
        }

        @Override
        public Object getValue() {
            if (target == null) {
                return alarmProperty.getDefaultValue();
            } else if (isBound()) {
                return target.getBoundProperty(alarmProperty).getStringRepresentation();
            }
            return target.getOrDefault(alarmProperty);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void setValue(Object value) {
            if (target == null || isBound()) {
                return;
            }
            Object oldValue = getValue();
            // Coerces the cell's value to the property type, such as typed text to a number.
            T newValue = (T) TypeUtilities.coerce(value, alarmProperty.getType());
            // An unchanged value writes nothing and fires no event.
            if (TypeUtilities.equals(oldValue, newValue)) {
                return;
            }
            target.set(alarmProperty, newValue);
            if (AlarmModeProperties.Mode.equals(alarmProperty)) {
                // A new mode changes which settings apply, so the rows are rebuilt.
                rebuildModel();
            }
            firePropertyChange(alarmProperty.getName(), oldValue, newValue);
        }
    }

    /**
     * The alarm's name: only a single alarm can be renamed, not to a name another alarm has.
     */
    private class NameRow extends Row<String> {
        NameRow() {
            super(CommonAlarmProperties.Name);
        }

        @Override
        public boolean isEditable() {
            // Several alarms at once cannot be renamed, nor can an alarm with a blank name.
            return target != null && rawTargets.size() == 1 && !StringUtils.isBlank(target.getName())
                && AlarmEditPanel.this.isEditable();
        }

        @Override
        public Object getValue() {
            return target == null ? null : target.getName();
        }

        @Override
        public void setValue(Object value) {
            if (target == null) {
                return;
            }
            String oldName = target.getName();
            String newName = TypeUtilities.toString(value);
            // A blank or unchanged name is ignored, keeping the old one.
            if (StringUtils.isBlank(newName) || newName.equals(oldName)) {
                return;
            }
            AlarmDefinition other = config == null ? null : config.get(newName);
            // A name already held by this same alarm is not a clash.
            if (other != null && other != target) {
                ErrorUtil.showError(BundleUtil.get().getStringLenient("TagEditor.Alarming.NameInUse") + ": " + newName);
                return;
            }
            target.setName(newName);
            refreshTitle();
            // Fired as "alarmName", not the setting name, so the page can file the alarm under its
            // new name.
            firePropertyChange("alarmName", oldName, newName);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling the panel unlocks the table only when the selection is also editable.
        table.setEnabled(enabled && isEditable());
    }
}
