package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.project.resource.ResourceType;

import java.util.HashMap;
import java.util.Map;

/**
 * A collection of Jython modules meant to be imported by project or session scripts.
 * They are loaded into the 'app' package and are globally available through ScriptManager.
 *
 */
public class ScriptLibrary {

    public static final String MODULE_ID = "ignition";
    public static final ResourceType RESOURCE_TYPE = new ResourceType(MODULE_ID, "script-app-library");

    Map<String, String> scripts;

    public ScriptLibrary() {
        this(new HashMap<>());
    }

    public ScriptLibrary(Map<String, String> scripts) {
        this.scripts = scripts;
    }

    public void install(ScriptManager manager) {
        // Existing app modules are cleared first so that removed scripts do not linger. Each key
        // is installed under "app.", for example "util" becomes "app.util".
        manager.clearAppModule();
        for (Map.Entry<String, String> entry : scripts.entrySet()) {
            manager.addScriptModule("app." + entry.getKey(), entry.getValue());
        }
    }

    public Map<String, String> getScripts() {
        // Returns the stored map itself, not a copy.
        return scripts;
    }

    public void setScripts(Map<String, String> scripts) {
        this.scripts = scripts;
    }

}
