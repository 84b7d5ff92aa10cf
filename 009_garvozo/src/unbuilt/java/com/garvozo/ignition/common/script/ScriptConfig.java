/*
 * Holds an ignition server's event script settings (startup and shutdown script text, timer
 * scripts keyed by TimerKey, and a list of tag change scripts) and runs the timer and tag change
 * ones. startup builds a TimerScriptManager and a TagChangeScriptManager from the stored
 * collections, and shutdown stops and discards them. The report getters read from those live
 * managers, so they belong between startup and shutdown.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.sqltags.model.TagSubscriptionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ScriptConfig stores the generic info about the scripts that can run on an ignition server: startup script, shutdown script, timer scripts and tag change scripts.
 */
public class ScriptConfig
{
    protected String startupScript;

    protected String shutdownScript;

    protected Map<TimerKey, String> timerScripts;

    protected List<TagChangeScript> tagChangeScripts;

    /**
     * Runtime managers rather than configuration, marked transient; startup creates them and
     * shutdown stops them and sets them back to null.
     */
    protected transient TimerScriptManager timerScriptManager;

    protected transient TagChangeScriptManager tagChangeManager;

    public final static String RESOURCE_TYPE = "event.scripts";

    public final static String MODULE_ID = "";


    public ScriptConfig()
    {
        setStartupScript("");
        setShutdownScript("");
        setTimerScripts(new HashMap<TimerKey, String>(0));
        // Passing a String-to-String HashMap selects the deprecated map overload, which turns the
        // empty map into an empty tag change list.
        setTagChangeScripts(new HashMap<String, String>(0));
    }

    public String getShutdownScript()
    {
        return shutdownScript;
    }

    public String getStartupScript()
    {
        return startupScript;
    }

    public void setShutdownScript(String script)
    {
        this.shutdownScript = script;
    }

    public void setStartupScript(String script)
    {
        this.startupScript = script;
    }

    public Map<TimerKey, String> getTimerScripts()
    {
        // Returns a copy, so changes to the returned map leave the stored timer scripts unchanged.
        return new HashMap<TimerKey, String>(timerScripts);
    }

    public void setTimerScripts(Map<TimerKey, String> scripts)
    {
        this.timerScripts = scripts;
    }

    /**
     * Translates a map into a list format
     *
     * @param oldMap old map format for tag change scripts
     */
    @Deprecated
    public void setTagChangeScripts(Map<String, String> oldMap)
    {
        // A null map is ignored and the current tag change list stays as it was.
        if (oldMap != null)
        {
            List<TagChangeScript> list = new ArrayList<TagChangeScript>(oldMap.size());

            for(Map.Entry<String, String> entry : oldMap.entrySet())
            {
                list.add(new TagChangeScript(entry.getKey(), entry.getValue()));
            }
            setTagChangeScripts(list);
        }
    }

    public List<TagChangeScript> getTagChangeScripts()
    {
        return tagChangeScripts;
    }

    public void setTagChangeScripts(List<TagChangeScript> scripts)
    {
        this.tagChangeScripts = scripts;
    }

    public synchronized void startup(String projectName, ScriptManager manager, TagSubscriptionManager tagManager, IScriptsEnabled scriptsEnabled)
    {
        // Managers left from an earlier startup are stopped first, so they are not replaced while
        // still running.
        if (timerScriptManager != null || tagChangeManager != null)
        {
            Logger.getLogger(getClass()).warn("Started up without shutting down first.");
            shutdown();
        }

        if (timerScripts != null)
        {
            timerScriptManager = new TimerScriptManager(projectName, manager, scriptsEnabled, timerScripts);
        }

        if (tagChangeScripts != null)
        {
            tagChangeManager = new TagChangeScriptManager(projectName, manager, tagManager, scriptsEnabled, tagChangeScripts);
        }
    }

    public void shutdown()
    {
        if (timerScriptManager != null)
        {
            timerScriptManager.stop();
            // Nulling the field lets the next startup see no running manager and turns a repeated
            // shutdown into a no-op.
            timerScriptManager = null;
        }

        if (tagChangeManager != null)
        {
            tagChangeManager.shutdown();
            tagChangeManager = null;
        }
    }

    public List<ScriptExecutionReport> getTimerScriptExecutionReports()
    {
        // Needs a prior startup with non-null timer scripts; before that, or after shutdown, the
        // manager field is null.
        return timerScriptManager.getScriptExecutionReports();
    }

    public List<ScriptExecutionReport> getTagChangeScriptExecutionReports()
    {
        return tagChangeManager.getScriptExecutionReports();
    }
}
