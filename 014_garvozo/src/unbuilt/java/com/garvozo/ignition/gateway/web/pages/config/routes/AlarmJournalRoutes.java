/*
 * Serves the HTTP API for viewing and editing the single stored edge alarm journal settings
 * record. `mount` registers a GET route that loads the record and describes it as a three-category
 * edit form, and a PUT route on the same path that applies a partial JSON diff. The diff handler
 * loads the record, changes only the keys present, saves it and notifies listeners, then answers
 * with a small status JSON built through the instance's Gson. The string key constants are shared
 * by both directions, so the field ids sent in the form are the same keys read back from the diff.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.EdgeJournalSettings;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.pages.config.ReactEditForm;
import com.garvozo.ignition.gateway.web.pages.config.serializers.RecordEditFormSerializer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import fenmevik.dataset.SQuery;

/**
 * API routes for interacting with alarm journal configuration.
 */
public class AlarmJournalRoutes {

	/**
	 * Logger name is the journal logger's name with ".Routes" appended, so it sits under that
	 * logger's hierarchy.
	 */
	public static final LoggerEx log = LoggerEx.newBuilder().build(AlarmLoggers.Journal.getName() + ".Routes");

	/**
	 * These keys double as form field ids in `settingsToJson` and as diff keys in
	 * `edgeEdgeJournal`. Renaming one without the other would make the client's edits silently
	 * ignored.
	 */
	private static final String ENABLED_KEY = "enabled";
    private static final String MIN_PRIORITY_KEY = "minpriority";
    private static final String SHELVED_KEY = "shelved";
    private static final String STATCONFIG_KEY = "statconf";
    private static final String DYNCONFIG_KEY = "dynconf";
    private static final String STATASSOC_KEY = "statass";
    private static final String DYNASSOC_KEY = "dynass";
    private static final String SOURCE_KEY = "sourceFilter";
    private static final String PATH_KEY = "pathFilter";
    private static final String PATH_OR_SOURCE_KEY = "sourceOrPathFilter";

    private final Gson gson;

    /**
     * Registering the record's resource bundle here comes before any `BundleUtil.i18n` lookup made
     * by `settingsToJson`. The Gson instance is kept for `createResponse`. The context may be null
     * and is passed unchanged to the serializer.
     */
    AlarmJournalRoutes(@Nullable GatewayContext context) {
        BundleUtil.get().addBundle(AlarmJournalRecord.class);
        gson = new GsonBuilder().registerTypeHierarchyAdapter(EdgeJournalSettings.class, new RecordEditFormSerializer(context)).create();
    }

    /**
     * Mounts all of the routes to the provided {@link RouteGroup}
     * @param routes the route group to mount the routes to
     */
    public void mount(@Nonnull RouteGroup routes) {
        // Read route: the handler is static because it needs nothing from the instance, and access
        // is limited to the config section.
        routes.newRoute("/journal/edge/edit")
                .handler(AlarmJournalRoutes::getJournalForm)
                .method(HttpMethod.GET)
                .type("application/json")
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();
        // Write route on the same path, split from the read route by HTTP method. It uses an
        // instance handler because replies go through the instance's Gson, and it uses the
        // stricter `activeRoute` wrapper around the same config-section restriction.
        routes.newRoute("/journal/edge/edit")
                .handler(this::edgeEdgeJournal)
                .method(HttpMethod.PUT)
                .type("application/json")
                .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
                .mount();
    }

    /**
     * Handles getting the edit form for editing the settings for the journal used on the Edge device.
     * @param request the request context
     * @return the http response to be written back to the requester
     */
    private static JsonObject getJournalForm(@Nonnull RequestContext request, HttpServletResponse response) {
        // Starts from an empty object each time, so the form holds only the three categories added
        // by `settingsToJson`.
        return settingsToJson(new JsonObject(), getSettings(request));
    }

    /***
     * Gets the Edge journal settings
     * @param request the request context
     * @return the settings for the edge journal
     */
    private static EdgeJournalSettings getSettings(@Nonnull RequestContext request) {
        GatewayContext context = request.getGatewayContext();
        // Queries every record of this type without a filter and uses the first one returned. At
        // least one row must exist; an empty result makes `get(0)` throw
        // `IndexOutOfBoundsException`.
        SQuery<EdgeJournalSettings> query = new SQuery<>(EdgeJournalSettings.META);
        List<EdgeJournalSettings> settings = context.getPersistenceInterface().query(query);
        return settings.get(0);
    }

    /***
     * Saves the Edge journal settings to the database
     * @param request the request context
     * @param settings the settings for the edge journal
     */
    private static void saveSettings(@Nonnull RequestContext request, @Nonnull EdgeJournalSettings settings) {
        GatewayContext context = request.getGatewayContext();
        PersistenceInterface pi = context.getPersistenceInterface();
        // A failed save is rethrown to the caller; a failed notify is only logged.
        try {
            pi.save(settings);
        } catch (Exception e) {
            // Keeps the original message so that the catch in `edgeEdgeJournal` can put it into
            // the error reply. If the cause had no message, the reply has no message key.
            throw new IllegalStateException(e.getMessage(), e);
        }
        try {
            pi.notifyRecordUpdated(settings);
        } catch (Exception e) {
            log.error("EdgeJournalProfile not notified of update. Profile may need to be restarted for changes to take effect.", e);
        }
    }

    /**
     * Converts the supplied settings to a {@link JsonObject} that can be used as a React edit form
     * @param form The base JsonObject to add this edit form to
     * @param settings the settings to be converted into the Json equivalent
     * @return the JsonObject representation of settings
     */
    @Contract("_,_ -> !null")
    private static JsonObject settingsToJson(JsonObject form, @Nonnull EdgeJournalSettings settings) {
        // Adds the categories in order: main, event data types, then filters. The result of each
        // `put` is reassigned to `form` and passed to the next call, so all three end up on the
        // returned object.
        form = ReactEditForm.put(form,
                                 BundleUtil.i18n("AlarmJournalRecord.Category.Main"),
                                 Lists.newArrayList(
                                     ReactEditForm.Field.newBuilder()
                                         .id(ENABLED_KEY)
                                         .name(BundleUtil.i18n("AlarmJournalRecord.Enabled.Name"))
                                         .description(BundleUtil.i18n("AlarmJournalRecord.Enabled.Desc"))
                                         .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                                         .value(new JsonPrimitive(settings.isEnabled()))
                                         .build(),
                                     ReactEditForm.Field.newBuilder()
                                         .id(MIN_PRIORITY_KEY)
                                         .name(BundleUtil.i18n("DatabaseJournalRecord.MinPriority.Name"))
                                         .description(BundleUtil.i18n("DatabaseJournalRecord.MinPriority.Desc"))
                                         .type(ReactEditForm.Field.Type.DROPDOWN.toString())
                                         .value(new JsonPrimitive(settings.getMinimumPriority().toString()))
                                         .options(getAlarmPriorityValues())
                                         .build(),
                                     ReactEditForm.Field.newBuilder()
                                         .id(SHELVED_KEY)
                                         .name(BundleUtil.i18n("DatabaseJournalRecord.Store_ShelvedEvents.Name"))
                                         .description(BundleUtil.i18n("DatabaseJournalRecord.Store_ShelvedEvents.Desc"))
                                         .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                                         .value(new JsonPrimitive(settings.getStoreShelved()))
                                         .build()
                                 )
        );

        form = ReactEditForm.put(form,
                                 BundleUtil.i18n("DatabaseJournalRecord.Category.EventDataTypes"),
                                 Lists.newArrayList(
                                     ReactEditForm.Field.newBuilder()
                                         .id(STATCONFIG_KEY)
                                         .name(BundleUtil.i18n("DatabaseJournalRecord.EventData_StatConf.Name"))
                                         .description(BundleUtil.i18n("DatabaseJournalRecord.EventData_StatConf.Desc"))
                                         .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                                         .value(new JsonPrimitive(settings.getStatConf()))
                                         .build(),
                                     ReactEditForm.Field.newBuilder()
                                         .id(DYNCONFIG_KEY)
                                         .name(BundleUtil.i18n("DatabaseJournalRecord.EventData_DynConf.Name"))
                                         .description(BundleUtil.i18n("DatabaseJournalRecord.EventData_DynConf.Desc"))
                                         .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                                         .value(new JsonPrimitive(settings.getDynConf()))
                                         .build(),
                                     ReactEditForm.Field.newBuilder()
                                         .id(STATASSOC_KEY)
                                         .name(BundleUtil.i18n("DatabaseJournalRecord.EventData_StatAsscData.Name"))
                                         .description(BundleUtil.i18n("DatabaseJournalRecord.EventData_StatAsscData.Desc"))
                                         .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                                         .value(new JsonPrimitive(settings.getStatAsscData()))
                                         .build(),
                                     ReactEditForm.Field.newBuilder()
                                         .id(DYNASSOC_KEY)
                                         .name(BundleUtil.i18n("DatabaseJournalRecord.EventData_DynAsscData.Name"))
                                         .description(BundleUtil.i18n("DatabaseJournalRecord.EventData_DynAsscData.Desc"))
                                         .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                                         .value(new JsonPrimitive(settings.getDynAsscData()))
                                         .build()
                                 )
        );

        // Filters are read once into locals so that the null check and the value in each field
        // below come from the same read.
        String sourceFilter = settings.getSourceFilter();
        String pathFilter = settings.getPathFilter();
        String sourceOrPathFilter = settings.getPathOrSourceFilter();
        form = ReactEditForm.put(form,
                                 BundleUtil.i18n("DatabaseJournalRecord.Category.Filters"),
                                 Lists.newArrayList(
                                     ReactEditForm.Field.newBuilder()
                                         .id(SOURCE_KEY)
                                         .name(BundleUtil.i18n("DatabaseJournalRecord.Filter_Source.Name"))
                                         .description(BundleUtil.i18n("DatabaseJournalRecord.Filter_Source.Desc"))
                                         .type(ReactEditForm.Field.Type.TEXT_FIELD.toString())
                                         .value(sourceFilter == null ? //need to differentiate between null (unset) and an empty String
                                                     JsonNull.INSTANCE :
                                                     new JsonPrimitive(sourceFilter))
                                         .build(),
                                     ReactEditForm.Field.newBuilder()
                                         .id(PATH_KEY)
                                         .name(BundleUtil.i18n("DatabaseJournalRecord.Filter_DisplayPath.Name"))
                                         .description(BundleUtil.i18n("DatabaseJournalRecord.Filter_DisplayPath.Desc"))
                                         .type(ReactEditForm.Field.Type.TEXT_FIELD.toString())
                                         .value(pathFilter == null ? //need to differentiate between null (unset) and an empty String
                                                     JsonNull.INSTANCE :
                                                     new JsonPrimitive(pathFilter))
                                         .build(),
                                     ReactEditForm.Field.newBuilder()
                                         .id(PATH_OR_SOURCE_KEY)
                                         .name(BundleUtil.i18n("DatabaseJournalRecord.Filter_DisplayPathOrSource.Name"))
                                         .description(BundleUtil.i18n("DatabaseJournalRecord.Filter_DisplayPathOrSource.Desc"))
                                         .type(ReactEditForm.Field.Type.TEXT_FIELD.toString())
                                         .value(sourceOrPathFilter == null ? //need to differentiate between null (unset) and an empty String
                                                     JsonNull.INSTANCE :
                                                     new JsonPrimitive(sourceOrPathFilter))
                                         .build()
                                 )
        );

        return form;
    }

    /**
     * Gets the string values of all of the alarm priorities
     *
     * @return all of the {@link AlarmPriority} string values
     */
    private static List<String> getAlarmPriorityValues() {
    	// Sized to the enum count and filled in declaration order. The dropdown therefore lists
    	// priorities in that order, using the same `toString` text that `edgeEdgeJournal` matches
    	// against.
    	List<String> values = new ArrayList<>(AlarmPriority.values().length);
    	for (AlarmPriority priority : AlarmPriority.values()) {
    		values.add(priority.toString());
    	}
    	return values;
    }

    /**
     * Handles saving all of the settings for editing the edge journal.
     * @param request the request context
     * @return the http response to be sent to the requester
     */
    private String edgeEdgeJournal(@Nonnull RequestContext request, HttpServletResponse response) throws Exception {
        // The body is a diff holding only the fields the user changed. An empty object returns the
        // literal text "null" without loading or saving anything. A body that is not a JSON object
        // throws here, before the try block below, so the error leaves the handler instead of
        // becoming an error reply.
        JSONObject formDiff = new JSONObject(request.readBody());
        if (formDiff.length() == 0) {
            return "null";
        }

        // Partial update: the stored record is loaded, and every field whose key is absent from
        // the diff keeps its current value.
        EdgeJournalSettings settings = getSettings(request);
        if (formDiff.has(ENABLED_KEY)) {
            log.tracef("Setting Edge alarm journal to enabled = %s", formDiff.getBoolean(ENABLED_KEY));
            // `getBoolean` accepts a JSON boolean or the strings "true" and "false". Any other
            // value throws `JSONException` out of the handler, which also applies to the boolean
            // keys below.
            settings.setBoolean(EdgeJournalSettings.Enabled, formDiff.getBoolean(ENABLED_KEY));
        }
        if (formDiff.has(MIN_PRIORITY_KEY)) {
            String minpriority = formDiff.getString(MIN_PRIORITY_KEY);
            log.tracef("Setting Edge alarm journal to minpriority = %s", minpriority);
            // Matching ignores case, so a lower-case form of a priority's text still matches. A
            // value that matches no priority leaves the setting unchanged without any error.
            for (AlarmPriority priority : AlarmPriority.values()) {
            	if (StringUtils.equalsIgnoreCase(minpriority, priority.toString())) {
            		settings.setEnum(EdgeJournalSettings.MinPriority, priority);
            		break;
            	}
            }
        }
        if (formDiff.has(SHELVED_KEY)) {
            log.tracef("Setting Edge alarm journal to store shelved = %s", formDiff.getBoolean(SHELVED_KEY));
            settings.setBoolean(EdgeJournalSettings.Store_ShelvedEvents, formDiff.getBoolean(SHELVED_KEY));
        }
        if (formDiff.has(STATCONFIG_KEY)) {
            log.tracef("Setting Edge alarm journal to store statconf = %s", formDiff.getBoolean(STATCONFIG_KEY));
            settings.setBoolean(EdgeJournalSettings.EventData_StatConf, formDiff.getBoolean(STATCONFIG_KEY));
        }
        if (formDiff.has(DYNCONFIG_KEY)) {
            log.tracef("Setting Edge alarm journal to store dynconf = %s", formDiff.getBoolean(DYNCONFIG_KEY));
            settings.setBoolean(EdgeJournalSettings.EventData_DynConf, formDiff.getBoolean(DYNCONFIG_KEY));
        }
        if (formDiff.has(STATASSOC_KEY)) {
            log.tracef("Setting Edge alarm journal to store statass = %s", formDiff.getBoolean(STATASSOC_KEY));
            settings.setBoolean(EdgeJournalSettings.EventData_StatAsscData, formDiff.getBoolean(STATASSOC_KEY));
        }
        if (formDiff.has(DYNASSOC_KEY)) {
            log.tracef("Setting Edge alarm journal to store dynass = %s", formDiff.getBoolean(DYNASSOC_KEY));
            settings.setBoolean(EdgeJournalSettings.EventData_DynAsscData, formDiff.getBoolean(DYNASSOC_KEY));
        }
        if (formDiff.has(SOURCE_KEY)) {
        	// Filter values arrive URL-encoded and are decoded as UTF-8; for example `a%2Fb`
        	// becomes `a/b` and `+` becomes a space. A malformed escape such as `%zz` throws
        	// `IllegalArgumentException` out of the handler.
        	String sourceKey = URLDecoder.decode(formDiff.getString(SOURCE_KEY), StandardCharsets.UTF_8);
            log.tracef("Setting Edge alarm journal to store sourceFilter = %s", sourceKey);
            settings.setString(EdgeJournalSettings.SourceFilterName, sourceKey);
        }
        if (formDiff.has(PATH_KEY)) {
        	String pathKey = URLDecoder.decode(formDiff.getString(PATH_KEY), StandardCharsets.UTF_8);
            log.tracef("Setting Edge alarm journal to store pathFilter = %s", pathKey);
            settings.setString(EdgeJournalSettings.PathFilterName, pathKey);
        }
        if (formDiff.has(PATH_OR_SOURCE_KEY)) {
        	String pathOrSourceKey = URLDecoder.decode(formDiff.getString(PATH_OR_SOURCE_KEY), StandardCharsets.UTF_8);
            log.tracef("Setting Edge alarm journal to store sourceFilter = %s", pathOrSourceKey);
            settings.setString(EdgeJournalSettings.PathOrSourceFilterName, pathOrSourceKey);
        }
        // saveSettings rethrows a failed save but logs and swallows a failed notify, so "success"
        // is returned even when only the notify failed.
        try {
        	saveSettings(request,settings);
        	return createResponse("success", null);
        } catch (Exception e) {
        	// Only failures from `saveSettings` reach this point; they come back as an "error"
        	// status, with the exception's message when it has one.
        	return createResponse("error", e.getMessage());
        }
    }

    /**
     * Creates a simple json object containing the given status and possible response message.
     *
     * @param status the status to be sent
     * @param message the optional message to send
     * @return the JSON string of this status and possible message
     */
    @Contract(value = "_,_ -> !null", pure = true)
    private String createResponse(@Nonnull String status, @Nullable String message) {
        // For example, `("success", null)` serialises to `{"status":"success"}`, and `("error",
        // "x")` serialises to `{"status":"error","message":"x"}`.
        JsonObject response = new JsonObject();
        response.add("status", new JsonPrimitive(status));
        if (message != null) response.add("message", new JsonPrimitive(message));
        return gson.toJson(response);
    }
}
