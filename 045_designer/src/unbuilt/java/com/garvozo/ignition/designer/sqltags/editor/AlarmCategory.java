package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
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
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

/**
 * Tag editor page for alarm configuration. It uses two panels: a list panel showing the alarms of this tag, and an
 * edit panel for the settings of the selected alarms.
 */
public class AlarmCategory extends AbstractTagEditingCategory {
    TagReferenceSelectionFactory tagRefActionFactory;
    AlarmListPanel alarmList;
    AlarmEditPanel alarmEdit;
    DesignerContext context;
    AlarmConfiguration baseValue;

    /**
     * @param context Designer Context object
     */
    public AlarmCategory(DesignerContext context) {
        // Uses the default reference factory, since null is replaced in the main constructor.
        this(context, IconUtil.S_32, null);
    }


    /**
     * New alarm category panel instance with a specified reference factory
     *
     * @param context    Designer Context object
     * @param refFactory Reference factory implementation to use when editing tag references (instead of the default).
     */
    public AlarmCategory(DesignerContext context, TagReferenceSelectionFactory refFactory) {
        this(context, IconUtil.S_32, refFactory);
    }

    public AlarmCategory(DesignerContext context, IconUtil.Size iconSize, TagReferenceSelectionFactory refFactory) {
        super("TagEditor.Alerting.TileName", VectorIcons.getInteractive("alarm"));
        this.context = context;
        setLayout(new BorderLayout());
        add(createBanner("TagEditor.Alerting.Title"), BorderLayout.NORTH);


        // The factory must be chosen before initComponents, because the edit panel receives it
        // there.
        tagRefActionFactory = refFactory != null ? refFactory : new DefaultTagRefActionFactory(context);
        setName("TagEditor-AlertingCategory");
        initComponents();
    }

    /**
     * Initialize the components, split pane widgets.
     */
    protected void initComponents() {

        JPanel viewPort = new JPanel(new MigLayout("ins 16, fill"));

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        split.setDividerLocation(0.5);

        JPanel alarmPanel = new JPanel(new BorderLayout());
        alarmList = new AlarmListPanel();
        alarmList.setMinimumSize(new Dimension(200, 10));
        alarmPanel.add(alarmList, BorderLayout.CENTER);

        alarmEdit = new AlarmEditPanel(context, tagRefActionFactory);
        JPanel alarmSettingPanel = new JPanel(new BorderLayout());
        alarmSettingPanel.add(alarmEdit, BorderLayout.CENTER);
        split.setLeftComponent(alarmPanel);
        split.setRightComponent(alarmSettingPanel);

        viewPort.add(split, "grow, push, wrap");

        add(viewPort, BorderLayout.CENTER);

        // Selecting a different alarm first commits the edit panel, so pending edits go to the
        // previously selected alarms.
        alarmList.addSelectedAlarmListener(this::updateEditSelection);

        alarmEdit.addPropertyChangeListener((PropertyChangeEvent evt) -> {
            // Only the override toggle counts as structural. Name, mode and priority edits just
            // redraw the list's labels.
            boolean structuralChange = "isOverridden".equals(evt.getPropertyName());
            if (structuralChange ||
                    "alarmName".equals(evt.getPropertyName()) ||
                    AlarmModeProperties.Mode.getName().equalsIgnoreCase(evt.getPropertyName()) ||
                    CommonAlarmProperties.Priority.getName().equalsIgnoreCase(evt.getPropertyName())) {
                alarmList.refresh(structuralChange);
            }

        });

    }

    /**
     * Shown for tags that are not datasets and whose editing flags allow alarm configuration.
     *
     * @param tag tag currently being edited
     * @return true if this editor is relevant for the provided edit controller's tag type and properties
     */
    public boolean isRelevantFor(TagEditController tag) {
        // Flag bit 32 must be set and the tag must not be a dataset.
        return !isDataset(tag) && tag.getEditingFlags().hasFlag(32);
    }

    /**
     * Initialize this component with the contents of the provided edit controller
     *
     * @param tag configuration properties for the tag we are editing
     */
    public void init(TagEditController tag) {
        super.init(tag);
        // The configuration is assumed to be an AlarmConfiguration; any other type throws
        // ClassCastException.
        AlarmConfiguration baseConfig = (AlarmConfiguration) tag.getOrDefault(TagAttribute.AlarmConfiguration);
        alarmList.init(new ControllerAdapter(tag), baseConfig);
        alarmEdit.init(tag);
        // copy the base to create a pristine value to compare against in commit...
        baseValue = new BasicAlarmConfiguration(baseConfig);
    }

    @Override
    public int commit() throws Exception {
        // Flushes the edit panel into the list before reading it, or the last edits would be
        // missing from newConfig.
        alarmEdit.commit();
        AlarmConfiguration newConfig = alarmList.getAlarmConfig();
        int almChange = 0;
        // The whole alarm configuration counts as one change, added to the property editor count.
        // For example, 3 field edits plus an alarm change returns 4.
        if (!TypeUtilities.equals(baseValue, newConfig)) {
            getCurrentTarget().set(TagAttribute.AlarmConfiguration, newConfig);
            almChange = 1;
        }
        return super.commit() + almChange;
    }

    /**
     * Listener called when the selected alarm changed in the list panel. Commits pending edits and hands the
     * selected alarms to the edit panel.
     */
    protected void updateEditSelection() {
        List<AlarmDefinition> selected = alarmList.getSelectedAlarms();
        alarmEdit.commit();
        alarmEdit.setAlarms(selected);
    }

    /**
     * Lets the alarm list ask whether the tag's configuration is inherited without depending on
     * the whole controller.
     */
    private static class ControllerAdapter implements AlarmListPanel.AlarmListController {

        private final TagEditController controller;

        private ControllerAdapter(TagEditController controller) {
            this.controller = controller;
        }

        /**
         * Checks the inherited status of the underlying config, pass through to {@link TagEditController}.
         *
         * @return true if the {@link TagEditController} reports {@link TagEditController#isInherited()}
         * @see TagEditController#isInherited()
         */
        @Override
        public boolean isConfigInherited() {
            return controller.isInherited();
        }

    }

}
