/*
 * Schedules each enabled timer script as a TimerScriptTask on a java.util.Timer: keys marked
 * shared-thread go on one daemon timer, and each other key gets a daemon timer of its own. The
 * tasks call reportExecution after each run, and getScriptExecutionReports returns a copy of the
 * latest reports. stop cancels every timer, which ends all scheduling.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Object to maintain all global timer scripts and handle the lifecycle of starting and stopping them.
 */
public class TimerScriptManager {

    private final Object REPORTS_LOCK = new Object();

    /**
     * Keyed by TimerKey, whose equality uses only the name, so each timer name keeps just its
     * latest report.
     */
    @GuardedBy("REPORTS_LOCK")
    private Map<TimerKey, ScriptExecutionReport> reports = new HashMap<TimerKey, ScriptExecutionReport>();

    private String projectName;
    private Timer sharedTimer;
    private List<Timer> dedicatedTimers;
    private ScriptManager manager;
    private IScriptsEnabled scriptsEnabled;
    private LoggerEx log;

    /**
     * Constructor. All that remains here is to schedule the
     * enabled script executions.
     */
    public TimerScriptManager(String _projectName, ScriptManager _manager, IScriptsEnabled _scriptsEnabled, Map<TimerKey, String> timerScripts)
    {
        projectName = _projectName;
        dedicatedTimers = new ArrayList<Timer>();
        manager = _manager;
        scriptsEnabled = _scriptsEnabled;

        log = LogUtil.getLogger("Scripting.TimerScriptManager");
        // Gives the logger an identity object whose only field is the project name.
        log.setIdentObject(new Object() {
            public String projectName = TimerScriptManager.this.projectName;
        });

        for (Map.Entry<TimerKey, String> entry : timerScripts.entrySet()) {
            TimerKey key = entry.getKey();
            if (key.isEnabled()) {
                String script = entry.getValue();
                addTask(key, script);
            }
        }
    }

    /**
     * Schedule timer task.
     */
    private synchronized void addTask(TimerKey key, String code)
    {
        log.tracef("Adding script task \"%s\"", key);

        Timer timer;
        if (key.isSharedThread()) {
            // Created on the first shared key; scripts on it run one after another on its single
            // thread.
            if (sharedTimer == null) {
                sharedTimer = new Timer(String.format("SharedScriptTimer[%s]", projectName), true);
            }
            timer = sharedTimer;
        }
        else {
            timer = new Timer(String.format("DedicatedScriptTimer[%s/%s]", projectName, key.getName()), true);
            // Kept so stop can cancel it.
            dedicatedTimers.add(timer);
        }

        TimerScriptTask task = new TimerScriptTask(this, projectName, key, manager, scriptsEnabled, code);
        try {
            // Fixed delay times each run from the actual start of the one before, so a late run
            // pushes later ones back; fixed rate keeps to the first schedule and may run several
            // times in a row to catch up.
            if (key.isFixedDelay()) {
                timer.schedule(task, key.getDelay(), key.getDelay());
            }
            else {
                timer.scheduleAtFixedRate(task, key.getDelay(), key.getDelay());
            }
        } catch (Exception ex) {
            log.warn("Unable to add timer script.", ex);
        }
    }

    /**
     * Stops all running scripts; the timer will not be restarted by this object.
     */
    public synchronized void stop()
    {
        log.debug("Stopping scripts");

        if (sharedTimer != null) {
            // cancel drops all scheduled tasks but lets a run already in progress finish.
            sharedTimer.cancel();
            sharedTimer = null;
        }

        for (int i = 0; i < dedicatedTimers.size(); i++) {
            dedicatedTimers.get(i).cancel();
        }
        dedicatedTimers.clear();
    }

    public void reportExecution(TimerKey key, ScriptExecutionReport report) {
        synchronized (REPORTS_LOCK) {
            reports.put(key, report);
        }
    }

    public List<ScriptExecutionReport> getScriptExecutionReports() {
        List<ScriptExecutionReport> l = new ArrayList<ScriptExecutionReport>();
        synchronized (REPORTS_LOCK) {
            l.addAll(reports.values());
        }
        return l;
    }
}
