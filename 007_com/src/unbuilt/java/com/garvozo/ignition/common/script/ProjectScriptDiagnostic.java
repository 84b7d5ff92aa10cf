/*
 * Snapshot of one project script's diagnostic state: its kind, name, project, enabled flag,
 * free-form string details and an optional execution report. A Gson serializer writes it out as
 * JSON. Last execution, duration and error are computed from the report on each read and are null
 * when no report was given. details is the only mutable part, changed through put.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProjectScriptDiagnostic {

    /**
     * The int type field stores these ordinals. Reordering or inserting constants changes the
     * numbers that existing readers see.
     */
    public enum DiagnosticType {
        STARTUP,
        SHUTDOWN,
        TIMER,
        TAG_CHANGE,
        MESSAGE_HANDLER,
        UPDATE,
        SCHEDULE
    }

    /**
     * Holds either a DiagnosticType ordinal or a raw value from the deprecated constructor. For
     * example, TIMER is stored as 2.
     */
    private final int type;
    private final String name;
    /**
     * Internal mutable map. Callers change it only through put, and getDetails hands out copies.
     */
    private final Map<String, String> details;
    private final String projectName;
    private final ScriptExecutionReport executionReport;
    private final boolean enabled;


    @Deprecated
    public ProjectScriptDiagnostic(int type, String name, String projectName, boolean enabled,
                                   ScriptExecutionReport executionReport) {
        details = new HashMap<>();
        this.type = type;
        this.name = name;
        this.projectName = projectName;
        this.enabled = enabled;
        this.executionReport = executionReport;
    }

    public ProjectScriptDiagnostic(DiagnosticType type, String name, String projectName, boolean enabled,
                                   ScriptExecutionReport executionReport) {
        // Delegates with the ordinal, so both constructors store the type the same way.
        this(type.ordinal(), name, projectName, enabled, executionReport);
    }


    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String get(String key) {
        return details.get(key);
    }

    public Map<String, String> getDetails() {
        // Returns a copy, so callers cannot change the internal map through the result.
        return new HashMap<>(details);
    }

    public void put(String key, String value) {
        details.put(key, value);
    }

    public String getProjectName() {
        return projectName;
    }

    public Long getLastExecution() {
        if (executionReport != null) {
            return executionReport.getStartTime();
        } else {
            return null;
        }
    }

    public Long getDuration() {
        if (executionReport != null) {
            // End time minus start time in the report's own units. For example, start 1000 and end
            // 1250 give 250.
            return executionReport.getEndTime() - executionReport.getStartTime();
        } else {
            return null;
        }
    }

    public String getErrorMessage() {
        // Blank or whitespace-only messages become null, so only a real error text is reported.
        if (executionReport != null && StringUtils.isNotBlank(executionReport.getErrorMessage())) {
            return executionReport.getErrorMessage();
        } else {
            return null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }


    public static class GsonEncoder implements JsonSerializer<ProjectScriptDiagnostic> {
        @Override
        public JsonElement serialize(ProjectScriptDiagnostic diagnostic, Type type,
                                     JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("name", diagnostic.getName());
            // Writes the numeric type code, not the enum name.
            jsonObject.addProperty("type", diagnostic.getType());
            jsonObject.addProperty("projectName", diagnostic.getProjectName());
            jsonObject.addProperty("enabled", diagnostic.isEnabled());
            jsonObject.addProperty("lastExecution", diagnostic.getLastExecution());
            jsonObject.addProperty("duration", diagnostic.getDuration());
            jsonObject.addProperty("error", diagnostic.getErrorMessage());
            // Serializes the copy returned by getDetails through the context, so it appears as a
            // nested JSON object of string values.
            jsonObject.add("details", context.serialize(diagnostic.getDetails()));
            return jsonObject;
        }
    }
}
