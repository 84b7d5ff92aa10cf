/*
 * A tag editor category that edits a tag's alarm configuration, with an alarm list on the left and
 * an edit panel on the right. init wraps the tag's configuration in one AlarmConfigurationConfig
 * that both panels share. Selecting another alarm in the list first commits pending edits. Changes
 * to the override, name, mode or priority properties in the edit panel refresh the list, and a
 * rename also re-keys the definition. commit writes the edited configuration to the target only
 * when its edit count is above zero, and adds 1 to the count returned by super.commit.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationConfig;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.editors.AlarmEditPanel;
import com.garvozo.ignition.designer.tags.editing.propeditors.alarms.AlarmListPanel;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

public class AlarmCategory extends AbstractTagEditingCategory {

    TagReferenceSelectionFactory tagRefActionFactory;

    AlarmListPanel alarmList;

    AlarmEditPanel alarmEdit;
    DesignerContext context;

    public AlarmCategory(DesignerContext context) {
        this(context, IconUtil.S_32, null);
    }

    public AlarmCategory(DesignerContext context, TagReferenceSelectionFactory refFactory) {
        this(context, IconUtil.S_32, refFactory);
    }

    public AlarmCategory(DesignerContext context, IconUtil.Size iconSize, TagReferenceSelectionFactory refFactory) {
        super("TagEditor.Alerting.TileName", VectorIcons.getInteractive("alarm"));
        this.context = context;
        setLayout(new BorderLayout());
        add(createBanner("TagEditor.Alerting.Title"), BorderLayout.NORTH);
        // A null factory falls back to DefaultTagRefActionFactory, so the edit panel built in
        // initComponents always gets one.
        tagRefActionFactory = refFactory != null ? refFactory : new DefaultTagRefActionFactory(context);
        setName("TagEditor-AlertingCategory");
        // This must come after the factory and context are assigned, because AlarmEditPanel is
        // constructed with both.
        initComponents();
    }


    /**
     * Set up all the components, buttons, etc, for this category and their actions.
     */
    @SuppressWarnings({"unchecked"})
    protected void initComponents() {
        JPanel viewPort = new JPanel(new MigLayout("ins 16, fill"));

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        split.setDividerLocation(0.5);

        JPanel alarmPanel = new JPanel(new BorderLayout());
        alarmList = new AlarmListPanel();
        // A 200-pixel minimum width stops the divider from collapsing the list.
        alarmList.setMinimumSize(new Dimension(200, 10));
        alarmPanel.add(alarmList, BorderLayout.CENTER);

        alarmEdit = new AlarmEditPanel(context, tagRefActionFactory);
        JPanel alarmSettingPanel = new JPanel(new BorderLayout());
        alarmSettingPanel.add(alarmEdit, BorderLayout.CENTER);

        split.setLeftComponent(alarmPanel);
        split.setRightComponent(alarmSettingPanel);

        viewPort.add(split, "grow,push,wrap");


        add(viewPort, BorderLayout.CENTER);

        alarmList.addSelectedAlarmListener(
                () -> updateEditSelection()
        );

        alarmEdit.addPropertyChangeListener(
                evt -> {
                    // Only an override change counts as structural; that flag is passed to
                    // alarmList.refresh, while name, mode and priority changes refresh without it.
                    boolean structuralChange = "isOverridden".equals(evt.getPropertyName());

                    boolean nameChange = "alarmName".equals(evt.getPropertyName());

                    if (structuralChange ||
                            nameChange ||
                            AlarmModeProperties.Mode.getName().equalsIgnoreCase(evt.getPropertyName()) ||
                            CommonAlarmProperties.Priority.getName().equalsIgnoreCase(evt.getPropertyName())) {

                        if (nameChange) {
                            // The old value is the name the definition was stored under before the
                            // rename.
                            onNameChange((String) evt.getOldValue());
                        }

                        alarmList.refresh(structuralChange);
                    }
                });
    }

    /**
     * Looks the definition up by its old name, removes that entry, then adds the same object back
     * so the configuration indexes it by the name it now carries. If nothing is found under the
     * old name, the removal still runs and nothing is added.
     */
    private void onNameChange(String oldName) {
        AlarmConfiguration currentCfg = alarmList.getAlarmConfig();
        if (currentCfg != null) {
            AlarmDefinition d = currentCfg.get(oldName);
            currentCfg.remove(oldName);
            if (d != null) {
                currentCfg.add(d);
            }
        }
    }

    public boolean isRelevantFor(TagEditController tag) {
        // The category applies only to non-dataset tags whose editing flags include flag 32.
        return !isDataset(tag) &&
               tag.getEditingFlags().hasFlag(32);
    }

    @SuppressWarnings({"unchecked"})
    public void init(TagEditController tag) {
        super.init(tag);
        AlarmConfiguration existing = tag.getOrDefault(TagAttribute.AlarmConfiguration);

        // The list and the edit panel receive the same modifiable instance, so edits made in one
        // are seen by the other and by commit.
        AlarmConfiguration modifiable = new AlarmConfigurationConfig(new BasicAlarmConfiguration(existing), null);
        alarmList.init(new ControllerAdapter(tag), modifiable);
        alarmEdit.init(tag, modifiable);
    }


    @SuppressWarnings({"unchecked"})
    public int commit() throws Exception {
        // The edit panel is committed first, so values still held in its fields reach the
        // configuration before it is read.
        alarmEdit.commit();
        // This cast depends on init having given alarmList an AlarmConfigurationConfig.
        AlarmConfigurationConfig newConfig = (AlarmConfigurationConfig) alarmList.getAlarmConfig();
        int almChange = 0;
        if (newConfig.getEdit().getCount() > 0) {
            getCurrentTarget().set(TagAttribute.AlarmConfiguration, newConfig.getEdit());
            almChange = 1;
        }
        // Example: if super.commit returns 2 and the alarm edit count is above zero, this returns
        // 3.
        return super.commit() + almChange;
    }

    protected void updateEditSelection() {
        List<AlarmDefinition> selected = alarmList.getSelectedAlarms();
        // Committing before setAlarms keeps edits to the previously shown alarms instead of losing
        // them when the panel switches.
        alarmEdit.commit();
        alarmEdit.setAlarms(selected);
    }

    /**
     * Exposes only the controller's inherited flag to the list panel.
     */
    private static class ControllerAdapter implements AlarmListPanel.AlarmListController {
        private final TagEditController controller;

        private ControllerAdapter(TagEditController controller) {
            this.controller = controller;
        }


        @Override
        public boolean isConfigInherited() {
            return controller.isInherited();
        }
    }

}
