/*
 * Runs one message handler's Jython script for a single incoming message on whatever thread
 * executes this Runnable. When scripts are enabled, it reuses the task's cached compiled code or
 * compiles the source itself. It then runs the module body, looks up a top-level handleMessage
 * function and calls it with the message parameters. Each run that reaches execution is reported
 * to the task as a ScriptExecutionReport. A successful result goes to the optional result handler
 * after any dataset is converted to a BasicDataset.
 */
package com.garvozo.ignition.common.script.message;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptingTagReferenceLocation;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

@SuppressWarnings("Duplicates")
public class MessageHandlerRunnable extends AbstractMessageHandlerRunnable {

    public MessageHandlerRunnable(MessageHandlerTask handler, PyDictionary messageParams, MessageResultHandler resultHandler) {
        super(handler, messageParams, resultHandler);
    }

    @Override
    public void run() {
        // When dontCompile is set and the task holds no cached code, nothing below runs and the
        // method returns without logging or reporting.
        final boolean dontCompile = handler.isDontCompile();
        PyCode compiledJyCode = handler.getCompiledJyCode();

        if (isScriptsEnabled) {
            //attempt compile first
            if (!dontCompile && compiledJyCode == null) {
                try (Timer.Context ignored = scriptManager.beginCompileTimer()) {
                    String filename = String.format("<MessageHandlerScript:%s/%s>", projectName, key);
                    // Code compiled here lives only in this local and is not stored on the task by
                    // this method, so the next run compiles again while the task's cache is still
                    // null.
                    compiledJyCode = Py.compile_flags(script, filename, CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));

                } catch (PyException e) {
                    // A parse error ends the run without an execution report, a lastRunErrMsg
                    // update or a call to the result handler.
                    log.errorf("Parse Error in message handler script: '%s'", key, e);
                    return;
                }
            }

            if (compiledJyCode != null) {
                long startTime = System.currentTimeMillis();
                // The pushed context labels this run with the project, script key and a
                // gateway-events tag reference location, and is popped when the try block exits,
                // including on exception.
                try (ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx -> ctx
                        .description(String.format("MessageHandler - project:%s script:%s", projectName, key))
                        .project(projectName)
                            .tagReferenceLocation(ScriptingTagReferenceLocation.gatewayEvents(
                                    projectName,
                                    ScriptConfig.RESOURCE_TYPE.rootPath(),
                                    "message-handler",
                                    key.getName()
                            ))
                )) {
                    PyStringMap localsMap = scriptManager.createLocalsMap();
                    // Passing the same map as globals and locals makes top-level definitions such
                    // as def handleMessage land in localsMap, where the next line looks them up.
                    scriptManager.runCode(compiledJyCode, localsMap, localsMap);

                    PyObject func = localsMap.get(Py.newStringOrUnicode("handleMessage"));

                    // A missing name or a non-callable value, for example handleMessage = 5, takes
                    // the error branch below.
                    if (func != null && func.isCallable()) {

                        log.debug("Valid runnable Python function found");
                        PyObject result = scriptManager.runFunction(func, messageParams);
                        if (log.isDebugEnabled()) {
                            log.debugf("Python function ran. Result: %.200s", result.toString());
                        }
                        // Clearing the error here means a success replaces a message left by an
                        // earlier failed run.
                        handler.setLastRunErrMsg(null);

                        handler.reportExecution(key, new ScriptExecutionReport(
                                startTime,
                                System.currentTimeMillis(),
                                null, // no error
                                null, // no stack trace
                                key.toString())
                        );

                        if (resultHandler != null) {
                            // convert Python dataset to Java dataset
                            log.debug("Converting python result to java object");
                            Object javaResult = result.__tojava__(Object.class);
                            // Only non-BasicDataset datasets are converted: a PyDataSet wrapper is
                            // kept but its underlying data is swapped for a BasicDataset copy, any
                            // other Dataset is replaced by a BasicDataset copy, and non-dataset
                            // results pass through unchanged.
                            if (javaResult instanceof Dataset &&
                                    !(javaResult instanceof BasicDataset)) {
                                if (javaResult instanceof DatasetUtilities.PyDataSet) {
                                    if (!(((DatasetUtilities.PyDataSet) javaResult).getUnderlyingDataset() instanceof BasicDataset)) {
                                    ((DatasetUtilities.PyDataSet) javaResult).setData(new BasicDataset(((DatasetUtilities.PyDataSet) javaResult).getUnderlyingDataset()));
                                    }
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
                        // This branch records and reports an error but does not notify the result
                        // handler.
                        String errorMessage = String.format(
                                "Message handler '%s' does not define a method named 'handleMessage'", key);
                        log.error(errorMessage);
                        handler.setLastRunErrMsg(errorMessage);

                        handler.reportExecution(key, new ScriptExecutionReport(
                                startTime,
                                System.currentTimeMillis(),
                                errorMessage,
                                null, // no stack trace
                                key.toString())
                        );

                    }

                } catch (JythonExecException e) {
                    // A JythonExecException from runCode or runFunction is passed to
                    // handleJyExecException with timing and stack trace; other exceptions are not
                    // caught here.
                    long endTme = System.currentTimeMillis();
                    handleJyExecException(e, new ScriptExecutionReport(
                            startTime,
                            endTme,
                            e.getMessage(),
                            e.getStackTrace(),
                            key.toString())
                    );
                }
            }
        }
    }
}
