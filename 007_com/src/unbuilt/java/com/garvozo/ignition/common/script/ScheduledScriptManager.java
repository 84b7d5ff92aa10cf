package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.python.core.PyException;

/*****************************************************************************
 * Class that manages a project's scheduled scripts. Each enabled script is registered with a cron scheduler using its
 * cron expression; when the schedule fires, the script's code is run inside a ScheduledScriptTask on a shared
 * single-thread executor. Also keeps the most recent execution report for each script.
 */
public class ScheduledScriptManager {
    /**
     * Concurrent map because reportExecution runs on the executor thread while reports may be read
     * from other threads. Each script keeps only its latest report.
     */
    private final Map<ScheduledScript, ScriptExecutionReport> reports = new ConcurrentHashMap<>();
    /**
     * Filled only in the constructor, and only with enabled scripts, so diagnostics never list
     * disabled scripts.
     */
    private final List<ScheduledScript> activeKeys = new ArrayList<>();
    private final ExecutorService sharedExecutor;
    private final Scheduler scheduler;
    private final String projectName;
    private final ScriptManager manager;
    private final IScriptsEnabled scriptsEnabled;
    private final LoggerEx log;

    public ScheduledScriptManager(String projectName, ScriptManager manager, IScriptsEnabled scriptsEnabled,
                                  List<ScheduledScript> scheduledScripts) {
        this.projectName = projectName;
        this.manager = manager;
        this.scriptsEnabled = scriptsEnabled;

        String threadName = String.format("gateway-scheduled-scripts-[%s]", projectName);
        // A single thread runs every scheduled script of the project in turn, so a long script
        // delays the others. Each task's mutable state is only touched from this thread.
        sharedExecutor = Executors.newSingleThreadScheduledExecutor(
            TPC.newThreadFactory(threadName, "Scripts"));

        scheduler = new Scheduler();
        // The scheduler is started before any script is registered; each script is added to the
        // running scheduler as the loop below reaches it.
        scheduler.start();

        log = LoggerEx.newBuilder().mdcContext("project", projectName)
            .build("Scripting.ScheduledScriptManager");

        // for each scheduled script that is enabled, add it to the collection of active keys
        //  and add the scheduled task
        for (ScheduledScript script : scheduledScripts) {
            if (script.getEnabled()) {
                activeKeys.add(script);
                addTask(script, script.getScript());
            }
        }
    }

    /**
     * Registers one cron entry per script; the key is kept for logging, reports and the compiled
     * function name.
     */
    private void addTask(ScheduledScript key, String code) {
        log.tracef("Scheduling task \"%s\"", key);

        // One task per script, reused for every run so compilation and repeat-error state carry over
        ScheduledScriptTask task = new ScheduledScriptTask(projectName, key, scriptsEnabled, code);
        // The cron callback only hands the task off, so the scheduler thread never runs script
        // code. If a run is still busy when the schedule fires again, the next run queues behind
        // it and never overlaps it.
        scheduler.schedule(key.getCronExpression(), () -> {
            log.tracef("Starting scheduled task \"%s\"", key);
            sharedExecutor.execute(task);
        });
    }

    /***************************************************************************
     * Shuts down all scheduled scripts. Once this is called the ScheduledScriptManager should be discarded.
     **************************************************************************/
    public void shutdown() {
        log.debug("Stopping scheduled scripts");
        // Already queued runs may still complete; stopping the scheduler prevents further firings.
        sharedExecutor.shutdown();
        scheduler.stop();
    }

    /***************************************************************************
     * A call back that allows the ScheduledScriptTask to report back on the execution of the scripts
     *
     * @param key    the script that was executed.
     * @param report The status of the execution it did.
     **************************************************************************/
    public void reportExecution(ScheduledScript key, ScriptExecutionReport report) {
        reports.put(key, report);
    }

    /***************************************************************************
     * Gets a list of ScriptExecutionReports which include information regarding the most recent execution time and
     * status for each scheduled script.
     **************************************************************************/
    public List<ScriptExecutionReport> getScriptExecutionReports() {
        return new ArrayList<>(reports.values());
    }

    /***************************************************************************
     * Gets a list of diagnostic objects for each scheduled script. Includes status and most recent execution.
     **************************************************************************/
    public List<ProjectScriptDiagnostic> getScriptDiagnostics() {
        List<ProjectScriptDiagnostic> diagnostics = new ArrayList<>();
        for (ScheduledScript key : activeKeys) {
            ProjectScriptDiagnostic diagnostic = new ProjectScriptDiagnostic(ProjectScriptDiagnostic.DiagnosticType.SCHEDULE,
                key.getName(), projectName, key.getEnabled(), reports.get(key));
            diagnostic.put("schedule", key.getCronExpression());
            diagnostics.add(diagnostic);
        }
        return diagnostics;
    }

    /***************************************************************************
     * Runnable that compiles (on first use) and executes a single scheduled script. It is handed to the shared
     * ExecutorService each time the script's schedule fires.
     **************************************************************************/
    private class ScheduledScriptTask implements Runnable {
        private final String projectName;
        private final String script;
        private final ScheduledScript key;
        private ScriptFunction compiledJyCode;
        private boolean alreadyCompiled = false;
        private final IScriptsEnabled scriptsEnabled;

        private String lastRunErrMsg = null;

        private final LoggerEx log = ScheduledScriptManager.this.log.createSubLogger("ScheduledTask");

        public ScheduledScriptTask(String projectName, ScheduledScript key, IScriptsEnabled scriptsEnabled, String code) {
            this.projectName = projectName;
            this.script = code;
            this.key = key;
            this.scriptsEnabled = scriptsEnabled;
        }

        @Override
        public void run() {
            // Checked on every firing; a skipped run produces no report and leaves the previous
            // one in place.
            if (!scriptsEnabled.isScriptsEnabled()) {
                return;
            }

            // Compilation happens at most once. After a compile error alreadyCompiled is true and
            // compiledJyCode stays null, so every later firing does nothing and reports nothing.
            if (!alreadyCompiled && compiledJyCode == null) {
                try {
                    // No indentation is added, so the script body must already be indented. For
                    // example "    print 1" becomes "def onScheduledEvent():\n    print 1".
                    String code = String.format("def %s():\n%s", "onScheduledEvent", script); // wrap it in the spoofed-function signature
                    compiledJyCode = manager.compileFunction(key.getName(), "onScheduledEvent", code);
                } catch (PyException | JythonExecException | ScriptManager.UndefinedFunctionException e) {
                    log.errorf("Compilation error in scheduled script: '%s/%s'", projectName, key.toString(), e);
                    alreadyCompiled = true;
                    return;
                }
            }

            if (compiledJyCode != null) {
                // Timing starts before the context description is set and includes the whole
                // invoke.
                long startTime = System.currentTimeMillis();

                try {
                    ScriptContext.setDescription(String.format("ScheduledScript - project:%s %s", projectName, key.toString()));
                    compiledJyCode.invoke();
                    long endTime = System.currentTimeMillis();
                    // Clearing the last error means a later failure with the same message is
                    // logged at error level again.
                    lastRunErrMsg = null;
                    reportExecution(key, new ScriptExecutionReport(startTime, endTime, null, key.toString()));

                } catch (JythonExecException e) {
                    long endTime = System.currentTimeMillis();

                    // If this is a repeat error respond in a more muted fashion than the first time an error occurs
                    if (lastRunErrMsg != null && TypeUtilities.equalsIgnoreCase(lastRunErrMsg, e.toString())) {
                        if (log.isDebugEnabled()) {
                            log.debugf("Error executing scheduled script: %s/%s.", projectName, key.toString(), e);
                        }
                    } else {
                        // Create a human-readable error that prompts the user to
                        // look through the logs for the stack trace.
                        log.errorf("Error executing scheduled script: %s/%s. Repeat errors of this type will be logged as 'debug' messages.",
                            projectName, key.toString(), e);
                        lastRunErrMsg = e.toString();
                    }
                    // For a muted repeat the report carries the earlier stored message, which
                    // matches this one ignoring case.
                    reportExecution(key, new ScriptExecutionReport(startTime, endTime, lastRunErrMsg, key.toString()));
                } finally {
                    // The executor thread is reused by every script, so the thread-local context
                    // must not carry over to the next task.
                    ScriptContext.clear();
                }
            }
        }

    }

}
