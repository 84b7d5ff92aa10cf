/*
 * Provides the tag editor for an alarm configuration, pairing a list of alarm definitions with an
 * edit panel for the ones selected in it. initialize loads the target's configuration, or a new
 * empty one, into both panels as the same object. A list selection change commits the edit panel
 * and hands it the new selection, while edits to override, name, mode or priority refresh the
 * list. commit flushes the edit panel, writes the list's configuration back to the target and
 * reports the isModified flag that both panels' hooks set.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.alarms;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.tags.editing.TagEditController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AlarmPropertyCustomEditor extends CustomPropertyEditor<TagEditController> {

    private final DesignerContext context;
    protected AlarmListPanel alarmList;
    private AlarmEditPanel alarmEdit;
    /**
     * The one configuration object that both panels edit; onNameChange re-keys entries in it
     * directly.
     */
    protected AlarmConfiguration currentCfg = null;
    boolean newConfig = false;

    /**
     * Set by either panel's onModify hook, cleared at the end of initialize and returned by
     * commit.
     */
    public boolean isModified;

    public AlarmPropertyCustomEditor(final DesignerContext context) {
        super();

        this.setLayout(new MigLayout("ins 0, fill"));

        this.context = context;
        initComponents();
    }

    protected void initComponents() {
        JPanel split = new JPanel(new MigLayout("ins 0", "[][]"));

        JPanel alarmPanel = new JPanel( new BorderLayout() );
        // The list panel's hook still runs its own onModify before marking this editor modified
        // and forwarding to this editor's hook.
        alarmList = new AlarmListPanel() {
            protected void onModify() {
                super.onModify();
                isModified = true;
                AlarmPropertyCustomEditor.this.onModify();
            }
        };
        alarmList.setMinimumSize( new Dimension( 200, 10 ) );
        alarmPanel.add( alarmList, BorderLayout.CENTER );

        alarmEdit = new AlarmEditPanel(context) {
            @Override
            protected void onModify() {
                isModified = true;
                AlarmPropertyCustomEditor.this.onModify();
            }
        };
        JPanel alarmSettingPanel = new JPanel( new BorderLayout() );
        alarmSettingPanel.add( alarmEdit, BorderLayout.CENTER );

        // The list takes 30% of the width and the edit panel grows into the rest.
        split.add( alarmPanel, "pushy, growy, w 30%" );
        split.add( alarmSettingPanel, "push, grow" );

        add( split, "push, grow" );

        // Each list selection change goes through updateEditSelection, so the edit panel always
        // shows the current selection.
        alarmList.addSelectedAlarmListener( this::updateEditSelection );
        alarmEdit.addPropertyChangeListener( evt -> {
            // Only these properties change what a list row shows (override icon, name, mode,
            // priority). Override and name changes rebuild the model, which re-reads and re-sorts
            // by name; mode and priority changes only repaint.
            boolean structuralChange = "isOverridden".equals(evt.getPropertyName());
            boolean nameChange = "alarmName".equals(evt.getPropertyName());

            if (structuralChange || nameChange ||
                    AlarmModeProperties.Mode.getName().equalsIgnoreCase(evt.getPropertyName()) ||
                    CommonAlarmProperties.Priority.getName().equalsIgnoreCase(evt.getPropertyName())) {
                if (nameChange) {
                    // The configuration is re-keyed before the list refresh so the rebuilt,
                    // re-sorted model sees the definition under its new name.
                    onNameChange((String) evt.getOldValue(), (String) evt.getNewValue());
                }
                alarmList.refresh(structuralChange || nameChange);
            }
        } );
    }

    @Override
    public void initialize(TagEditController controller, Property property) {
        // With no controller, or when the target holds no value, the editor starts from an empty
        // configuration.
        currentCfg = controller == null ? null :
                (AlarmConfiguration) controller.getTarget().getOrDefault( property );
        if ( currentCfg == null ) {
            currentCfg = new BasicAlarmConfiguration();
            newConfig = true;
        }
        // The adapter's reset callback re-runs initialize with the same controller and property,
        // so after the alarms property is removed the editor reloads whatever the target now
        // reports.
        alarmList.init(new ControllerAdapter(controller, () -> initialize(controller, property)), currentCfg);
        alarmEdit.init( controller, currentCfg );
        // Cleared last, because the init calls may trigger callbacks that set it.
        isModified = false;
    }

    public void setParentFrame( Component parent ) {
        alarmEdit.setParentFrame( parent );
    }

    /**
     * Looks up the definition by its old name, removes that entry and adds the same object back,
     * so it is stored under the name it now reports; if nothing was stored under the old name,
     * only the remove takes place.
     */
    protected void onNameChange( String oldName, String newName ) {
        if ( currentCfg != null ) {
            AlarmDefinition d = currentCfg.get( oldName );
            currentCfg.remove( oldName );
            if ( d != null ) {
                currentCfg.add( d );
            }
        }
    }

    /**
     * Hook for subclasses, called after isModified has been set by either panel.
     */
    protected void onModify() {
    }

    protected void updateEditSelection() {
        List<AlarmDefinition> selected = alarmList.getSelectedAlarms();
        // Committing before setAlarms writes pending field edits to the previously selected
        // definitions instead of losing them or applying them to the new selection.
        alarmEdit.commit();
        alarmEdit.setAlarms( selected );
    }

    @Override
    public String getDisplayValue(TagEditController controller, Property property) {
        // Shows the "none" text when the target has no configuration or it has zero definitions,
        // and otherwise the "configured" text with the count, e.g. 3.
        AlarmConfiguration config = (AlarmConfiguration)controller.getTarget().getOrDefault(property);
        int count = config == null ? 0 : config.getCount();

        if (count == 0) {
            return BundleUtil.i18n("tags.CustomEditor.Alarming.none");
        }
        else {
            return BundleUtil.i18n("tags.CustomEditor.Alarming.configured",count);
        }
    }

    @Override
    @Deprecated
    public boolean commit(TagEditController controller, Property property) throws Exception {
        // The edit panel is committed first so that pending field edits reach the definitions
        // before the configuration is written; the value is written even when isModified is false.
        alarmEdit.commit();
        controller.getTarget().set(new PropertyValue(property, alarmList.getAlarmConfig()));
        return isModified;
    }

    /**
     * Adapts a TagEditController to the list panel's controller interface; with a null controller
     * every query returns false and reset does nothing.
     */
    private class ControllerAdapter implements AlarmListPanel.AlarmListController {

        private final TagEditController controller;
        private final Runnable initEditor;

        private ControllerAdapter(final TagEditController controller, final Runnable initEditor) {
            this.controller = controller;
            this.initEditor = initEditor;
        }


        @Override
        public void reset() {
            if (controller != null) {
                // Removing the alarms property from the target and then reinitializing makes the
                // editor show the target's resulting value.
                controller.getTarget().remove(WellKnownTagProps.Alarms);
                initEditor.run();
            }
        }

        @Override
        public boolean isInherited() {
            return controller != null && controller.isInherited();
        }

        @Override
        public boolean isConfigInherited() {
            return controller != null && controller.getTarget().isInherited(WellKnownTagProps.Alarms);
        }

        @Override
        public boolean isConfigExtended() {
            return controller != null && controller.getTarget().isExtended(WellKnownTagProps.Alarms);
        }
    }
}
