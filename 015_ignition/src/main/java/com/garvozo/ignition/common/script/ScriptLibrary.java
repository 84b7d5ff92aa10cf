/*
 * Holds a map from script names to source code and installs it into a ScriptManager. Installing
 * clears the app module first, then registers each entry as a module under the "app." prefix with
 * Python 2.1 scoping.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.HashMap;
import java.util.Map;

/**
 * An object representing an application-wide script library installed under the app module.
 *
 * @deprecated This class is deprecated in 8.3
 */
@Deprecated(since = "8.3.0")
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

    /**
     * Clearing first means modules dropped from the map do not linger after a reinstall. For
     * example, a key "util" becomes the module "app.util".
     */
    public void install(ScriptManager manager) {
        manager.clearAppModule();
        for (Map.Entry<String, String> entry : scripts.entrySet()) {
            manager.addScriptModule(
                "app." + entry.getKey(),
                entry.getValue(),
                ScriptScopeStyle.Python21
            );
        }
    }

    public Map<String, String> getScripts() {
        return scripts;
    }

    public void setScripts(Map<String, String> scripts) {
        this.scripts = scripts;
    }
}
