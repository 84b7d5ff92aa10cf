/*
 * Owns the tag change scripts of one project: builds an executor for each enabled script,
 * subscribes it to the tag manager at once, and shares a cached thread pool on which every
 * executor's queue runs. Executors call back into it for the project name, script manager, enabled
 * flag and pool, and store their latest run report through reportExecution. shutdown unsubscribes
 * every executor before stopping the pool, and the diagnostics pair each executor's script with
 * its last report.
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
     * Keyed by executor identity and synchronized because reports arrive from pool threads; it
     * holds only the most recent report per executor.
     */
    private final Map<TagChangeScriptExecutor, ScriptExecutionReport> reports;
    private final List<TagChangeScriptExecutor> scriptExecutors;
    private final ExecutorService executorService;
    private final String projectName;
    private final ScriptManager scriptManager;
    private final TagManager tagManager;
    private final IScriptsEnabled scriptsEnabled;

    private final Map<TagChangeScriptExecutor, TagChangeScript> scripts;

    public TagChangeScriptManager(
            String projectName,
            ScriptManager scriptManager,
            TagManager tagManager,
            IScriptsEnabled scriptsEnabled,
            List<TagChangeScript> scripts,
            boolean legacy
    ) {
        this.reports = Collections.synchronizedMap(new IdentityHashMap<>());
        this.scriptExecutors = new ArrayList<>();

        this.projectName = projectName;
        this.scriptManager = scriptManager;
        this.tagManager = tagManager;
        this.scriptsEnabled = scriptsEnabled;

        // Cached pool: threads are created on demand and reused, each named with the scope prefix
        // and project name.
        this.executorService = Executors.newCachedThreadPool(TPC.newThreadFactory(
                String.format("%s-tagchangescripts-project[%s]", ApplicationScope.getScopePrefix(), projectName),
                "Scripts"
        ));

        this.scripts = new HashMap<>();

        // Disabled scripts get no executor, so they never subscribe, run or appear in diagnostics.
        for (TagChangeScript script : scripts) {
            if (script.isEnabled()) {
                TagChangeScriptExecutor scriptExecutor = new TagChangeScriptExecutor(script, this, legacy);
                scriptExecutor.subscribe(tagManager);
                this.scriptExecutors.add(scriptExecutor);
                this.scripts.put(scriptExecutor, script);
            }
        }
    }


    public void shutdown() {
        for (TagChangeScriptExecutor scriptExecutor : scriptExecutors) {
            scriptExecutor.unsubscribe(tagManager);
        }

        // Called after the listeners are removed; the pool stops taking new work, while tasks
        // already submitted may still finish.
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

        for (TagChangeScriptExecutor key : scriptExecutors) {
            // reports.get returns null for a script that has not run yet.
            TagChangeScript script = scripts.get(key);
            ProjectScriptDiagnostic d = new ProjectScriptDiagnostic(
                    ProjectScriptDiagnostic.DiagnosticType.TAG_CHANGE,
                    script.getName(),
                    this.projectName,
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

    public boolean isScriptsEnabled() {
        // Read on every event, so turning scripts off takes effect without resubscribing.
        return scriptsEnabled.isScriptsEnabled();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

}
