/*
 * Edits the startup script of a ScriptConfig through the shared single-script editor, with a title
 * key that defaults to the startup script key and a run-scroll icon.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.script.ScriptConfig;

import javax.swing.Icon;

public class StartupScriptEditor extends ScriptEditor {

    /**
     * Stored per instance so a caller can show the same editor under a different title.
     */
    private final String titleKey;

    public StartupScriptEditor() {
        this("GlobalScriptEditor.StartupScript");
    }

    public StartupScriptEditor(String titleKey) {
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
    protected String getScript(ScriptConfig config) {
        return config.getStartupScript();
    }

    @Override
    protected void saveScript(ScriptConfig config, String script) {
        config.setStartupScript(script);
    }
}
