package com.garvozo.ignition.common.script;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class manages running the TimerScripts.
 */
public class TimerScriptManager {
    private final LoggerEx log = LogUtil.getLogger("Scripting.TimerScriptManager");
    private final Object reportsLock = new Object();

    @GuardedBy("reportsLock")
    private final Map<TimerKey, ScriptExecutionReport> reports = new HashMap<>();
    /**
     * Holds every key, enabled or not, so diagnostics list disabled timers too.
     */
    private final List<TimerKey> keys = Lists.newArrayList();

    private ScheduledThreadPoolExecutor sharedTimer;
    private final List<ScheduledThreadPoolExecutor> dedicatedTimers = new ArrayList<>();
    private final String projectName;
    private final ScriptManager manager;
    private final IScriptsEnabled scriptsEnabled;


    /**
     * Constructs a new TimerScriptManager with the specified project name, ScriptManager, and scripts.
     * Will immediately schedule the enabled scripts.
     *
     * @param projectName     the name of the project
     * @param manager         the ScriptManager to use
     * @param scriptsEnabled  indicates whether scripts can be run
     * @param timerScripts A map containing the timer keys and scripts
     */
    public TimerScriptManager(String projectName, ScriptManager manager, IScriptsEnabled scriptsEnabled, Map<TimerKey, String> timerScripts) {
        this.projectName = projectName;
        this.manager = manager;
        this.scriptsEnabled = scriptsEnabled;

        log.setIdentObject(new Object() {
            public final String projectName = TimerScriptManager.this.projectName;
        });

        for (Map.Entry<TimerKey, String> entry : timerScripts.entrySet()) {
            TimerKey key = entry.getKey();
            keys.add(key);
            if (key.isEnabled()) {
                String script = entry.getValue();
                addTask(key, script);
            }
        }
    }

    /**
     * Shared-thread scripts all run one after another on a single lazily created timer thread; the
     * rest each get their own thread.
     */
    private synchronized void addTask(TimerKey key, String code) {
        log.tracef("Adding script task \"%s\"", key);
        ScheduledThreadPoolExecutor timer;
        if (key.isSharedThread()) {
            if (sharedTimer == null) {
                String threadName = String.format("%s-script-shared-timer-[%s]", ApplicationScope.getScopePrefix(), projectName);
                sharedTimer = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(threadName, true));
                // Once shut down, pending delayed runs are dropped instead of run.
                sharedTimer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                // Queued first so the thread is marked as a scripts system thread before any timer
                // task runs on it.
                sharedTimer.execute(() -> TPC.setSystem("Scripts"));
            }
            timer = sharedTimer;
        } else {
            String threadName = String.format("%s-script-dedicated-timer-[%s/%s]", ApplicationScope.getScopePrefix(), projectName, key.getName());
            timer = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(threadName, true));
            timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            timer.execute(() -> TPC.setSystem("Scripts"));
            dedicatedTimers.add(timer);
        }

        TimerScriptTask task = new TimerScriptTask(this, projectName, key, manager, scriptsEnabled, code);
        try {
            if (key.isFixedDelay()) {
                // Fixed delay waits the delay after each run ends; fixed rate starts runs every
                // delay ms, e.g. 1000 ms starts at 1 s, 2 s, 3 s whatever a run takes.
                timer.scheduleWithFixedDelay(task, key.getDelay(), key.getDelay(), TimeUnit.MILLISECONDS);
            } else {
                timer.scheduleAtFixedRate(task, key.getDelay(), key.getDelay(), TimeUnit.MILLISECONDS);
            }
        } catch (Exception ex) {
            log.warn("Unable to add timer script.", ex);
        }
    }

    /**
     * Shuts down this manager, causing all scheduled timer scripts to stop.
     */
    public synchronized void stop() {
        log.debug("Stopping scripts");
        if (sharedTimer != null) {
            sharedTimer.shutdown();
            // Cleared so a later addTask would create a new shared thread instead of reusing the
            // stopped one.
            sharedTimer = null;
        }
        dedicatedTimers.forEach(ExecutorService::shutdown);
        dedicatedTimers.clear();
    }

    /**
     * Records the execution report of a timer script.
     * @param key the timer key of the executed script
     * @param report the execution report
     */
    public void reportExecution(TimerKey key, ScriptExecutionReport report) {
        synchronized (reportsLock) {
            reports.put(key, report);
        }
    }

    /**
     * Fetch a list of all the script reports available.
     *
     * @return a list of all the script reports available.
     */
    public List<ScriptExecutionReport> getScriptExecutionReports() {
        List<ScriptExecutionReport> l;
        synchronized (reportsLock) {
            l = new ArrayList<>(reports.values());
        }
        return l;
    }

    public List<ProjectScriptDiagnostic> getScriptDiagnostics() {
        List<ProjectScriptDiagnostic> diagnostics = Lists.newArrayList();
        // Holding the lock keeps each report read consistent with concurrent reportExecution
        // calls.
        synchronized (reportsLock) {
            for (TimerKey key : keys) {
                ProjectScriptDiagnostic d = new ProjectScriptDiagnostic(
                        ProjectScriptDiagnostic.DiagnosticType.TIMER,
                        key.getName(), projectName, key.isEnabled(), reports.get(key));

                // The rate is the key's delay in milliseconds.
                d.put("rate", Long.toString(key.getDelay()));
                diagnostics.add(d);
            }
        }
        return diagnostics;
    }
}
