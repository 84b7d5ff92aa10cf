/*
 * Edits a timer event script. A header row holds the timer options (delay, fixed delay or fixed
 * rate, and thread choice) and an enabled checkbox, with the script editor below it. Unlike the
 * other event tabs, init creates its own checkbox and ExtensionFunctionPanel and does not call
 * initEditorPanel. On save, the TimerKey from the options panel takes the enabled flag and is
 * paired with the script text. serializeResource writes the key and text with
 * TimerScript.serialize.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import static com.garvozo.ignition.client.icons.VectorIcons.getInteractive;
import static com.garvozo.ignition.client.util.gui.HeaderLabel.forKey;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.ScriptConfig.TimerScript;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.TimerChooser;

import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TimerScriptTab extends EventScriptTab<TimerScript> {

    /**
     * A new panel is created on every init from the loaded TimerKey, and getObjectForSave reads
     * the key back from it, so init must run before a save.
     */
    private TimerScriptOptions timerConfigPanel;

    public TimerScriptTab(ResourceWorkspace workspace, ResourcePath resourcePath, String headerLabel) {
        super(workspace, resourcePath, headerLabel);
    }

    @Override
    public Icon getTabIcon() {
        return getInteractive("scanclasses");
    }

    @Override
    protected TimerScript deserialize(Resource resource) throws Exception {
        return TimerScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, TimerScript config) throws Exception {
        TimerScript.serialize(config.timerKey(), config.script(), getFunctionDescriptor()).accept(builder);
    }

    @Override
    protected TimerScript getObjectForSave() throws Exception {
        TimerKey timerKey = timerConfigPanel.getTimerKey();
        // The enabled state lives on the TimerKey, not next to the script, so it is set on the key
        // before the TimerScript is built.
        timerKey.setEnabled(enabledCheckbox.isSelected());
        return new TimerScript(timerKey, scriptEditor.getUserScript());
    }

    @Override
    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return TimerScript.DESCRIPTOR;
    }

    @Override
    protected Supplier<PackageTreeNode> getScriptHints() {
        // The supplier looks up the hints tree from the script manager each time it is called, not
        // once here.
        return () -> context.getScriptManager().getHintsTree();
    }

    @Override
    protected void init(TimerScript config) {
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        timerConfigPanel = new TimerScriptOptions(config.timerKey());
        // A new checkbox is created on each init, so the header row below always holds a checkbox
        // made for this load.
        enabledCheckbox = new JCheckBox();

        JPanel headerPanel = new JPanel(new MigLayout("fillx, insets 0"));
        headerPanel.add(timerConfigPanel, "align left");
        // With split 2, the label and checkbox share one cell on the right, opposite the timer
        // options on the left.
        headerPanel.add(HeaderLabel.forKey("words.enabled"), "split 2, align right");
        headerPanel.add(enabledCheckbox, "align right");

        add(headerPanel, "grow, wrap");

        scriptEditor = new ExtensionFunctionPanel(getScriptHints());
        // The descriptor is set on the new editor before the script text is loaded at the end of
        // init.
        scriptEditor.setDescriptor(getFunctionDescriptor());

        add(scriptEditor, "push, grow");

        // The components are filled only after they have been added to the layout.
        enabledCheckbox.setSelected(config.timerKey().isEnabled());
        scriptEditor.setUserScript(config.script());
    }

    /**
     * TimerChooser subclass that lays out the inherited delay spinner, the two radio buttons and
     * the thread combo in a single row. The tab saves the key it returns.
     */
    private static class TimerScriptOptions extends TimerChooser {

        public TimerScriptOptions(TimerKey key) {
            super(key);
        }

        @Override
        protected void addComponents() {
            setLayout(new MigLayout("ins 0, fill"));

            add(forKey("TimerScriptEditor.TimerChooser.DelayLabel"));
            add(delaySpinner, "wmax 80px");

            add(forKey("TimerScriptEditor.TimerChooser.DelayTypeBorder"), "gapleft 40px");

            // Fixed delay vs. fixed rate:
            ButtonGroup bg = new ButtonGroup();
            // The ButtonGroup lets only one of the two radios be selected at a time.
            bg.add(fixedDelayRadio);
            bg.add(fixedRateRadio);
            add(fixedDelayRadio);
            add(fixedRateRadio);

            add(forKey("TimerScriptEditor.TimerChooser.ThreadTypeBorder"), "gapleft 40px");
            add(threadCombo);
        }

        public TimerKey getTimerKey() {
            // The key is read from the inherited model when this is called, and getObjectForSave
            // then sets its enabled flag directly.
            return model.getKey();
        }

    }

}
