/*
 * Runs one timer script as a TimerTask and does nothing while scripts are disabled. On the first
 * enabled run it compiles the script into a function through the ScriptManager. Each run then
 * invokes that function inside a pushed ScriptContext and sends a ScriptExecutionReport with
 * timing and any error to the TimerScriptManager. A failed compile stops all later attempts, and a
 * failure repeating the previous message is logged only at debug level.
 */
package com.garvozo.ignition.common.script;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.TimerTask;

import org.python.core.PyException;

public class ExtensionFunctionTimerScriptTask  extends TimerTask {
    private final ScriptManager manager;
    private final TimerScriptManager timerScriptManager;
    private final TimerKey key;
    private final String projectName;
    private final String script;
    /**
     * Null until the first compile succeeds; once set, it is reused by every later run.
     */
    private ScriptFunction compiledExtensionFunction;
    private final IScriptsEnabled scriptsEnabled;
    /**
     * Set after a compile failure so that later runs skip both compiling and invoking.
     */
    private boolean dontCompile = false;
    /**
     * Text of the last execution failure; a successful run clears it, so the next failure is
     * logged at error level again.
     */
    private String lastRunErrMsg = null;
    private final LoggerEx log = LoggerEx.newBuilder().build(getClass());

    public ExtensionFunctionTimerScriptTask(TimerScriptManager timerScriptManager, String projectName,
                                            TimerKey key, ScriptManager manager, IScriptsEnabled scriptsEnabled,
                                            String code) {
        this.timerScriptManager = timerScriptManager;
        this.projectName = projectName;
        this.script = code;
        this.manager = manager;
        this.key = key;
        this.scriptsEnabled = scriptsEnabled;
    }

    @SuppressWarnings("UnnecessaryParentheses")
    @Override
    public void run() {
        if (scriptsEnabled.isScriptsEnabled()) {

            //Compile on first run
            if(!dontCompile && compiledExtensionFunction == null) {
                try (Timer.Context ignored = manager.beginCompileTimer()){
                    String filename = String.format("<TimerScript:%s/%s>", projectName,key);
                    String method = ScriptConfig.TimerScript.DESCRIPTOR.getName();
                    // The TimerScript descriptor's def line is prepended, so the user code becomes
                    // the body of a function whose name is the method name passed to
                    // compileFunction.
                    compiledExtensionFunction = manager.compileFunction(filename, method, ScriptConfig.TimerScript.DESCRIPTOR.buildDef() + script);
                } catch (PyException | JythonExecException | ScriptManager.UndefinedFunctionException e) {
                    log.errorf("Parse Error in timer script: '%s/%s'", projectName, key.toString(), e);

                    // do not attempt further compilation if it failed
                    dontCompile = true;
                    // Returning here leaves compiledExtensionFunction null, and dontCompile keeps
                    // it that way on every later run.
                    return;
                }
            }

            if (compiledExtensionFunction != null) {
                long startTime = System.currentTimeMillis();
                // The context names the project and timer and points tag reference tracking at
                // this timer's handleTimerEvent; it is closed when the try block ends.
                try (ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx ->
                    ctx.description(String.format("TimerScript - project:%s %s", projectName, key))
                        .tagReferenceLocation(ScriptingTagReferenceLocation.gatewayEvents(
                            projectName,
                            ScriptConfig.TimerScript.RESOURCE_TYPE.childPath(key.getName()),
                            "handleTimerEvent",
                            null))
                        .project(projectName)
                )) {
                    compiledExtensionFunction.invoke();
                    long endTime = System.currentTimeMillis();
                    lastRunErrMsg = null;
                    timerScriptManager.reportExecution(key,
                            new ScriptExecutionReport(startTime, endTime, null, null, key.toString()));
                }
                catch (JythonExecException e) {
                    long endTime = System.currentTimeMillis();
                    // Matching ignores case, so two runs in a row that fail with the same message
                    // produce one error entry followed by debug entries.
                    if(lastRunErrMsg != null && TypeUtilities.equalsIgnoreCase(lastRunErrMsg, e.toString())){
                        if(log.isDebugEnabled()) {
                            log.debugf("Error executing timer script: %s/%s.", projectName, key.toString(), e);
                        }
                    } else {
                        log.errorf("Error executing timer script: %s/%s. Repeat errors of this type will be logged as 'debug' messages.", projectName, key.toString(), e);
                        lastRunErrMsg = e.toString();
                    }
                    // On a repeat failure, lastRunErrMsg already equals the new message apart from
                    // case, so every failure report carries an error text.
                    timerScriptManager.reportExecution(key,
                        new ScriptExecutionReport(startTime, endTime, lastRunErrMsg, e.getStackTrace(), key.toString()));
                }
                        
            }
        }

    }
}
