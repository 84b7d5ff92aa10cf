/*
 * Runs one project's Jython timer script each time the timer fires, and does nothing while scripts
 * are disabled. The source is compiled lazily on the first enabled run and the compiled code is
 * cached for later runs. A parse error sets a flag, so the task neither recompiles nor executes
 * again. Each execution sets a script context description, runs the code through the script
 * manager, reports start time, end time and any error text to the timer script manager, and clears
 * the context afterwards.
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

public class TimerScriptTask extends TimerTask {

    private final TimerScriptManager timerScriptManager;
    private String projectName;
    private String script;

    private TimerKey key;
    private PyCode compiledJyCode;
    /**
     * Set only after a parse failure; while compiledJyCode stays null, every later run returns
     * without doing anything.
     */
    private boolean dontCompile = false;
    private ScriptManager manager;
    private IScriptsEnabled scriptsEnabled;

    /**
     * Holds the text of the last error logged at error level. It is reset to null after a
     * successful run, so the next failure is again logged as an error.
     */
    private String lastRunErrMsg = null;
    private Logger log = Logger.getLogger(getClass());

    public TimerScriptTask(
        TimerScriptManager timerScriptManager,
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

    public void run() {
        //Check whether scripts are enabled
        if (!scriptsEnabled.isScriptsEnabled()) {
            return;
        }

        //Compile the code if it hasn't been already
        if (!dontCompile && compiledJyCode==null) {
            try {
                // The pseudo-filename names the project and key, so tracebacks show which timer
                // script failed.
                String filename = String.format("<TimerScript:%s/%s>",projectName,key.toString());
                compiledJyCode = Py.compile_flags(
                        script, 
                        filename, 
                        CompileMode.exec,
                        CompilerFlags.getCompilerFlags().combine(CompilerFlags.PyCF_SOURCE_IS_UTF8));
            } catch (PyException e) {                
                log.error(String.format("Parse Error in timer script: '%s/%s'",projectName,key.toString()),e);
                dontCompile = true;
                return;
            }
        }

        //Run the compiled code
        if (null != compiledJyCode) {
            long startTime = System.currentTimeMillis();
            try {
                ScriptContext.setDescription(String.format("TimerScript - project:%s %s",projectName,key.toString()));                
                manager.runCode(compiledJyCode, manager.createLocalsMap());
                long endTime = System.currentTimeMillis();
                lastRunErrMsg = null;
                timerScriptManager.reportExecution(key, new ScriptExecutionReport(startTime,endTime,null,key.toString()));

            } catch (JythonExecException e) {
                long endTime = System.currentTimeMillis();

                //The purpose of the following code is to only log the same error once
                if (lastRunErrMsg != null && TypeUtilities.equalsIgnoreCase(lastRunErrMsg, e.toString())){
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Error executing global timer script: %s/%s.", projectName, key.toString()), e);
                    }
                } else {
                    log.error(String.format("Error executing global timer script: %s/%s. Repeat errors of this type will be logged as 'debug' messages.", projectName, key.toString()), e);
                    lastRunErrMsg = e.toString();
                }
                // In both branches lastRunErrMsg now holds this failure's text, so the report
                // always carries an error message.
                timerScriptManager.reportExecution(key, new ScriptExecutionReport(startTime,endTime,lastRunErrMsg,key.toString()));
            } finally {
                // Runs even when reporting throws or some other exception escapes the script, so
                // the description never leaks into the next use of the context.
                ScriptContext.clear();
            }
        }
    }
}
