/*
 * Runs one timer script each time its Timer fires. It skips while scripts are disabled, compiles
 * the code on first use, runs it with locals from the ScriptManager and reports the timing to the
 * owning TimerScriptManager. Repeated identical errors are logged at debug level, so a failing
 * script does not flood the log.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;

/**
 * <p>Executes a single timer script task.
 */
public class TimerScriptTask extends TimerTask {
    private final TimerScriptManager timerScriptManager;
    private String projectName;
    private String script;
    private TimerKey key;
    /**
     * A Timer runs its tasks on one thread, so runs of this task never overlap and these fields
     * take no lock.
     */
    private PyCode compiledJyCode;
    /**
     * Set after a parse error; compiledJyCode then stays null, and every later run does nothing
     * and sends no report.
     */
    private boolean dontCompile = false;
    private ScriptManager manager;
    private IScriptsEnabled scriptsEnabled;
    /**
     * Text of the last execution error logged at error level; a successful run clears it.
     */
    private String lastRunErrMsg = null;
    private Logger log;

    public TimerScriptTask(TimerScriptManager timerScriptManager, String projectName, TimerKey key, ScriptManager manager, IScriptsEnabled _scriptsEnabled, String code) {
        this.timerScriptManager = timerScriptManager;
        this.log = Logger.getLogger(this.getClass());
        this.projectName = projectName;
        this.script = code;
        this.manager = manager;
        this.key = key;
        this.scriptsEnabled = _scriptsEnabled;
    }

    public void run() {
        // A disabled run returns without a report, so the previous report stays.
        if (!scriptsEnabled.isScriptsEnabled()) {
            return;
        }

        if (!dontCompile && compiledJyCode == null) {
            try {
                String filename = String.format("<TimerScript:%s/%s>", projectName, key.toString());
                compiledJyCode = Py.compile_flags(script, filename, CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
            }
            catch (PyException e) {
                log.error("Parse Error in timer script: '" + key.toString() + "'", e);
                dontCompile = true;
                return;
            }

        }

        if (compiledJyCode != null) {
            long startTime = System.currentTimeMillis();
            try {
                manager.runCode(compiledJyCode, manager.createLocalsMap());

                long endTime = System.currentTimeMillis();
                lastRunErrMsg = null;
                timerScriptManager.reportExecution(key, new ScriptExecutionReport(startTime, endTime, null, key.toString()));
            }
            catch (JythonExecException e) {
                long endTime = System.currentTimeMillis();

                //Only log errors of a new type so that we don't fill the log files
                if (lastRunErrMsg != null && TypeUtilities.equalsIgnoreCase(lastRunErrMsg, e.toString())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Error executing global timer script: " + key.toString() + ".", e);
                    }
                }
                else {
                    log.error("Error executing global timer script: " + key.toString()
                            + ". Repeat errors of this type will be logged as 'debug' messages.", e);

                    lastRunErrMsg = e.toString();
                }

                // Both branches leave lastRunErrMsg non-null, so the report carries the error text
                // even when the log entry was downgraded to debug.
                timerScriptManager.reportExecution(key, new ScriptExecutionReport(startTime, endTime, lastRunErrMsg, key.toString()));
            }
        }
    }
}
