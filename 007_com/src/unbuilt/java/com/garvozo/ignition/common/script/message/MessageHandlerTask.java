/*
 * Carries what is needed to run one message handler script: the owning manager, project name, key,
 * script source, script manager and a source of the enablement flag. Compiled code, the
 * don't-compile flag and the last run's error message start as null, false and null. Callers fill
 * them in through setters, because nothing in this class compiles or runs the script.
 */
package com.garvozo.ignition.common.script.message;

import com.garvozo.ignition.common.script.IScriptsEnabled;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptManager;

import org.python.core.PyCode;

public class MessageHandlerTask {
	private MessageHandlerManager messageManager;
	private String projectName;
	private String script;
	private MessageHandlerKey key;
	private PyCode compiledJyCode;
	private boolean dontCompile = false;
	private ScriptManager manager;
	private IScriptsEnabled scriptsEnabled;
	private String lastRunErrMsg = null;

	public MessageHandlerTask(MessageHandlerManager messageManager, String projectName, MessageHandlerKey key, ScriptManager manager, IScriptsEnabled scriptsEnabled, String code) {
		this.messageManager = messageManager;
		this.projectName = projectName;
		this.script = code;
		this.manager = manager;
		this.key = key;
		this.scriptsEnabled = scriptsEnabled;
	}

	public MessageHandlerManager getMessageHandlerManager() {
		return this.messageManager;
	}

	public String getProjectName() {
		return this.projectName;
	}

	public String getScriptCode() {
		return this.script;
	}

	public MessageHandlerKey getMessageHandlerKey() {
		return this.key;
	}

	public PyCode getCompiledJyCode() {
		return compiledJyCode;
	}
	public void setCompiledJyCode(PyCode compiledJyCode) {
		this.compiledJyCode = compiledJyCode;
	}

	public boolean isDontCompile() {
		return dontCompile;
	}
	public void setDontCompile(boolean dontCompile) {
		this.dontCompile = dontCompile;
	}

	public ScriptManager getScriptManager() {
		return manager;
	}

	/**
	 * Queries the enablement source on every call rather than caching, so a change takes effect at
	 * once.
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
	 * Forwards to the owning manager under the key passed in, which need not equal this task's own
	 * key.
	 */
	public void reportExecution(MessageHandlerKey key, ScriptExecutionReport report) {
		this.messageManager.reportExecution(key, report);
	}
}
