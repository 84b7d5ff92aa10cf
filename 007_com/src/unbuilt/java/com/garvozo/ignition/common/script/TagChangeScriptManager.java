/*
 * Runs the tag change scripts of one project. The constructor builds an executor for each enabled
 * script and subscribes it to the TagManager straight away. All executors share one cached thread
 * pool, named after the scope prefix and project. Each executor's latest ScriptExecutionReport is
 * kept and joined with its script to build diagnostics. shutdown unsubscribes every executor and
 * then shuts the pool down.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.tags.model.TagManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TagChangeScriptManager {
    /**
     * Keyed by executor identity and synchronized, because reportExecution is called from pool
     * threads. Only the latest report per executor is kept.
     */
    private final Map<TagChangeScriptExecutor, ScriptExecutionReport> reports = Collections.synchronizedMap(new IdentityHashMap<>());
    private final List<TagChangeScriptExecutor> scriptExecutors = new ArrayList<>();
    private final ExecutorService executorService;
    private final String projectName;
    private final ScriptManager scriptManager;
    private final TagManager tagManager;
    private final IScriptsEnabled scriptsEnabled;
    /**
     * TagChangeScriptExecutor keeps Object equality, so each executor maps to the script it was
     * built from.
     */
    private final Map<TagChangeScriptExecutor, TagChangeScript> scripts = new HashMap<>();

    public TagChangeScriptManager(String projectName, ScriptManager scriptManager, TagManager tagManager,
                                  IScriptsEnabled scriptsEnabled, List<TagChangeScript> scripts) {
        this.projectName = projectName;
        this.scriptManager = scriptManager;
        this.tagManager = tagManager;
        this.scriptsEnabled = scriptsEnabled;

        // A cached pool creates threads as queued events need them and reuses idle ones.
        executorService = Executors.newCachedThreadPool(
                TPC.newThreadFactory(
                        String.format("%s-tagchangescripts-project[%s]", ApplicationScope.getScopePrefix(), projectName),
                        "Scripts"
                )
        );

        for (TagChangeScript script : scripts) {
            // Disabled scripts get no executor, so they are never subscribed and never appear in
            // diagnostics.
            if (script.isEnabled()) {
                TagChangeScriptExecutor scriptExecutor = new TagChangeScriptExecutor(script, this);

                scriptExecutor.subscribe(tagManager);
                scriptExecutors.add(scriptExecutor);
                this.scripts.put(scriptExecutor, script);
            }
        }
    }

    public void shutdown() {
        for (TagChangeScriptExecutor scriptExecutor : scriptExecutors) {
            scriptExecutor.unsubscribe(tagManager);
        }

        // Shutting down lets tasks already submitted finish, but the pool accepts no new ones.
        executorService.shutdown();
    }

    public void reportExecution(TagChangeScriptExecutor executor, ScriptExecutionReport report) {
        reports.put(executor, report);
    }

    public List<ScriptExecutionReport> getScriptExecutionReports() {
        return new ArrayList<>(reports.values());
    }

    public List<ProjectScriptDiagnostic> getScriptDiagnostics() {
        List<ProjectScriptDiagnostic> diagnostics = new ArrayList<>();
        // Diagnostics follow construction order. The report is null for any script that has not
        // run yet.
        for (TagChangeScriptExecutor key : scriptExecutors) {
            TagChangeScript script = scripts.get(key);

            ProjectScriptDiagnostic d = new ProjectScriptDiagnostic(
                    ProjectScriptDiagnostic.DiagnosticType.TAG_CHANGE,
                    script.getName(),
                    projectName,
                    script.isEnabled(),
                    reports.get(key)
            );

            diagnostics.add(d);
        }

        return diagnostics;
    }

    public String getProjectName() {
        return projectName;
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    /**
     * This is asked on each execution, so a change takes effect on the next event.
     */
    public boolean isScriptsEnabled() {
        return scriptsEnabled.isScriptsEnabled();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
