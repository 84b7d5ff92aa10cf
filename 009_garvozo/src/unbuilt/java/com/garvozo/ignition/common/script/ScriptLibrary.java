package com.garvozo.ignition.common.script;

import java.util.HashMap;
import java.util.Map;

public class ScriptLibrary {

    Map<String, String> scripts;

    /**
     * Resource type and module ID to use for a project's scripts.
     */
    public static final String RESOURCE_TYPE = "sr.script.library";
    public static final String MODULE_ID = "";


    public ScriptLibrary()
    {
        // Starts with an empty, mutable map.
        this(new HashMap<String, String>());
    }

    public ScriptLibrary(Map<String, String> scripts)
    {
        // Keeps a reference to the given map instead of copying it, so later changes the caller
        // makes to the map show up here.
        this.scripts = scripts;
    }

    /**
     * Installs the library's contents into the given ScriptManager, after clearing its app module.
     * This includes prefixing every module name with "app."
     *
     * @param manager the manager to install the library in.
     */
    public void install(ScriptManager manager)
    {
        // The app module is cleared first, so scripts removed from this library do not remain
        // installed from an earlier install.
        manager.clearAppModule();
        for(Map.Entry<String, String> entry : scripts.entrySet())
        {
            // For example, the key "util" is installed as "app.util".
            manager.addScriptModule("app." + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Gets a map of the scripts, as module name to source code.
     *
     * @return the library's scripts.
     */
    public Map<String, String> getScripts()
    {
        // Returns the live map, not a copy. Changes made through it affect the next install.
        return scripts;
    }

    public void setScripts(Map<String, String> scripts)
    {
        this.scripts = scripts;
    }
}
