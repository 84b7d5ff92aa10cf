/*
 * Copies one script diagnostic's name, project, enabled flag, last execution, duration, error
 * message and details into a JSONObject.
 */
package com.garvozo.ignition.gateway.web.components.react;

import com.garvozo.ignition.common.script.ProjectScriptDiagnostic;

import org.json.JSONException;
import org.json.JSONObject;

public class ScriptDiagnosticData extends JSONObject
{
    public ScriptDiagnosticData(ProjectScriptDiagnostic diagnostic) throws JSONException
    {
        put("name", diagnostic.getName());
        put("projectName", diagnostic.getProjectName());
        put("enabled", diagnostic.isEnabled());
        put("lastExecution", diagnostic.getLastExecution());
        put("duration", diagnostic.getDuration());
        // org.json drops a key whose value is null, so "error" is absent when the error message is
        // null.
        put("error", diagnostic.getErrorMessage());
        put("details", diagnostic.getDetails());
    }
}
