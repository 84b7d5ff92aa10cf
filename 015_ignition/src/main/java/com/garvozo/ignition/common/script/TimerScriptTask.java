/*
 * Runs one timer script's Jython source each time its timer fires. It compiles the source on the
 * first enabled run, then executes it inside a pushed ScriptContext. After a success or a
 * JythonExecException it sends a ScriptExecutionReport to the owning TimerScriptManager. The
 * compiled code, the compile-failure flag and the last error text persist across runs, and repeats
 * of the same error are logged at debug rather than error.
 */
package com.garvozo.ignition.common.script;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;

public class TimerScriptTask extends TimerTask {

    private final TimerScriptManager timerScriptManager;

    private String projectName;
    private String script;
    private TimerKey key;

    private PyCode compiledJyCode;
    private boolean dontCompile = false;

    private ScriptManager manager;
    private IScriptsEnabled scriptsEnabled;

    private String lastRunErrMsg = null;

    private Logger log = Logger.getLogger(getClass());

    public TimerScriptTask(TimerScriptManager timerScriptManager,
                           String projectName,
                           TimerKey key,
                           ScriptManager manager,
                           IScriptsEnabled scriptsEnabled,
                           String code) {
        this.timerScriptManager = timerScriptManager;
        this.projectName = projectName;
        this.script = code;
        this.manager = manager;
        this.key = key;
        this.scriptsEnabled = scriptsEnabled;
    }

    @Override
    public void run() {
        // Checked on every tick, so disabling scripts pauses the work without cancelling the
        // schedule.
        if (!scriptsEnabled.isScriptsEnabled()) {
            return;
        }

        // Compilation waits for the first enabled run and is then cached. After a parse error,
        // dontCompile stays true and compiledJyCode stays null, so every later run returns without
        // doing anything.
        if (!dontCompile && compiledJyCode == null) {
            try (Timer.Context ignored = manager.beginCompileTimer()) {
                // This name identifies the script in Jython tracebacks.
                String filename = String.format("<TimerScript:%s/%s>", projectName, key);
                compiledJyCode = Py.compile_flags(script, filename, CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
            } catch (PyException e) {
                log.error(String.format("Parse Error in timer script: '%s/%s'", projectName, key), e);
                dontCompile = true;    // Don't try to recompile it, it will still fail!
                return;
            }
        }

        if (compiledJyCode != null) {
            long startTime = System.currentTimeMillis();
            // try-with-resources pops the context after the run, even when the script throws.
            try (ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx -> ctx
                    .description(String.format("TimerScript - project:%s %s", projectName, key))
                    .tagReferenceLocation(ScriptingTagReferenceLocation.gatewayEvents(
                            projectName, ScriptConfig.RESOURCE_TYPE.rootPath(), "timer-script", key.toString()))
                    .project(projectName)
            )) {
                manager.runCode(compiledJyCode, manager.createLocalsMap());
                long endTime = System.currentTimeMillis();
                // A success resets the repeat check, so the next failure is logged at error again.
                lastRunErrMsg = null;
                timerScriptManager.reportExecution(key, new ScriptExecutionReport(startTime, endTime, null, null, key.toString()));
            } catch (JythonExecException e) {
                long endTime = System.currentTimeMillis();

                // The error text is compared case-insensitively with the previous one. Two
                // identical failures in a row log the first at error and the second at debug,
                // while a different message logs at error and becomes the new reference.
                if (lastRunErrMsg != null && TypeUtilities.equalsIgnoreCase(lastRunErrMsg, e.toString())) {
                    if (log.isDebugEnabled())
                        log.debug(String.format("Error executing global timer script: %s/%s.", projectName, key), e);
                } else {
                    log.error(String.format("Error executing global timer script: %s/%s. Repeat errors of this type will be logged as 'debug' messages.", projectName, key), e);
                    lastRunErrMsg = e.toString();
                }

                // The failure report carries the exception message and stack trace where a success
                // report has nulls.
                timerScriptManager.reportExecution(key, new ScriptExecutionReport(startTime, endTime, e.getMessage(), e.getStackTrace(), key.toString()));
            }
        }
    }
}
