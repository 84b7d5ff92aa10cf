/*
 * Declares the operations for listing script diagnostics for a project and scope, listing script
 * execution reports for a window ID, and invoking a named message handler with a Python dictionary
 * payload.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.script.ProjectScriptDiagnostic;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.common.script.message.MessageResultHandler;

import java.util.List;
import java.util.Properties;

import org.python.core.PyDictionary;

public interface LegacyProjectScriptManager {
    List<ProjectScriptDiagnostic> getProjectScriptDiagnostics(String projectName, int projectScope);

    List<ScriptExecutionReport> getProjectScriptExecutionReports(String windowID);

    /**
     * Returns nothing, so any result can only reach the caller through the supplied
     * MessageResultHandler; failures are declared as MessageHandlerException.
     */
    void invokeGWMessageHandler(
        String projectName,
        String messageHandlerName,
        PyDictionary payload,
        MessageResultHandler resultHandler,
        Properties scriptProps
    ) throws MessageHandlerException;
}
