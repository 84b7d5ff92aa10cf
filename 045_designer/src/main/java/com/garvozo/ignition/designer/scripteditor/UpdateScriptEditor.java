/*
 * Edits the project update script of a ScriptConfig through the shared single-script editor, with
 * a configurable title key and a run-scroll icon. Besides the common function hints, it registers
 * autocompletion for the two variables this script receives, actor and resources, both grouped
 * under "Project Update".
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.script.typing.CompletionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.autocomplete.PythonCompletionProvider;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class UpdateScriptEditor extends ScriptEditor {

    private final String titleKey;

    public UpdateScriptEditor() {
        this("GlobalScriptEditor.UpdateScript");
    }

    public UpdateScriptEditor(String titleKey) {
        this.titleKey = titleKey;
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scroll-run");
    }

    @Override
    public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        // The shared hint map goes in first, and the two extra variables are then added to the
        // same area's completion provider.
        super.installHints(hints);
        PythonCompletionProvider completionProvider = scriptArea.getCompletionProvider();
        // actor completes as a string.
        completionProvider.addVariable(new CompletionDescriptor.Parameter("actor", "Project Update", null, false,
            BundleUtil.i18n("GlobalScriptEditor.Param.Actor.Desc"), null, false, () -> TypeDescriptor.String));

        // resources completes as a dictionary whose keys are added, modified and removed, each a
        // list, and manifestChanged, a boolean. The types are given as suppliers rather than fixed
        // values.
        completionProvider.addVariable(new CompletionDescriptor.Parameter("resources", "Project Update", null, false,
            BundleUtil.i18n("GlobalScriptEditor.Param.Resources.Desc"), null, false,
            () -> TypeDescriptor.Dictionary.toBuilder()
                .addItem("added", null, () -> TypeDescriptor.List)
                .addItem("modified", null, () -> TypeDescriptor.List)
                .addItem("removed", null, () -> TypeDescriptor.List)
                .addItem("manifestChanged", null, () -> TypeDescriptor.Boolean)
                .build()));
    }

    @Override
    protected String getScript(ScriptConfig config) {
        return config.getUpdateScript();
    }

    @Override
    protected void saveScript(ScriptConfig config, String script) {
        config.setUpdateScript(script);
    }
}
