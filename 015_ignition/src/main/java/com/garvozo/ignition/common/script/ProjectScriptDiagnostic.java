/*
 * Holds one project script's name, type code, project, enabled flag and latest
 * ScriptExecutionReport, plus free-form string details. The timing and error getters derive their
 * answers from the report and return null or an empty list when it is absent. GsonEncoder turns
 * all of this into a JSON object with a nested error object.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Container for diagnostic details about a project script
 */
public class ProjectScriptDiagnostic {
	
	/**
	 * Script types, a replacement for a simple integer
	 */
	public enum DiagnosticType {
		/**
		 * Stored codes are ordinals, so STARTUP is 0 and SCHEDULE is 6; reordering or inserting
		 * constants changes the codes that the enum constructor records.
		 */
		STARTUP,
		SHUTDOWN,
		TIMER,
		TAG_CHANGE,
		MESSAGE_HANDLER,
		UPDATE,
		SCHEDULE
	}
	private final int type;
	private final String name;
	/**
	 * Filled only through put; getDetails hands out a copy, so callers cannot change this map.
	 */
	private final Map<String, String> details = new HashMap<>();
	private final String projectName;
	private final ScriptExecutionReport executionReport;
	private final boolean enabled;

	/**
	 * @param type The type as an integer. Consider the enum version of the constructor to be an upgrade
	 */
	@Deprecated
	public ProjectScriptDiagnostic(int type,
								   String name,
								   String projectName,
								   boolean enabled,
								   ScriptExecutionReport executionReport) {
		this.type = type;
		this.name = name;
		this.projectName = projectName;
		this.enabled = enabled;
		this.executionReport = executionReport;
	}
	
	/**
	 * @param type An item from the DiagnosticType enum
	 */
	public ProjectScriptDiagnostic(DiagnosticType type,
								   String name,
								   String projectName,
								   boolean enabled,
								   ScriptExecutionReport executionReport) {
		// Delegates to the int constructor with the ordinal, so both construction paths store the
		// same kind of code.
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
		}
		return null;
	}
	
	
	public Long getDuration() {
		if (executionReport != null) {
			// The duration is end minus start, in the unit the report uses; a start of 1000 and an
			// end of 1250 give 250.
			return executionReport.getEndTime() - executionReport.getStartTime();
		}
		return null;
	}
	
	public String getErrorMessage() {
		if (executionReport != null) {
			// A blank message counts as no error, which later makes GsonEncoder leave the error
			// object empty.
			if (StringUtils.isNotBlank(executionReport.getErrorMessage())) {
				return executionReport.getErrorMessage();
			}
		}
		return null;
	}
	
	
	/**
	 * Never returns null, so the encoder can iterate the result directly.
	 */
	public List<String> getStacktrace() {
		if (executionReport != null) {
			if (StringUtils.isNotBlank(executionReport.getStackTrace())) {
				return executionReport.getStackTraceAsList();
			}
		}
		return Collections.emptyList();
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public static class GsonEncoder implements JsonSerializer<ProjectScriptDiagnostic> {

		@Override
		public JsonElement serialize(ProjectScriptDiagnostic diagnostic, Type type, JsonSerializationContext context) {
			JsonObject errorJson = new JsonObject();
			
			// With no error message, the error member is an empty object rather than absent, and
			// the stack trace is skipped even if one exists.
			if (diagnostic.getErrorMessage() != null) {
				errorJson.addProperty("message", diagnostic.getErrorMessage());
				JsonArray jsonStack = new JsonArray();
				diagnostic.getStacktrace().forEach(jsonStack::add);
				errorJson.add("stacktrace", jsonStack);
			}
			
			JsonObject jsonObject = new JsonObject();
			
			jsonObject.addProperty("name", diagnostic.getName());
			jsonObject.addProperty("type", diagnostic.getType());
			jsonObject.addProperty("projectName", diagnostic.getProjectName());
			jsonObject.addProperty("enabled", diagnostic.isEnabled());
			jsonObject.addProperty("lastExecution", diagnostic.getLastExecution());
			jsonObject.addProperty("duration", diagnostic.getDuration());
			jsonObject.add("error", errorJson);
			// Details are serialized through the context from the copy that getDetails returns.
			jsonObject.add("details", context.serialize(diagnostic.getDetails()));
			
			return jsonObject;
		}

	}
	
}
