/*
 * Runs a message handler's script as a compiled function, using the task's cached function or,
 * unless compilation is switched off, compiling the script text through the ScriptManager. The
 * function is invoked with the message payload inside a pushed script context. On success it
 * clears the task's last error, reports the run to the MessageHandlerManager and, when a result
 * handler is present, converts the Python return value to Java and passes it on. A
 * JythonExecException during the call goes to handleJyExecException, and when scripts are disabled
 * nothing happens.
 */
package com.garvozo.ignition.common.script.message;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.ScriptingTagReferenceLocation;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;

import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;

public class ExtensionFunctionMessageHandlerRunnable extends AbstractMessageHandlerRunnable {

    public ExtensionFunctionMessageHandlerRunnable( MessageHandlerTask handler, PyDictionary messageParams,
            MessageResultHandler resultHandler) {
        super(handler, messageParams, resultHandler);
    }

    @Override
    public void run() {
        boolean dontCompile = handler.isDontCompile();
        ScriptFunction compiledExtensionFunction = handler.getCompiledExtensionFunction();

        if (isScriptsEnabled) {
            // With dontCompile set and nothing cached, compiledExtensionFunction stays null and
            // the run is skipped without any log or report.
            if (!dontCompile && compiledExtensionFunction == null) {
                try {
                    // The key is formatted with its toString, so project "P" and an enabled key
                    // "alarm" give "<MessageHandlerScript:P/alarm >", with a trailing space from
                    // the empty disabled marker.
                    String filename = String.format("<MessageHandlerScript:%s/%s>", projectName, key);
                    String method = ScriptConfig.MessageHandlerScript.DESCRIPTOR.getName();

                    // The compiled function is held only in this local variable for the current
                    // run.
                    compiledExtensionFunction = scriptManager.compileFunction(
                            filename,
                            method,
                            ScriptConfig.MessageHandlerScript.DESCRIPTOR.buildMethod(script));
                } catch (PyException | JythonExecException | ScriptManager.UndefinedFunctionException e) {
                    log.errorf("Parse Error in message handler script: '%s'", key, e);
                    // A compile failure only logs: no execution report is recorded and the result
                    // handler, if any, receives nothing.
                    return;
                }
            }

            if (compiledExtensionFunction != null) {
                // Taken before the context is pushed, so both the success and failure reports
                // include context setup time.
                long startTime = System.currentTimeMillis();
                // try-with-resources pops the context when the block ends, including when invoke
                // throws.
                try (ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx -> ctx
                        .description(String.format("MessageHandler - project:%s script:%s", projectName, key))
                        .project(projectName)
                        .tagReferenceLocation(ScriptingTagReferenceLocation.gatewayEvents(projectName,
                                ScriptConfig.MessageHandlerScript.RESOURCE_TYPE.childPath(key.getName()),
                                ScriptConfig.MessageHandlerScript.DESCRIPTOR.getName(), null)))) {
                    MessageHandlerManager manager = handler.getMessageHandlerManager();
                    log.debug("Valid runnable Python function found");

                    PyObject result = compiledExtensionFunction.invoke(messageParams);
                    if (log.isDebugEnabled()) {
                        // "%.200s" caps the logged result text at 200 characters.
                        log.debugf("Python function ran. Result: %.200s", result.toString());
                    }

                    // Clearing the last error makes the next failure log at error level again
                    // rather than debug.
                    handler.setLastRunErrMsg(null);
                    manager.reportExecution(key, new ScriptExecutionReport(startTime, System.currentTimeMillis(),
                            null, null, key.toString()));

                    if (resultHandler != null) {
                        log.debug("Converting Python result to Java object");
                        Object javaResult = result.__tojava__(Object.class);

                        // Datasets other than BasicDataset are normalized. A PyDataSet wrapper is
                        // kept, but its underlying data is replaced by a BasicDataset copy only
                        // when it is not one already, and any other Dataset is copied into a new
                        // BasicDataset.
                        if (javaResult instanceof Dataset && !(javaResult instanceof BasicDataset)) {
                            if (javaResult instanceof DatasetUtilities.PyDataSet) {
                                // only make a new data set if we have to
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
                        // The handler receives either a non-dataset value, a BasicDataset or a
                        // PyDataSet backed by one.
                        resultHandler.successResult(javaResult);
                    }
                } catch (JythonExecException e) {
                    long endTime = System.currentTimeMillis();
                    handleJyExecException(e, new ScriptExecutionReport(
                            startTime,
                            endTime,
                            e.getMessage(),
                            e.getStackTrace(),
                            key.toString()));
                }

            }
        }
    }
}
