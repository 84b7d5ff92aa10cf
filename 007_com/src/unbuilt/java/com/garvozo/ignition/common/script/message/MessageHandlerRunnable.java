/*
 * Runs one message against a handler's Jython script on whatever thread executes it. The
 * constructor snapshots the project name, script text, key, scripts-enabled flag and script
 * manager from the MessageHandlerTask. run compiles the script if the task holds no compiled code,
 * executes it into a fresh locals map, finds handleMessage there and calls it with the message
 * dictionary. Outcomes are written back to the task as an error message and an execution report,
 * and a result handler, when given, receives the converted result or the exception.
 */
package com.garvozo.ignition.common.script.message;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class MessageHandlerRunnable implements Runnable {

    public static final String HANDLE_MESSAGE_METHODNAME = "handleMessage";

    private LoggerEx log = LogUtil.getLogger("MessageHandlerRunnable");
    private MessageHandlerTask handler;
    private PyDictionary messageParams;

    private final String projectName;
    private final String script;
    private final MessageHandlerKey key;
    private final boolean isScriptsEnabled;
    private final ScriptManager scriptManager;
    private final MessageResultHandler resultHandler;

    public MessageHandlerRunnable(MessageHandlerTask handler, PyDictionary messageParams,
            MessageResultHandler resultHandler) {
        this.handler = handler;
        this.messageParams = messageParams;
        this.projectName = handler.getProjectName();
        this.script = handler.getScriptCode();
        this.key = handler.getMessageHandlerKey();
        // The enabled flag is read once here, so a change after construction does not affect this
        // run.
        this.isScriptsEnabled = handler.isScriptsEnabled();
        this.scriptManager = handler.getScriptManager();
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        // Compiled code and the no-compile flag are read from the task when the run starts, not at
        // construction.
        boolean dontCompile = handler.isDontCompile();
        PyCode compiledJyCode = handler.getCompiledJyCode();

        if (isScriptsEnabled) {
            if (!dontCompile && compiledJyCode == null) {
                try {
                    // The pseudo-filename names project and key, e.g.
                    // <MessageHandlerScript:P/alpha > for an enabled key alpha, since key toString
                    // adds a trailing space.
                    String filename = String.format("<MessageHandlerScript:%s/%s>", projectName, key.toString());
                    compiledJyCode = Py.compile_flags(script, filename, CompileMode.exec,
                            CompilerFlags.getCompilerFlags().combine(256));
                } catch (PyException e) {
                    // A syntax error ends the run with no execution report and no call to the
                    // result handler.
                    log.error("Parse Error in message handler script: '" + key.toString() + "'", e);
                    dontCompile = true;
                    return;
                }
            }

            if (compiledJyCode != null) {
                long startTime = System.currentTimeMillis();

                try {

                    // Record the fact that this thread is now running script code...
                    ScriptContext.setDescription(
                            String.format("MessageHandler - project:%s script:%s", projectName, key));

                    // Each run gets its own locals map, so module-level names from one message do
                    // not carry into the next; the script body runs first so that it defines
                    // handleMessage.
                    PyStringMap localsMap = scriptManager.createLocalsMap();
                    scriptManager.runCode(compiledJyCode, localsMap, localsMap);

                    PyObject func = localsMap.get(Py.newStringOrUnicode(HANDLE_MESSAGE_METHODNAME));
                    if (func != null && func.isCallable()) {
                        log.debug("Valid runnable Python function found");
                        PyObject result = scriptManager.runFunction(func, messageParams);
                        if (log.isDebugEnabled()) {
                            log.debugf("Python function ran. Result: %.200s", result.toString());
                        }
                        // A success clears the stored error so the next failure is logged at error
                        // level again.
                        handler.setLastRunErrMsg(null);
                        handler.reportExecution(key,
                                new ScriptExecutionReport(startTime, System.currentTimeMillis(), null, key.toString()));

                        if (resultHandler != null) {
                            log.debug("Converting python result to java object");
                            Object javaResult = result.__tojava__(Object.class);

                            // Dataset results are normalized: a Dataset that is a PyDataSet keeps
                            // its wrapper but has its data replaced by a BasicDataset built from
                            // the underlying dataset, other non-basic Datasets are wrapped in a
                            // new BasicDataset, and BasicDataset or non-dataset values pass
                            // through unchanged.
                            if (javaResult instanceof Dataset && !(javaResult instanceof BasicDataset)) {
                                if (javaResult instanceof DatasetUtilities.PyDataSet) {
                                    ((DatasetUtilities.PyDataSet) javaResult)
                                            .setData(new BasicDataset(((DatasetUtilities.PyDataSet) javaResult)
                                                    .getUnderlyingDataset()));
                                } else {
                                    javaResult = new BasicDataset((Dataset) javaResult);
                                }
                            }

                            if (log.isDebugEnabled()) {
                                log.debugf("Send message to Result Handler with: %.200s", javaResult.toString());
                            }

                            resultHandler.successResult(javaResult);
                        }
                    } else {
                        // A script without a callable handleMessage is recorded as an error in the
                        // task and the report, but the result handler is not called.
                        String errorMessage = String.format(
                                "Message handler '%s' does not define a method named 'handleMessage'", key);
                        log.error(errorMessage);
                        handler.setLastRunErrMsg(errorMessage);
                        handler.reportExecution(key,
                                new ScriptExecutionReport(startTime, System.currentTimeMillis(),
                                        handler.getLastRunErrMsg(), key.toString()));
                    }
                } catch (JythonExecException e) {
                    // Exceptions of this type from either the module body or handleMessage land
                    // here; the result handler, if any, gets the exception before the logging and
                    // report below.
                    log.error("Exception while attempting to run Python function: " + e.toString());
                    if (resultHandler != null) {
                        resultHandler.errorResult(e);
                    }
                    long endTime = System.currentTimeMillis();
                    // An error whose text matches the previous one, ignoring case, is logged at
                    // debug level only, so a handler failing the same way on every message logs at
                    // error level once.
                    if (handler.getLastRunErrMsg() != null
                            && TypeUtilities.equalsIgnoreCase(handler.getLastRunErrMsg(), e.toString())) {
                        log.debugf("Error executing global message handler script: %s.", key, e);
                    } else {
                        log.error("Error executing global message handler script: " + key.toString()
                                + ". Repeat errors of this type will be logged as 'debug' messages.", e);
                        handler.setLastRunErrMsg(e.toString());
                    }
                    handler.reportExecution(key, new ScriptExecutionReport(startTime, endTime, handler.getLastRunErrMsg(),
                            key.toString()));
                } finally {
                    // Clears the thread's script description even on failure, since executor and
                    // event threads are reused for other work.
                    ScriptContext.clear();
                }
            }
        }
    }
}
