/*
 * Schedules a project's timer scripts on ScheduledThreadPoolExecutor threads and collects the
 * result of each run for diagnostics. The constructor records every TimerKey but schedules only
 * the enabled ones through addTask. addTask uses the shared single-thread timer, created on first
 * need, or builds a new dedicated timer for the key, and it wraps the code in either a legacy task
 * or an extension-function task. Each task calls reportExecution after a run, and
 * getScriptExecutionReports and getScriptDiagnostics read those reports under reportsLock. stop
 * shuts every timer down; scheduling and stopping synchronize on the instance, while report access
 * uses a separate lock.
 */
package com.garvozo.ignition.common.script;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Mimics Java's Timer/TimerTask semantics while running scripts in the context of the provided scripting manager.
 * There should be one {@code TimerScriptManager} per project. Timers for each script can either share a
 * single timer thread or use a dedicated one, via {@link TimerKey#isSharedThread()}.
 */
public class TimerScriptManager {

    private final LoggerEx log = LogUtil.getLogger("Scripting.TimerScriptManager");

    private final String projectName;
    private final ScriptManager manager;
    private final IScriptsEnabled scriptsEnabled;
    private final boolean legacy;

    /**
     * Holds one executor for each key whose script does not share a thread, so stop can shut each
     * one down.
     */
    private final List<ScheduledThreadPoolExecutor> dedicatedTimers = new ArrayList<>();
    /**
     * Holds every key passed to the constructor, enabled or not, and diagnostics list all of these
     * rather than only the scheduled ones.
     */
    private final List<TimerKey> keys = Lists.newArrayList();
    /**
     * Keeps the latest report per key; each run overwrites the previous one, so a key that has
     * never run has no entry.
     */
    private final Map<TimerKey, ScriptExecutionReport> reports = new HashMap<>();

    /**
     * Only used if a given script doesn't have a dedicated thread established
     */
    private ScheduledThreadPoolExecutor sharedTimer;

    /**
     * Kept separate from the instance monitor so timer threads reporting results never wait on
     * addTask or stop.
     */
    private final Object reportsLock = new Object();

    public TimerScriptManager(String projectName,
            ScriptManager manager,
            IScriptsEnabled scriptsEnabled,
            Map<TimerKey, String> timerScripts,
            boolean legacy) {
        this.projectName = projectName;
        this.manager = manager;
        this.scriptsEnabled = scriptsEnabled;
        this.legacy = legacy;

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

    private synchronized void addTask(TimerKey key, String code) {
        log.tracef("Adding script task \"%s\"", key);

        ScheduledThreadPoolExecutor timer;

        if (key.isSharedThread()) {
            if (sharedTimer == null) {
                String threadName = String.format("%s-script-shared-timer-[%s]",
                    ApplicationScope.getScopePrefix(),
                    projectName);

                // One thread serves every shared key, so those scripts run one after another and a
                // long run delays the rest.
                sharedTimer = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(threadName, true));
                // After shutdown, queued delayed and periodic runs are dropped instead of firing
                // once more.
                sharedTimer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                // This is queued first on the pool's only thread, so the thread context is set
                // before any script task runs there.
                sharedTimer.execute(() -> TPC.setSystem("Scripts"));
            }
            timer = sharedTimer;
        } else {
            String threadName = String.format("%s-script-dedicated-timer-[%s/%s]",
                ApplicationScope.getScopePrefix(),
                projectName,
                key.getName());

            timer = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(threadName, true));
            timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            timer.execute(() -> TPC.setSystem("Scripts"));
            dedicatedTimers.add(timer);
        }

        TimerTask task;
        if (legacy) {
            task = new TimerScriptTask(this, projectName, key, manager, scriptsEnabled, code);
        } else {
            task = new ExtensionFunctionTimerScriptTask(this, projectName, key, manager, scriptsEnabled, code);
        }

        try {
            // The delay serves as both the initial delay and the period, in milliseconds. With
            // 5000, the first run comes after 5 s and then every 5 s, measured end-to-start for
            // fixed delay or start-to-start for fixed rate.
            if (key.isFixedDelay()) {
                timer.scheduleWithFixedDelay(task, key.getDelay(), key.getDelay(), TimeUnit.MILLISECONDS);
            } else {
                timer.scheduleAtFixedRate(task, key.getDelay(), key.getDelay(), TimeUnit.MILLISECONDS);
            }
        } catch (Exception ex) {
            // A delay of zero or less makes the executor reject the period with an exception, so
            // the script is only logged here and is never scheduled.
            log.warn("Unable to add timer script.", ex);
        }
    }

    public synchronized void stop() {
        log.debug("Stopping scripts");

        if (sharedTimer != null) {
            // shutdown lets a running script finish but cancels later runs; clearing the field
            // means a new shared timer is built if one is needed again.
            sharedTimer.shutdown();
            sharedTimer = null;
        }

        dedicatedTimers.forEach(ExecutorService::shutdown);
        dedicatedTimers.clear();
    }

    public void reportExecution(TimerKey key, ScriptExecutionReport report) {
        synchronized (reportsLock) {
            reports.put(key, report);
        }
    }

    /**
     * The values are copied under the lock so callers can iterate while timer threads keep
     * reporting.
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

        synchronized (reportsLock) {
            for (TimerKey key : keys) {
                // The report is null for any key that has not completed a run, which includes
                // every disabled key.
                ProjectScriptDiagnostic d = new ProjectScriptDiagnostic(ProjectScriptDiagnostic.DiagnosticType.TIMER,
                    key.getName(),
                    projectName,
                    key.isEnabled(),
                    reports.get(key));
                // "rate" carries the same millisecond delay used for scheduling, whichever mode
                // the key uses.
                d.put("rate", Long.toString(key.getDelay()));
                diagnostics.add(d);
            }
        }
        return diagnostics;
    }
}
