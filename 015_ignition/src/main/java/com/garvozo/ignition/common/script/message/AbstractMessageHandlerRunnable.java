/*
 * Base for runnables that run one message handler script with one message payload. The constructor
 * copies the project name, script text, key, scripts-enabled flag and script manager from the
 * MessageHandlerTask once, and subclasses supply run(). handleJyExecException is the shared
 * failure path: it passes the error to the optional result handler, logs it and records an
 * execution report on the task.
 */
package com.garvozo.ignition.common.script.message;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import org.python.core.PyDictionary;

public abstract class AbstractMessageHandlerRunnable implements Runnable
{
    public static final String HANDLE_MESSAGE_METHODNAME = "handleMessage";

    protected final LoggerEx log = LogUtil.getLogger("MessageHandlerRunnable");
    /**
     * Task that supplies the values copied below and keeps the last error message used to throttle
     * logging.
     */
    protected final MessageHandlerTask handler;
    protected final PyDictionary messageParams;
    protected final String projectName;
    protected final String script;
    protected final MessageHandlerKey key;
    protected final boolean isScriptsEnabled;
    protected final ScriptManager scriptManager;
    protected final MessageResultHandler resultHandler;

    /**
     * resultHandler may be null for messages that expect no reply, and every use of it is guarded.
     */
    protected AbstractMessageHandlerRunnable(MessageHandlerTask handler, PyDictionary messageParams, MessageResultHandler resultHandler) {
        this.handler = handler;
        this.messageParams = messageParams;
        projectName = handler.getProjectName();
        script = handler.getScriptCode();
        key = handler.getMessageHandlerKey();
        isScriptsEnabled = handler.isScriptsEnabled();
        scriptManager = handler.getScriptManager();
        this.resultHandler = resultHandler;
    }

    protected void handleJyExecException(JythonExecException e, ScriptExecutionReport executionReport){
        log.error("Exception while attempting to run Python function", e);
        if (resultHandler != null) {
            resultHandler.errorResult(e);
        }

        // Don't spam the logs. Repeats of the last run's error are only logged at debug level.
        if (handler.getLastRunErrMsg() != null && TypeUtilities.equalsIgnoreCase(handler.getLastRunErrMsg(), e.toString())) {
            // Example: two runs in a row whose e.toString() text matches, ignoring case, log at
            // error and then at debug. A different message logs at error again and becomes the
            // remembered text.
            log.debugf("Error executing global message handler script: %s.", key, e);
        } else {
            log.errorf("Error executing global message handler script: %s. Repeat errors of this type will be logged as" +
                            " 'debug' messages.", key.toString(), e);
            // Remembered so the next identical failure drops to debug level; a successful run in
            // ExtensionFunctionMessageHandlerRunnable resets it to null.
            handler.setLastRunErrMsg(e.toString());
        }

        // Recorded on the first failure and on repeats alike; only the logging level varies.
        handler.reportExecution(key, executionReport);
    }


}
