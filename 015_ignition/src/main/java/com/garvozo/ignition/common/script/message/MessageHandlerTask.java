/*
 * Holds the per-handler state that a MessageHandlerRunnable reads on each run: the project, key
 * and script source, an optional cached compiled form, the dontCompile flag and the last error
 * message. Scripts-enabled checks and execution reports are delegated at call time to the
 * IScriptsEnabled and MessageHandlerManager given to the constructor. The fields are plain and
 * unsynchronized.
 */
package com.garvozo.ignition.common.script.message;

import com.garvozo.ignition.common.script.IScriptsEnabled;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;

import org.python.core.PyCode;

public class MessageHandlerTask {

    private MessageHandlerManager messageManager;
    private String projectName;
    private String script;
    private MessageHandlerKey key;
    /**
     * Stays null until setCompiledJyCode is called; while it is null the runnable compiles the
     * source on each run unless dontCompile is set.
     */
    private PyCode compiledJyCode;
    private ScriptFunction compiledExtensionFunction;
    private boolean dontCompile = false;
    private ScriptManager manager;
    private IScriptsEnabled scriptsEnabled;
    /**
     * Null after construction; the runnable sets it to null on success or to the error text when
     * handleMessage is missing.
     */
    private String lastRunErrMsg = null;


    public MessageHandlerTask(MessageHandlerManager messageManager, String projectName, MessageHandlerKey key,
                              ScriptManager manager, IScriptsEnabled scriptsEnabled, String code) {
        this.messageManager = messageManager;
        this.projectName = projectName;
        this.script = code;
        this.manager = manager;
        this.key = key;
        this.scriptsEnabled = scriptsEnabled;
    }

    public MessageHandlerManager getMessageHandlerManager() {
        return messageManager;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getScriptCode() {
        return script;
    }

    public MessageHandlerKey getMessageHandlerKey() {
        return key;
    }

    public PyCode getCompiledJyCode() {
        return compiledJyCode;
    }

    public ScriptFunction getCompiledExtensionFunction() {
        return compiledExtensionFunction;
    }

    public void setCompiledJyCode(PyCode compiledJyCode) {
        this.compiledJyCode = compiledJyCode;
    }

    public void setCompiledExtensionFunction(ScriptFunction scriptFunction) {
        this.compiledExtensionFunction = scriptFunction;
    }

    public boolean isDontCompile() {
        return dontCompile;
    }

    public void setDontCompile(boolean dc) {
        dontCompile = dc;
    }

    public ScriptManager getScriptManager() {
        return manager;
    }

    /**
     * Asks the IScriptsEnabled on every call, so the answer tracks its current state rather than a
     * value fixed at construction.
     */
    public boolean isScriptsEnabled() {
        return scriptsEnabled.isScriptsEnabled();
    }

    public String getLastRunErrMsg() {
        return lastRunErrMsg;
    }

    public void setLastRunErrMsg(String lastRunErrMsg) {
        this.lastRunErrMsg = lastRunErrMsg;
    }

    /**
     * Forwards the key passed in, which need not be this task's own key.
     */
    public void reportExecution(MessageHandlerKey key, ScriptExecutionReport report) {
        messageManager.reportExecution(key, report);
    }


}
