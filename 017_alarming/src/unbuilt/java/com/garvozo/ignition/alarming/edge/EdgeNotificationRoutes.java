/*
 * JSON data routes behind the two edge config pages. A read builds an edit form by serializing a
 * profile record and its settings record and merging them. A PUT applies a sparse diff of changed
 * fields and saves both records. Profiles are looked up by the fixed names from
 * EdgeNotificationManager, and their settings by profile id. PUT failures come back as a status
 * object carrying the exception message, not as a failed request.
 */
package com.garvozo.ignition.alarming.edge;

import com.google.common.collect.Lists;
import com.garvozo.ignition.alarming.distributed.client.RemoteNotificationSettingsRecord;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationSettingsRecord;
import com.garvozo.ignition.alarming.roster.RosterRecord;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.smtp.SmtpSettings;
import com.garvozo.ignition.gateway.web.pages.config.ReactEditForm;
import com.garvozo.ignition.gateway.web.pages.config.serializers.RecordEditFormSerializer;
import com.garvozo.metro.api.ServerId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import fenmevik.dataset.SQuery;

public class EdgeNotificationRoutes {
    /**
     * Built once in the constructor and shared by all handlers, both to serialize records into
     * form JSON and to write status responses.
     */
    Gson gson;
    /**
     * Keys a PUT body on the email route may carry. Each is applied only when present, so a body
     * with just the changed fields leaves every other value as stored.
     */
    private static final String MIN_PRIORITY = "minPriority";
    private static final String MAX_PRIORITY = "maxPriority";
    private static final String ENABLED = "enabled";
    private static final String ROSTER = "roster";
    private static final String SMTP = "smtpProfile";

    /**
     * Keys for the remote route's PUT body. The server arrives under the dropdown id because
     * getRemoteForm swaps the server field for a dropdown with that id.
     */
    private static final String REMOTE_ALARM_PROFILE = "targetProfile";
    private static final String REMOTE_RETRY_DELAY_MILLIS = "retryDelayMillis";
    private static final String REMOTE_MAX_EVAL_QUEUE_SIZE = "maxEvaluationQueueSize";
    private static final String SERVER_NAME_DROPDOWN = "serverNameDropdown";

    public EdgeNotificationRoutes(GatewayContext context) {
        // Hierarchy adapters also cover subclasses of the three record types, so each one
        // serializes through its own RecordEditFormSerializer into the form layout that
        // ReactEditForm merges.
        gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(AlarmNotificationProfileRecord.class,
                        new RecordEditFormSerializer(context))
                .registerTypeHierarchyAdapter(OneWayNotificationSettingsRecord.class,
                        new RecordEditFormSerializer(context))
                .registerTypeHierarchyAdapter(RemoteNotificationSettingsRecord.class,
                        new RecordEditFormSerializer(context))
                .create();
    }


    /**
     * Each path is mounted twice, once without a method and once for PUT, so a form is read and
     * saved at the same URL. All four routes require config section access and answer as JSON.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/config/edge/edit")
                .handler(this::getEdgeForm)
                .type("application/json")
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();

        routes.newRoute("/config/edge/edit")
                .method(HttpMethod.PUT)
                .handler(this::editProfile)
                .type("application/json")
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();

        routes.newRoute("/config/edge/remote-edit")
                .handler(this::getRemoteForm)
                .type("application/json")
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();

        routes.newRoute("/config/edge/remote-edit")
                .method(HttpMethod.PUT)
                .handler(this::editRemoteProfile)
                .type("application/json")
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();
    }

    /**
     * Finds the profile by its fixed name and its one-way settings by the profile id, then merges
     * both serialized forms into one JSON object for the page.
     */
    private String getEdgeForm(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        AlarmNotificationProfileRecord profileRecord =
                getProfileRecord(context, EdgeNotificationManager.EDGE_NOTIFICATION_PROFILE_NAME);
        OneWayNotificationSettingsRecord emailRecord = getEdgeEmailSettings(context, profileRecord);
        JsonObject form = ReactEditForm.merge(gson.toJsonTree(profileRecord).getAsJsonObject(),
                gson.toJsonTree(emailRecord).getAsJsonObject());

        //remove the name and description from "main"
        ReactEditForm.getCategories(form).forEach(c -> {
            // Category names match ignoring case. Hiding the name keeps the profile findable,
            // since every route here looks it up by that fixed name.
            if (StringUtils.equalsIgnoreCase(c, "main")) {
                ReactEditForm.remove(form, c, Lists.newArrayList("name", "description"));
            }
        });

        return form.toString();
    }

    /**
     * Builds the form the same way as getEdgeForm, then replaces the first Remote Gateway item
     * with a dropdown of known gateways.
     */
    private String getRemoteForm(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        AlarmNotificationProfileRecord profileRecord =
                getProfileRecord(context, EdgeNotificationManager.EDGE_REMOTE_PROFILE_NAME);
        RemoteNotificationSettingsRecord settingsRecord = getRemoteSettings(context, profileRecord);
        JsonObject form = ReactEditForm.merge(gson.toJsonTree(profileRecord).getAsJsonObject(),
                gson.toJsonTree(settingsRecord).getAsJsonObject());

        //remove the name and description from "main"
        ReactEditForm.getCategories(form).forEach(c -> {
            if (StringUtils.equalsIgnoreCase(c, "main")) {
                ReactEditForm.remove(form, c, Lists.newArrayList("name", "description"));
            }
        });

        // Expects the merged form to have a standard category holding a Remote Gateway group whose
        // first item is the server field.
        JsonObject standardItems = form.getAsJsonObject("standard");
        JsonArray gwItems = standardItems.getAsJsonArray("Remote Gateway");
        //replace the text box with a dropdown
        JsonObject dropdown = new JsonObject();
        dropdown.addProperty("id", SERVER_NAME_DROPDOWN);
        dropdown.addProperty("type", "dropdown");
        dropdown.addProperty("name", "Gateway");
        //build the options json array
        JsonArray options = new JsonArray();
        // Takes the known servers from the gateway network as descriptive strings and sorts them,
        // so the options appear in alphabetical order whatever order they arrive in.
        List<String> servers = context.getGatewayAreaNetworkManager()
                                      .getKnownServers()
                                      .stream()
                                      .map(ServerId::toDescriptiveString)
                                      .collect(Collectors.toList());
        Collections.sort(servers);
        servers.forEach(options::add);
        dropdown.add("options", options);
        // Preselects the stored server string; the chosen value comes back in the PUT body under
        // the dropdown id.
        dropdown.addProperty("value", settingsRecord.getServer());
        // set replaces index 0 in place, so the group keeps its size and the other items keep
        // their positions.
        gwItems.set(0, dropdown);
        return form.toString();
    }

    /**
     * Settings rows point to their profile through ProfileId, so the profile's Id selects its
     * settings record.
     */
    private OneWayNotificationSettingsRecord getEdgeEmailSettings(GatewayContext context, AlarmNotificationProfileRecord profile) {
        SQuery<OneWayNotificationSettingsRecord> query = new SQuery<>(OneWayNotificationSettingsRecord.META);
        query.eq(OneWayNotificationSettingsRecord.ProfileId, profile.getLong(AlarmNotificationProfileRecord.Id));
        return context.getPersistenceInterface().queryOne(query);
    }

    /**
     * Matches the exact name; these routes pass only the two fixed names from
     * EdgeNotificationManager.
     */
    private AlarmNotificationProfileRecord getProfileRecord(GatewayContext context, String profileName) {
        SQuery<AlarmNotificationProfileRecord> query = new SQuery<>(AlarmNotificationProfileRecord.META);
        query.eq(AlarmNotificationProfileRecord.Name, profileName);
        return context.getPersistenceInterface().queryOne(query);
    }

    private RemoteNotificationSettingsRecord getRemoteSettings(GatewayContext context, AlarmNotificationProfileRecord profile) {
        SQuery<RemoteNotificationSettingsRecord> query = new SQuery<>(RemoteNotificationSettingsRecord.META)
                .eq(RemoteNotificationSettingsRecord.ProfileId, profile.getLong(AlarmNotificationProfileRecord.Id));

        return context.getPersistenceInterface().queryOne(query);
    }

    /**
     * An empty body returns the text null and touches no storage. Otherwise the reply is a status
     * object from createResponse, and any exception inside the try becomes an error reply.
     */
    private String editProfile(RequestContext request, HttpServletResponse response) throws Exception {
        JSONObject formDiff = new JSONObject(request.readBody());
        if (formDiff.length() == 0) return "null";

        GatewayContext context = request.getGatewayContext();

        try {
            AlarmNotificationProfileRecord profile =
                    getProfileRecord(context, EdgeNotificationManager.EDGE_NOTIFICATION_PROFILE_NAME);
            OneWayNotificationSettingsRecord settings = getEdgeEmailSettings(context, profile);

            // The SMTP profile and the roster arrive as names and are stored as ids. An unknown
            // name throws before either save below runs, so nothing from this request is written.
            if (formDiff.has(SMTP)) {
                SmtpSettings smtp = context.getPersistenceInterface()
                                           .queryOne(new SQuery<>(SmtpSettings.META).eq(SmtpSettings.Name,
                                                                                        formDiff.getString(SMTP)));
                if (smtp == null) {
                    throw new Exception(String.format("SMTP profile '%s' not found.", formDiff.getString(SMTP)));
                }

                settings.setLong(OneWayNotificationSettingsRecord.SmtpProfileId, smtp.getId());
            }

            if (formDiff.has(ROSTER)) {
                RosterRecord roster = context.getPersistenceInterface()
                                             .queryOne(new SQuery<>(RosterRecord.META).eq(RosterRecord.Name,
                                                                                          formDiff.getString(ROSTER)));
                if (roster == null) {
                    throw new Exception(String.format("Roster '%s' not found.", formDiff.getString(ROSTER)));
                }

                settings.setLong(OneWayNotificationSettingsRecord.RosterId, roster.getId());
            }

            if (formDiff.has(ENABLED)) {
                // The value is read as a string and parsed with Boolean.valueOf, so "true" in any
                // letter case enables the profile and every other string disables it.
                profile.setBoolean(AlarmNotificationProfileRecord.Enabled, Boolean.valueOf(formDiff.getString(ENABLED)));
            }

            if (formDiff.has(MIN_PRIORITY)) {
                // getPriority resolves the name case-insensitively; a name matching no priority
                // passes null to setEnum.
                settings.setEnum(OneWayNotificationSettingsRecord.MinPriority, getPriority(formDiff.getString(MIN_PRIORITY)));
            }

            if (formDiff.has(MAX_PRIORITY)) {
                settings.setEnum(OneWayNotificationSettingsRecord.MaxPriority, getPriority(formDiff.getString(MAX_PRIORITY)));
            }

            // Settings are saved before the profile; if that save throws, the profile save is
            // skipped and an error reply is returned.
            save(request, settings);
            save(request, profile);

            return createResponse("success", null);
        } catch (Exception e) {
            return createResponse("error", e.getMessage());
        }
    }

    /**
     * Uses the flow of editProfile on the remote profile, but reads enabled with getBoolean and
     * the numeric settings with getInt instead of parsing strings.
     */
    private String editRemoteProfile(RequestContext request, HttpServletResponse response) throws Exception {
        JSONObject formDiff = new JSONObject(request.readBody());
        if (formDiff.length() == 0) return "null";

        GatewayContext context = request.getGatewayContext();

        try {
            AlarmNotificationProfileRecord remoteProfile =
                    getProfileRecord(context, EdgeNotificationManager.EDGE_REMOTE_PROFILE_NAME);
            RemoteNotificationSettingsRecord remoteSettings = getRemoteSettings(context, remoteProfile);

            if (formDiff.has(ENABLED)) {
                remoteProfile.setBoolean(AlarmNotificationProfileRecord.Enabled, formDiff.getBoolean(ENABLED));
            }

            if (formDiff.has(SERVER_NAME_DROPDOWN)) {
                // The value is the descriptive server string offered by the dropdown in
                // getRemoteForm, and it is stored as given.
                remoteSettings.setServer(formDiff.getString(SERVER_NAME_DROPDOWN));
            }

            if (formDiff.has(REMOTE_ALARM_PROFILE)) {
                remoteSettings.setTargetProfile(formDiff.getString(REMOTE_ALARM_PROFILE));
            }

            if (formDiff.has(REMOTE_MAX_EVAL_QUEUE_SIZE)) {
                remoteSettings.setInt(RemoteNotificationSettingsRecord.MaxEvaluationQueueSize,
                        formDiff.getInt(REMOTE_MAX_EVAL_QUEUE_SIZE));
            }

            if (formDiff.has(REMOTE_RETRY_DELAY_MILLIS)) {
                remoteSettings.setInt(RemoteNotificationSettingsRecord.RetryDelayMillis,
                        formDiff.getInt(REMOTE_RETRY_DELAY_MILLIS));
            }

            // Uses the email route's save order, settings first and then profile.
            save(request, remoteSettings);
            save(request, remoteProfile);

            return createResponse("success", null);
        } catch (Exception e) {
            return createResponse("error", e.getMessage());
        }

    }

    /**
     * Scans every priority and returns the first whose toString equals the input ignoring case, or
     * null when none does, including for a null input.
     */
    private AlarmPriority getPriority(String priority) {
        return Arrays.stream(AlarmPriority.values())
                     .filter(p -> StringUtils.equalsIgnoreCase(priority, p.toString()))
                     .findFirst().orElse(null);
    }

    /**
     * Saves the record first, then reports it as updated, so the notification always follows a
     * completed write.
     */
    private void save(@Nonnull RequestContext request, @Nonnull PersistentRecord record) throws Exception {
        GatewayContext context = request.getGatewayContext();
        context.getPersistenceInterface().save(record);
        context.getPersistenceInterface().notifyRecordUpdated(record);
    }

    /**
     * For example, status error with a missing roster X gives {"status":"error","message":"Roster
     * 'X' not found."}. A null message, as on success, leaves the message key out.
     */
    @Contract(value = "_,_ -> !null", pure = true)
    private String createResponse(@Nonnull String status, @Nullable String message) {
        JsonObject response = new JsonObject();
        response.add("status", new JsonPrimitive(status));
        if (message != null) {
            response.add("message", new JsonPrimitive(message));
        }
        return gson.toJson(response);
    }
}
