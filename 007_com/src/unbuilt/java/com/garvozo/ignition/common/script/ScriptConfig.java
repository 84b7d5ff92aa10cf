/*
 * Holds a project's gateway event scripts (startup, shutdown, update, timer, tag-change, scheduled
 * and message handler) and starts and stops the managers that run them. The script collections are
 * set through setters, and startup builds one manager for each non-null collection. shutdown stops
 * every manager and clears its field. The report, diagnostic and message methods delegate to the
 * live managers and fall back to empty lists, or throw for messages, when no manager exists.
 * Callers must call startup before messages can be handled, and shutdown before the object is
 * discarded.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.script.message.MessageHandlerManager;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.tags.model.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.python.core.PyDictionary;

/*****************************************************************************
 * A collection of scripts that run in gateway-scoped scripting contexts. Manages starting/stopping of the timer,
 * tag-change, scheduled and message handler scripts.
 */
public class ScriptConfig {
    public static final String MODULE_ID = "ignition";
    /**
     * The resource type is built from the module id and the "event-scripts" name.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType(MODULE_ID, "event-scripts");

    /**
     * Startup, shutdown and update scripts are only stored here; no method in this class runs
     * them.
     */
    protected String startupScript = "";
    protected String shutdownScript = "";

    protected String updateScript = "";

    /**
     * These collections are the configuration; the managers below are built from them in startup.
     */
    protected Map<TimerKey, String> timerScripts;
    protected Map<MessageHandlerKey, String> messageHandlerScripts;
    protected List<TagChangeScript> tagChangeScripts;
    protected List<ScheduledScript> scheduledScripts;

    /**
     * The manager fields are transient, so Java serialization skips them. They are set by startup
     * and cleared back to null by shutdown.
     */
    protected transient TimerScriptManager timerScriptManager;
    protected transient TagChangeScriptManager tagChangeManager;
    protected transient MessageHandlerManager messageHandlerManager;
    protected transient ScheduledScriptManager scheduledScriptManager;

    /**
     * Starts with empty collections, so a fresh config starts managers that have no scripts rather
     * than skipping them.
     */
    public ScriptConfig() {
        timerScripts = new HashMap<>(0);
        messageHandlerScripts = new HashMap<>(0);
        tagChangeScripts = new ArrayList<>();
        scheduledScripts = new ArrayList<>();
    }

    public String getShutdownScript() {
        return shutdownScript;
    }

    public String getStartupScript() {
        return startupScript;
    }

    public void setShutdownScript(String script) {
        shutdownScript = script;
    }

    public void setStartupScript(String script) {
        startupScript = script;
    }

    public String getUpdateScript() {
        return updateScript;
    }

    public void setUpdateScript(String updateScript) {
        this.updateScript = updateScript;
    }

    @Nonnull
    public Map<TimerKey, String> getTimerScripts() {
        // The getters return copies, so callers can change the result without touching the stored
        // configuration.
        return new HashMap<>(timerScripts);
    }

    public void setTimerScripts(Map<TimerKey, String> map) {
        // The setters store the given collection itself, and startup later passes that same object
        // to the new manager.
        this.timerScripts = map;
    }

    @Nonnull
    public Map<MessageHandlerKey, String> getMessageHandlerScripts() {
        return new HashMap<>(messageHandlerScripts);
    }

    public void setMessageHandlerScripts(Map<MessageHandlerKey, String> map) {
        this.messageHandlerScripts = map;
    }

    @Deprecated
    public void setTagChangeScripts(Map<String, String> oldMap) {
        if (oldMap != null) {
            List<TagChangeScript> list = new ArrayList<>(oldMap.size());
            for (Map.Entry<String, String> entry : oldMap.entrySet()) {
                list.add(new TagChangeScript(entry.getKey(), entry.getValue()));
            }
            setTagChangeScripts(list);
        }
    }

    @Nonnull
    public List<TagChangeScript> getTagChangeScripts() {
        return new ArrayList<>(tagChangeScripts);
    }

    public void setScheduledScripts(List<ScheduledScript> scheduledScripts) {
        this.scheduledScripts = scheduledScripts;
    }

    @Nonnull
    public List<ScheduledScript> getScheduledScripts() {
        return new ArrayList<>(scheduledScripts);
    }

    public void setTagChangeScripts(List<TagChangeScript> scripts) {
        this.tagChangeScripts = scripts;
    }

    public synchronized void startup(String projectName, ScriptManager manager, TagManager tagManager,
                                     IScriptsEnabled scriptsEnabled) {

        // If an earlier startup left a timer, tag-change or message manager running, everything is
        // shut down first, so the old managers stop before they are replaced.
        if (timerScriptManager != null || tagChangeManager != null || messageHandlerManager != null) {
            Logger.getLogger(getClass()).warn("Started up without shutting down first.");
            shutdown();
        }

        // initialize the timerScriptManager so that timerScripts
        //  will be scheduled to execute.

        if (timerScripts != null) {
            // A null collection means no manager is created. Its field stays null, so the matching
            // report and diagnostic methods return empty lists.
            timerScriptManager = new TimerScriptManager(projectName, manager, scriptsEnabled, timerScripts);
        }

        if (tagChangeScripts != null) {
            tagChangeManager =
                new TagChangeScriptManager(projectName, manager, tagManager, scriptsEnabled, tagChangeScripts);
        }

        if (scheduledScripts != null) {
            scheduledScriptManager = new ScheduledScriptManager(projectName, manager, scriptsEnabled, scheduledScripts);
        }

        if (messageHandlerScripts != null) {
            messageHandlerManager = new MessageHandlerManager(projectName, manager, scriptsEnabled, messageHandlerScripts);
        }

    }

    /**
     * Each manager is nulled after it stops, so a second call does nothing and later report calls
     * return empty lists.
     */
    public void shutdown() {
        if (timerScriptManager != null) {
            timerScriptManager.stop();
            timerScriptManager = null;
        }

        if (tagChangeManager != null) {
            tagChangeManager.shutdown();
            tagChangeManager = null;
        }

        if (messageHandlerManager != null) {
            messageHandlerManager.shutdown();
            messageHandlerManager = null;
        }

        if (scheduledScriptManager != null) {
            scheduledScriptManager.shutdown();
            scheduledScriptManager = null;
        }

    }

    public List<ScriptExecutionReport> getTimerScriptExecutionReports() {
        // Returns a new empty list when nothing is running, so callers never receive null.
        if (timerScriptManager == null) {
            return new ArrayList<>();
        } else {
            return timerScriptManager.getScriptExecutionReports();
        }
    }

    public List<ScriptExecutionReport> getTagChangeScriptExecutionReports() {
        if (tagChangeManager == null) {
            return new ArrayList<>();
        } else {
            return tagChangeManager.getScriptExecutionReports();
        }
    }

    public List<ProjectScriptDiagnostic> getTimerScriptDiagnostics() {
        if (timerScriptManager == null) {
            return new ArrayList<>();
        } else {
            return timerScriptManager.getScriptDiagnostics();
        }
    }

    public List<ProjectScriptDiagnostic> getTagChangeScriptDiagnostics() {
        if (tagChangeManager == null) {
            return new ArrayList<>();
        } else {
            return tagChangeManager.getScriptDiagnostics();
        }
    }

    public List<ProjectScriptDiagnostic> getMessageHandlerScriptDiagnostics() {
        if (messageHandlerManager == null) {
            return new ArrayList<>();
        } else {
            return messageHandlerManager.getScriptDiagnostics();
        }
    }

    public List<ProjectScriptDiagnostic> getScheduledScriptDiagnostics() {
        if (scheduledScriptManager == null) {
            return new ArrayList<>();
        } else {
            return scheduledScriptManager.getScriptDiagnostics();
        }
    }

    public MessageHandlerManager getMessageHandlerManager() {
        // May be null before startup or after shutdown.
        return messageHandlerManager;
    }

    public List<ScriptExecutionReport> getMessageHandlerExecutionReports() {
        if (messageHandlerManager == null) {
            return new ArrayList<>();
        }
        return messageHandlerManager.getScriptExecutionReports();
    }

    /**
     * If a message handler script for the supplied name exists, it will be run, and its result is passed to the
     * supplied result handler.
     *
     * @param messageHandlerName The name of the message handler
     * @param messageParams      A python dictionary containing message parameters
     * @param handler            the callback handler that will be executed when the function finishes
     */
    @Deprecated
    public void invokeGWRequestHandler(String messageHandlerName,
                                       PyDictionary messageParams, MessageResultHandler handler)
        throws MessageHandlerException {
        // The deprecated overload passes null filter parameters.
        invokeGWRequestHandler(messageHandlerName, messageParams, handler, null);
    }

    public void invokeGWRequestHandler(String messageHandlerName,
                                       PyDictionary messageParams, MessageResultHandler handler, Properties filterParams)
        throws MessageHandlerException {

        // process the message handler script
        if (messageHandlerManager != null) {
            // The manager runs the named handler and passes its result to the given handler.
            messageHandlerManager.processRequest(messageHandlerName, messageParams, handler, filterParams);
        } else {
            // Reached before startup or after shutdown, when no message manager exists.
            throw new MessageHandlerException("MessageHandlerManager is null in ScriptConfig!");
        }


    }

    @Deprecated
    public void invokeGWMessageHandler(String messageHandlerName,
                                       PyDictionary messageParams) throws MessageHandlerException {
        // The deprecated overload passes null filter parameters.
        invokeGWMessageHandler(messageHandlerName, messageParams, null);
    }


    public void invokeGWMessageHandler(String messageHandlerName,
                                       PyDictionary messageParams, Properties filterParams) throws MessageHandlerException {

        // process the message handler script
        if (messageHandlerManager != null) {
            // Unlike the request form, there is no result handler, so the handler's return value
            // is not passed back.
            messageHandlerManager.processMessage(messageHandlerName, messageParams, filterParams);
        } else {
            throw new MessageHandlerException("MessageHandlerManager is null in ScriptConfig!");
        }


    }

}
