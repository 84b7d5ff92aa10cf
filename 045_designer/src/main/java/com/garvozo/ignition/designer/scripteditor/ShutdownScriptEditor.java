/*
 * Edits the shutdown script of a ScriptConfig through the shared single-script editor, with a
 * title key that defaults to the shutdown script key and a stop-scroll icon.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.script.ScriptConfig;

import javax.swing.Icon;

public class ShutdownScriptEditor extends ScriptEditor {

    /**
     * Stored per instance so a caller can show the same editor under a different title.
     */
    private final String titleKey;

    public ShutdownScriptEditor() {
        this("GlobalScriptEditor.ShutdownScript");
    }

    public ShutdownScriptEditor(String titleKey) {
        this.titleKey = titleKey;
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scroll-stop");
    }

    @Override
    protected String getScript(ScriptConfig config) {
        return config.getShutdownScript();
    }

    @Override
    protected void saveScript(ScriptConfig config, String script) {
        config.setShutdownScript(script);
    }
}
