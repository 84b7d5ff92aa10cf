/*
 * Editor tab for a scheduled script. The left side of a split pane holds a cron schedule editor
 * with a readable preview, and the right side holds the shared script editor. Resources are turned
 * into ScheduledScript objects and back with its decode and encode helpers. getObjectForSave
 * builds a new config from the resource name, the current cron string, the script text and the
 * enabled checkbox. It reads cronEditor, so init must have run first. The preview label updates
 * whenever the cron editor fires a cronString property change.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.ScheduledScript;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.gui.CronScheduleEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;
import net.redhogs.cronparser.CronExpressionDescriptor;

public class ScheduledScriptTab extends EventScriptTab<ScheduledScript> {

    /**
     * Null until init runs; each init replaces it with a new editor.
     */
    private CronScheduleEditor cronEditor;

    public ScheduledScriptTab(TabbedResourceWorkspace workspace, ResourcePath path) {
        super(workspace, path, "GlobalScriptEditor.ScheduledScripts");
    }

    @Override
    public Icon getTabIcon() {
        return VectorIcons.getInteractive("scheduled-scripts");
    }

    @Override
    protected ScheduledScript deserialize(Resource resource) throws Exception {
        return ScheduledScript.decodeFromResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, ScheduledScript config) throws Exception {
        ScheduledScript.encodeToResource(config).accept(builder);
    }

    @Override
    protected ScheduledScript getObjectForSave() throws Exception {
        // The name comes from the resource path rather than from any form field, so the saved
        // config's name always matches its resource.
        return new ScheduledScript(resourcePath.getName(), cronEditor.getCronString(),
                scriptEditor.getUserScript(), enabledCheckbox.isSelected());
    }

    @Override
    protected Supplier<PackageTreeNode> getScriptHints() {
        // The supplier defers the lookup, so the hints tree is fetched each time it is called
        // rather than once.
        return () -> context.getScriptManager().getHintsTree();
    }

    @Override
    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return ScheduledScript.DESCRIPTOR;
    }

    @Override
    protected void init(ScheduledScript config) {
        // Clears earlier components, so calling init again rebuilds the tab rather than adding a
        // second set.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        JPanel settingsPanel = new JPanel(new MigLayout("insets 0, wrap 1, fillx", "[fill][]"));
        cronEditor = new CronScheduleEditor();

        JLabel preview = new JLabel();
        preview.setBorder(BorderFactory.createTitledBorder(BundleUtil.i18n("words.preview")));

        settingsPanel.add(cronEditor, "pushx");
        settingsPanel.add(preview);

        JSplitPane split = new JSplitPane();
        split.setOneTouchExpandable(true);
        // The divider starts 400 pixels from the left, giving the settings panel that width at
        // first.
        split.setDividerLocation(400);
        // Must run before editorPanel is placed as the right component.
        initEditorPanel();

        split.setLeftComponent(settingsPanel);
        split.setRightComponent(editorPanel);

        // The fields are filled before the listener below is registered, so the explicit
        // updatePreview call covers the initial state.
        enabledCheckbox.setSelected(config.getEnabled());
        cronEditor.setCronString(config.getCronExpression());
        scriptEditor.setUserScript(config.getScript());

        // Add a description label in addition to what's included in the cron editor form.
        updatePreview(preview, cronEditor);
        cronEditor.addPropertyChangeListener("cronString", evt -> updatePreview(preview, cronEditor));

        add(split, "push, grow");
    }

    private void updatePreview(JLabel preview, CronScheduleEditor cronEditor) {
        // When the form's last edit was invalid, the preview shows the invalid message instead of
        // describing the previous cron string.
        preview.setText(cronEditor.getLastEditValid() ?
                getCronDescription(cronEditor.getCronString()) :
                BundleUtil.i18n("CronSchedule.Panel.CronDescriptor.Invalid"));
    }

    /**
     * Returns the invalid message for a null expression, and also when the descriptor library
     * throws on an expression it cannot parse. The preview label therefore always gets text and
     * never an exception.
     */
    private String getCronDescription(String cronExpression) {
        if (cronExpression == null) {
            return BundleUtil.i18n("CronSchedule.Panel.CronDescriptor.Invalid");
        }

        try {
            return CronExpressionDescriptor.getDescription(cronExpression);
        } catch (Exception e) {
            return BundleUtil.i18n("CronSchedule.Panel.CronDescriptor.Invalid");
        }
    }
}
