/*
 * Runs a project's enabled scheduled scripts on cron patterns. The constructor starts a cron4j
 * scheduler and registers each enabled script with its own ExecutionQueue, and every queue feeds
 * one shared cached thread pool. On each firing, a new ScheduledScriptTask is submitted to that
 * script's queue. The task wraps the script text in a function, compiles it, invokes it inside a
 * pushed ScriptContext, and stores a ScriptExecutionReport for the script. Diagnostics combine
 * that last report with the cron expression and the queue's idle state, and shutdown truncates the
 * queues, shuts down the pool and stops the scheduler.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.python.core.PyException;

public class ScheduledScriptManager {

    /**
     * Holds only the latest report per script and is written from pool threads, hence the
     * concurrent map.
     */
    private final Map<ScheduledScript, ScriptExecutionReport> reports = new ConcurrentHashMap<>();
    private final Map<ScheduledScript, ExecutionQueue> executionQueues = new ConcurrentHashMap<>();
    /**
     * Filled only in the constructor; it lists the scripts that getScriptDiagnostics reports on.
     */
    private final List<ScheduledScript> activeKeys = new ArrayList<>();

    private final ThreadPoolExecutor sharedExecutor;
    private final Scheduler scheduler;

    private final String projectName;
    private final ScriptManager manager;
    private final IScriptsEnabled scriptsEnabled;
    /**
     * Chooses the tag reference path used in ScriptContext: the whole config path in legacy mode,
     * or a resource path per script otherwise.
     */
    private final boolean legacy;

    private final LoggerEx log;

    public ScheduledScriptManager(String projectName, ScriptManager manager, IScriptsEnabled scriptsEnabled,
                                  List<ScheduledScript> scheduledScripts, boolean legacy) {
        this.projectName = projectName;
        this.manager = manager;
        this.scriptsEnabled = scriptsEnabled;
        this.legacy = legacy;

        String threadName = String.format("gateway-scheduled-scripts-[%s]", projectName);
        // Executors.newCachedThreadPool returns a ThreadPoolExecutor, and the cast gives access to
        // setKeepAliveTime, which lets idle threads end after 10 seconds.
        this.sharedExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool(TPC.newThreadFactory(threadName, "Scripts"));
        this.sharedExecutor.setKeepAliveTime(10L, TimeUnit.SECONDS);

        this.scheduler = new Scheduler();
        scheduler.start();

        this.log = LoggerEx.newBuilder()
            .mdcContext("project", projectName)
            .build("Scripting.ScheduledScriptManager");

        for (ScheduledScript script : scheduledScripts) {
            if (script.getEnabled()) {
                activeKeys.add(script);
                // The queue must exist before any firing, because the scheduled job fetches it by
                // key. Disabled scripts get no queue, no schedule and no diagnostics.
                executionQueues.put(script, new ExecutionQueue(sharedExecutor));
                // The script text is captured now, so every later firing runs this same code.
                addTask(script, script.getScript());
            }
        }
    }

    /**
     * Schedule a task with the internal scheduler.
     */
    private void addTask(ScheduledScript key, String code) {
        log.tracef("Scheduling task \"%s\"", key);
        try {
            // A new task object is built for every firing, so its compiled function, compile flag
            // and last error message start unset on each run.
            scheduler.schedule(key.getCronExpression(), () -> {
                ExecutionQueue queue = executionQueues.get(key);
                if (!queue.isIdle()) {
                    log.warnf("Scheduled script '%s': execution still in-progress, enqueuing with current queue size of %d", key.getName(), queue.getSize());
                }
                log.tracef("Starting scheduled task \"%s\"", key);
                queue.submit(new ScheduledScriptTask(projectName, key, scriptsEnabled, code));
            });
        } catch (InvalidPatternException e) {
            // A script with a bad cron pattern is never scheduled, but it keeps its queue and its
            // entry in activeKeys, so diagnostics still list it as not running.
            log.errorf("Invalid pattern %s for %s", key.getCronExpression(), key.getName(), e);
        }
    }

    public void shutdown() {
        if (log.isDebugEnabled()) {
            logQueueShutdownDetails();
        }
        // Pending work in each queue is dropped, while scripts already running are left to finish;
        // ThreadPoolExecutor.shutdown does not interrupt running tasks.
        executionQueues.forEach((script, queue) -> queue.truncate());
        sharedExecutor.shutdown();
        scheduler.stop();
    }

    private void logQueueShutdownDetails() {
        // Adds up the pending sizes of all queues and counts the queues that are not idle, for the
        // debug message.
        Integer queuesSize = executionQueues.values()
            .stream()
            .map(ExecutionQueue::getSize)
            .reduce(0, Integer::sum);
        long queuesInflightCount = executionQueues.values()
            .stream()
            .filter(q -> !q.isIdle())
            .count();
        String debugMessage = String.format("Flushing %d queued scheduled scripts", queuesSize);
        debugMessage += queuesInflightCount > 0 ? String.format(", %d scripts still in-flight will continue...", queuesInflightCount) : "";
        log.debug(debugMessage);
    }

    public void reportExecution(ScheduledScript key, ScriptExecutionReport report) {
        // Replaces any earlier report for the same script.
        reports.put(key, report);
    }

    public List<ScriptExecutionReport> getScriptExecutionReports() {
        // Returns a copy, so callers never see later updates.
        return new ArrayList<>(reports.values());
    }

    public List<ProjectScriptDiagnostic> getScriptDiagnostics() {
        List<ProjectScriptDiagnostic> diagnostics = new ArrayList<>();

        for (ScheduledScript key : activeKeys) {
            ProjectScriptDiagnostic diagnostic = new ProjectScriptDiagnostic(
                ProjectScriptDiagnostic.DiagnosticType.SCHEDULE,
                key.getName(),
                projectName,
                key.getEnabled(),
                reports.get(key)
            );
            diagnostic.put("schedule", key.getCronExpression());
            // The script counts as running whenever its queue is not idle.
            diagnostic.put("running", String.valueOf(!executionQueues.get(key).isIdle()));

            diagnostics.add(diagnostic);
        }
        return diagnostics;
    }

    private class ScheduledScriptTask implements Runnable {
        private final String projectName;
        private final String script;
        private final ScheduledScript key;
        private ScriptFunction compiledJyCode;
        /**
         * Once compilation has failed, this flag stops this task from compiling again.
         */
        private boolean alreadyCompiled = false;
        private final IScriptsEnabled scriptsEnabled;
        private String lastRunErrMsg = null;
        private final LoggerEx log;

        public ScheduledScriptTask(String projectName, ScheduledScript key, IScriptsEnabled scriptsEnabled, String code) {
            this.log = ScheduledScriptManager.this.log.createSubLogger("ScheduledTask");
            this.projectName = projectName;
            this.script = code;
            this.key = key;
            this.scriptsEnabled = scriptsEnabled;
        }

        @Override
        public void run() {
            // When scripts are disabled, the task does nothing and records no report.
            if (scriptsEnabled.isScriptsEnabled()) {
                if (!alreadyCompiled && compiledJyCode == null) {
                    try {
                        // The script text becomes the body of def onScheduledEvent(): exactly as
                        // written, so its lines must already be indented to parse as that body.
                        String code = String.format("def %s():\n%s", "onScheduledEvent", script);
                        compiledJyCode = manager.compileFunction(key.getName(), "onScheduledEvent", code);
                    } catch (PyException | JythonExecException | ScriptManager.UndefinedFunctionException e) {
                        // A compilation failure is logged and the task returns without recording a
                        // report.
                        log.errorf("Compilation error in scheduled script: '%s/%s'", projectName, key.toString(), e);
                        alreadyCompiled = true;
                        return;
                    }
                }

                if (compiledJyCode != null) {
                    long startTime = System.currentTimeMillis();
                    // try-with-resources closes the pushed context after the invoke, whether it
                    // returns normally or throws.
                    try (ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx -> ctx
                        .project(projectName)
                        .description(String.format("ScheduledScript - project:%s %s", projectName, key))
                        .tagReferenceLocation(ScriptingTagReferenceLocation.gatewayEvents(
                            projectName,
                            // In legacy scheduled scripts the path represents the whole config,
                            // otherwise each script has its own resource path
                            legacy ? ScriptConfig.RESOURCE_TYPE.rootPath() :
                                ScheduledScript.RESOURCE_TYPE.childPath(key.getName()),
                            legacy ? "scheduled-script" : "onScheduledEvent",
                            key.getName()
                        ))
                    )
                    ) {
                        compiledJyCode.invoke();
                        long endTime = System.currentTimeMillis();
                        // A successful run clears the stored error, so the next failure is logged
                        // at error level again.
                        lastRunErrMsg = null;
                        reportExecution(key, new ScriptExecutionReport(startTime, endTime, null, null, key.toString()));
                    } catch (JythonExecException e) {
                        long endTime = System.currentTimeMillis();
                        String errMsg = e.getMessage();
                        StackTraceElement[] stacktrace = e.getStackTrace();
                        // The error is logged at error level the first time, or whenever its text
                        // differs from the last one (ignoring case); repeats of the same text go
                        // to debug.
                        if (lastRunErrMsg == null || !TypeUtilities.equalsIgnoreCase(lastRunErrMsg, e.toString())) {
                            log.errorf("Error executing scheduled script: %s/%s. Repeat errors of this type will be logged as 'debug' messages.", projectName, key.toString(), e);
                            lastRunErrMsg = e.toString();
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debugf("Error executing scheduled script: %s/%s.", projectName, key.toString(), e);
                            }
                        }
                        reportExecution(key, new ScriptExecutionReport(startTime, endTime, errMsg, stacktrace, key.toString()));
                    } catch (ScriptManager.ScriptCanceledError e) {
                        long endTime = System.currentTimeMillis();
                        if (log.isDebugEnabled()) {
                            // The elapsed time is truncated to whole seconds, so a run cancelled
                            // after 1999 ms reports 1 second.
                            log.debugf("Scheduled script execution cancelled after %d seconds: %s/%s.", TimeUnit.MILLISECONDS.toSeconds(endTime - startTime), projectName, key.toString(), e);
                        }
                        reportExecution(key, new ScriptExecutionReport(startTime, endTime, e.getMessage(), e.getStackTrace(), key.toString()));
                    }
                }
            }
        }
    }
}
