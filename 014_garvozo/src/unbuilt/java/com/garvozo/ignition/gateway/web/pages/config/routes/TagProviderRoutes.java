/*
 * Serves the JSON endpoints behind the Edge tag provider config form: a list of all tag provider
 * names, a form description of the Edge provider's settings, and an update that applies a partial
 * diff sent back from that form. The Edge provider is located through the edge system properties
 * record, whose stored provider id selects the settings record, so the form read and the update
 * address the same row. Form field ids and the keys read on update come from the same constants,
 * which keeps the round trip aligned. A failed save becomes a 409 reply, while a failed
 * notification is only logged.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.web.pages.config.ReactEditForm;
import com.garvozo.ignition.gateway.web.pages.config.serializers.RecordEditFormSerializer;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import fenmevik.dataset.SQuery;

public class TagProviderRoutes {
    public static final LoggerEx log = LoggerEx.newBuilder().build("tags.provider.routes");

    /**
     * These keys are used both for the form fields built in settingsToJson and for the diff parsed
     * in updateEdgeProvider; renaming only one side would stop that field from saving.
     */
    private static final String ENABLED_KEY = "enabled";
    private static final String DESCRIPTION_KEY = "description";
    private static final String NAME_KEY = "name";
    private static final String BACKFILL_KEY = "allowBackfill";

    private final Gson gson;

    /**
     * Registers RecordEditFormSerializer for TagProviderSettingsRecord and all of its subtypes;
     * the context, which may be null, is passed to that serializer unchanged.
     */
    TagProviderRoutes(@Nullable GatewayContext context) {
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(TagProviderSettingsRecord.class, new RecordEditFormSerializer(context))
            .create();
    }

    /**
     * Mounts three routes, all restricted to the config section: the names list, plus GET and POST
     * on the same edit path, which are told apart by HTTP method. The POST route wraps the
     * restriction in activeRoute, while the two reads use it directly.
     */
    public void mount(@Nonnull RouteGroup routes) {
        routes.newRoute("/tag-provider/all/names")
            .handler(this::getProviderNames)
            .method(HttpMethod.GET)
            .type("application/json")
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .nocache()
            .mount();

        routes.newRoute("/tag-provider/edge/edit")
            .handler(TagProviderRoutes::getProviderForm)
            .method(HttpMethod.GET)
            .type("application/json")
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .nocache()
            .mount();

        routes.newRoute("/tag-provider/edge/edit")
                .handler(this::updateEdgeProvider)
                .method(HttpMethod.POST)
                .type("application/json")
                .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
                .nocache()
                .mount();
    }


    /**
     * Queries every TagProviderSettingsRecord and collects the names into a JSON array. For
     * example, providers named default and edge give ["default","edge"], and no records give an
     * empty array. The three-argument collect uses addAll only to merge partial arrays.
     */
    private JsonElement getProviderNames(@Nonnull RequestContext request, HttpServletResponse response) {
        return request.getGatewayContext()
            .getPersistenceInterface()
            .query(new SQuery<>(TagProviderSettingsRecord.META))
            .stream()
            .map(TagProviderSettingsRecord::getName)
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    private static JsonObject getProviderForm(@Nonnull RequestContext request, HttpServletResponse response) {
        TagProviderSettingsRecord settings = getEdgeSettings(request);
        JsonObject form = new JsonObject();
        return settingsToJson(form, settings);
    }

    /**
     * Performs two lookups: the edge system properties record supplies the provider id, and that
     * id then finds the settings record. Both the GET form and the POST update go through here.
     */
    private static TagProviderSettingsRecord getEdgeSettings(@Nonnull RequestContext request) {
        PersistenceInterface pi = request.getGatewayContext().getPersistenceInterface();
        EdgeSystemPropertiesRecord record = pi.queryOne(new SQuery<>(EdgeSystemPropertiesRecord.META));
        Long id = record.getEdgeTagProviderId();
        return pi.find(TagProviderSettingsRecord.META, id);
    }

    /**
     * Errors from save are rethrown so the caller reports a conflict; errors from notify are
     * logged, not rethrown.
     */
    private static void saveSettings(@Nonnull RequestContext request,
                                     @Nonnull TagProviderSettingsRecord settings) {
        PersistenceInterface pi = request.getGatewayContext().getPersistenceInterface();
        try {
            pi.save(settings);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // Notification runs only after a successful save, because a save failure has already left
        // the method by this point; the record stays stored even if listeners are never told.
        try {
            pi.notifyRecordUpdated(settings);
        } catch (Exception e) {
            log.error("TagProviderSettingsRecord not notified of update. Provider may need to be restarted for changes to take effect.", e);
        }
    }

    /**
     * Fills the form with two sections: the main Edge category holding name, enabled and
     * description, and an advanced category holding the backfill checkbox. Each field's id is one
     * of the key constants, its label comes from the resource bundle, and its value is the
     * record's current setting. The same form object passed in is returned.
     */
    private static JsonObject settingsToJson(JsonObject form, @Nonnull TagProviderSettingsRecord settings) {
        ReactEditForm.put(form, BundleUtil.i18n("TagProviderSettingsRecord.Category.Main.Edge"),
            Lists.newArrayList(
                ReactEditForm.Field.newBuilder()
                    .id(NAME_KEY)
                    .name(BundleUtil.i18n("TagProviderSettingsRecord.Name.Name"))
                    .type(ReactEditForm.Field.Type.TEXT_FIELD.toString())
                    .value(new JsonPrimitive(settings.getName()))
                    .build(),
                ReactEditForm.Field.newBuilder()
                    .id(ENABLED_KEY)
                    .name(BundleUtil.i18n("TagProviderSettingsRecord.Enabled.Name"))
                    .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                    .value(new JsonPrimitive(settings.isEnabled()))
                    .build(),
                ReactEditForm.Field.newBuilder()
                    .id(DESCRIPTION_KEY)
                    .name(BundleUtil.i18n("TagProviderSettingsRecord.Description.Name"))
                    .type(ReactEditForm.Field.Type.TEXT_AREA.toString())
                    .value(new JsonPrimitive(TypeUtilities.toStringLocalized(settings.getDescription())))
                    .build()
            )
        );
        ReactEditForm.putAdvanced(form, BundleUtil.i18n("TagProviderSettingsRecord.Category.Advanced"),
            Lists.newArrayList(
                ReactEditForm.Field.newBuilder()
                    .id(BACKFILL_KEY)
                    .name(BundleUtil.i18n("TagProviderSettingsRecord.AllowBackfill.Name"))
                    .description(BundleUtil.i18n("TagProviderSettingsRecord.AllowBackfill.Desc"))
                    .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                    .value(new JsonPrimitive(settings.getAllowBackfill()))
                    .build()
            )
        );
        return form;
    }

    /**
     * Applies a partial update: the body is a JSON object holding only the changed fields. For
     * example, {"enabled":false,"allowBackfill":true} sets just those two and leaves name and
     * description as stored. Each key that is present overwrites the matching column on the loaded
     * record, and then the record is saved once.
     */
    private String updateEdgeProvider(@Nonnull RequestContext request,
                                HttpServletResponse response) throws Exception {
        JSONObject formDiff = new JSONObject(request.readBody());

        // An empty object changes nothing, so the method returns the text null without loading or
        // saving the record.
        if (formDiff.length() == 0) {
            return "null";
        }

        TagProviderSettingsRecord settings = getEdgeSettings(request);

        if (formDiff.has(NAME_KEY)) {
            String name = formDiff.getString(NAME_KEY);
            log.tracef("Setting Edge tag provider name to '%s'", name);
            settings.setString(TagProviderSettingsRecord.NAME, formDiff.getString(NAME_KEY));
        }

        if (formDiff.has(ENABLED_KEY)) {
            // A value that org.json can't read as the expected type throws here, before the try
            // block below, so it leaves the handler instead of becoming a 409 reply.
            boolean enabled = formDiff.getBoolean(ENABLED_KEY);
            log.tracef("Setting enabled = %s for Edge tag provider", enabled);
            settings.setBoolean(TagProviderSettingsRecord.ENABLED, enabled);
        }

        if (formDiff.has(DESCRIPTION_KEY)) {
            String description = formDiff.getString(DESCRIPTION_KEY);
            log.tracef("Setting description for Edge tag provider to = '%s'", description);
            settings.setString(TagProviderSettingsRecord.DESCRIPTION, description);
        }

        if (formDiff.has(BACKFILL_KEY)) {
            boolean allowBackfill = formDiff.getBoolean(BACKFILL_KEY);
            log.tracef("Setting data backfill = %s for Edge tag provider", allowBackfill);
            settings.setBoolean(TagProviderSettingsRecord.ALLOW_BACKFILL, allowBackfill);
        }

        // Success answers 200 with a status-only body. Any exception from the save answers 409
        // with its message, for example {"status":"Error","message":"..."}.
        try {
            saveSettings(request, settings);
            return createResponse(response, HttpServletResponse.SC_OK, null);
        } catch (Exception e) {
            return createResponse(response, HttpServletResponse.SC_CONFLICT, e.getMessage());
        }
    }

    /**
     * Sets the HTTP status and returns the JSON text of a small body: status is Success only for
     * 200 and Error for every other code, and message is added only when it is non-null.
     */
    private String createResponse(HttpServletResponse res, int sc, @Nullable String message) {
        JsonObject response = new JsonObject();
        res.setStatus(sc);
        response.add("status", new JsonPrimitive(sc == HttpServletResponse.SC_OK ? "Success" : "Error"));
        if (message != null) {
            response.add("message", new JsonPrimitive(message));
        }

        return gson.toJson(response);
    }
}
