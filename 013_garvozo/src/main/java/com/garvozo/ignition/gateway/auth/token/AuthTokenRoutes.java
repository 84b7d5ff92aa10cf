package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Routes that list and revoke the {@link AuthTokenRecord authentication token records} of one
 * {@link AuthTokenManager}: the remembered logins that a token lets a client resume.
 * <ul>
 *     <li>{@code GET /auth-token-records}: every record, as an {@link AuthTokenRecordsResponse}</li>
 *     <li>{@code GET /auth-token-records/:id}: one record</li>
 *     <li>{@code DELETE /auth-token-records/:id}: removes a record, so its token no longer logs in</li>
 * </ul>
 * A record's id is the digest of its token, never the token itself.
 *
 * @param <RecordT> the records of the manager
 * @param <ResponseT> the response that wraps a list of them
 */
public abstract class AuthTokenRoutes<
        RecordT extends AuthTokenRecord,
        ResponseT extends AuthTokenRoutes.AuthTokenRecordsResponse<RecordT>> {

    public static final String API_GROUP = "auth-token-records";

    private final Gson gson;

    /**
     * @param gson reads and writes the records and the response; see {@link #newGsonBuilder()}
     */
    protected AuthTokenRoutes(Gson gson) {
        this.gson = gson;
    }

    /**
     * @return a builder with the adapters that a record's user context needs. The user's signed attributes
     *     document is left out of what the routes write.
     */
    protected static GsonBuilder newGsonBuilder() {
        return new GsonBuilder()
            .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
            .registerTypeAdapter(WebAuthUser.class, new WebAuthUser.GsonAdapter(false))
            .registerTypeAdapter(WebAuthUserContext.class, new WebAuthUserContext.GsonAdapter());
    }

    protected abstract AuthTokenManager<RecordT, ?, ?> getAuthTokenManager();

    protected abstract Class<RecordT> getAuthTokenRecordType();

    protected abstract Class<ResponseT> getAuthTokenRecordsResponseType();

    protected abstract ResponseT getAuthTokenRecordsResponse(List<RecordT> authTokenRecords);

    public void mount(RouteGroup routes) {
        routes.newRoute("/" + API_GROUP)
            .method(HttpMethod.GET)
            .type("application/json")
            .handler((req, res) -> getAll())
            .renderer(response -> gson.toJson(response, getAuthTokenRecordsResponseType()))
            .requirePermission(PermissionType.READ)
            .nocache()
            .openApi(api -> api.tag(API_GROUP)
                .summary("List Authentication Token Records")
                .description("Returns the authentication token records, most recently used first.")
                .response(HttpServletResponse.SC_OK, "The records."))
            .mount();

        routes.newRoute("/" + API_GROUP + "/:id")
            .method(HttpMethod.GET)
            .type("application/json")
            .handler((req, res) -> find(req, res, false))
            .renderer(record -> gson.toJson(record, getAuthTokenRecordType()))
            .requirePermission(PermissionType.READ)
            .nocache()
            .openApi(api -> api.tag(API_GROUP)
                .summary("Get Authentication Token Record")
                .pathParameter("id", "The id of the record.", JsonType.STRING)
                .response(HttpServletResponse.SC_OK, "The record.")
                .response(HttpServletResponse.SC_NOT_FOUND, "No record has this id."))
            .mount();

        routes.newRoute("/" + API_GROUP + "/:id")
            .method(HttpMethod.DELETE)
            .type("application/json")
            .handler((req, res) -> find(req, res, true))
            .renderer(record -> gson.toJson(record, getAuthTokenRecordType()))
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Remove Authentication Token Record")
                .description("Removes the record, so that its token can no longer be used to log in.")
                .pathParameter("id", "The id of the record.", JsonType.STRING)
                .response(HttpServletResponse.SC_OK, "The removed record.")
                .response(HttpServletResponse.SC_NOT_FOUND, "No record has this id."))
            .mount();
    }

    private ResponseT getAll() {
        // This is a copy, so sorting never reorders the manager's own collection.
        List<RecordT> records = new ArrayList<>(getAuthTokenManager().get());
        // Most recently touched first: reversed() applies to the whole comparator. A record with a
        // null touched time makes the sort throw NullPointerException.
        records.sort(Comparator.comparing(AuthTokenRecord::getTouched).reversed());
        return getAuthTokenRecordsResponse(records);
    }

    /**
     * Looks up, or with {@code remove} removes, the record named by the {@code id} parameter; answers 404 when there
     * is none, and 400 when the id is not one.
     */
    private RecordT find(RequestContext request, HttpServletResponse response, boolean remove) throws Exception {
        AuthTokenRecord.Id id;
        try {
            // String.valueOf hands decode the text "null" when the parameter is absent, rather
            // than a null reference. Only IllegalArgumentException from decode becomes a 400. Any
            // other exception propagates.
            id = AuthTokenRecord.Id.decode(String.valueOf(request.getParameter("id")));
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid authentication token record id.");
            // The error has already been sent through sendError; null tells the route there is no
            // record to write.
            return null;
        }

        // Removal is one call that returns the removed record, so the 404 and the removal rest on
        // the same lookup.
        Optional<RecordT> record = remove ? getAuthTokenManager().remove(id) : getAuthTokenManager().get(id);
        if (record.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Authentication token record not found.");
            return null;
        }
        return record.get();
    }

    /**
     * A list of records, written as {@code {"authTokenRecords": [record, ...]}}.
     *
     * @param <RecordT> the records
     */
    public static class AuthTokenRecordsResponse<RecordT extends AuthTokenRecord> {

        static final String AUTH_TOKEN_RECORDS_PROP = "authTokenRecords";

        private final List<RecordT> authTokenRecords;

        protected AuthTokenRecordsResponse(List<RecordT> authTokenRecords) {
            // An immutable snapshot. A null element throws NullPointerException.
            this.authTokenRecords = List.copyOf(authTokenRecords);
        }

        public List<RecordT> getAuthTokenRecords() {
            return authTokenRecords;
        }

        /**
         * Reads and writes a response; each record goes through the adapter registered for
         * {@link #getRecordType()}.
         *
         * @param <RecordT> the records
         * @param <ResponseT> the response type it reads back
         */
        public abstract static class GsonAdapter<
                RecordT extends AuthTokenRecord,
                ResponseT extends AuthTokenRecordsResponse<RecordT>>
            implements JsonSerializer<ResponseT>, JsonDeserializer<ResponseT> {

            protected abstract Class<RecordT> getRecordType();

            protected abstract ResponseT getAuthTokenRecordsResponse(List<RecordT> authTokenRecords);

            @Override
            public JsonElement serialize(ResponseT src, Type typeOfSrc, JsonSerializationContext context) {
                JsonArray records = new JsonArray();
                for (RecordT record : src.getAuthTokenRecords()) {
                    // Each record is serialized as getRecordType() rather than its runtime class,
                    // so the adapter registered for that type writes it.
                    records.add(context.serialize(record, getRecordType()));
                }
                JsonObject object = new JsonObject();
                object.add(AUTH_TOKEN_RECORDS_PROP, records);
                return object;
            }

            @Override
            public ResponseT deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
                JsonElement records = json.getAsJsonObject().get(AUTH_TOKEN_RECORDS_PROP);
                // A missing or non-array property is rejected. An empty array gives a response
                // with no records.
                if (records == null || !records.isJsonArray()) {
                    throw new JsonParseException("Missing '" + AUTH_TOKEN_RECORDS_PROP + "' array");
                }
                List<RecordT> list = new ArrayList<>();
                for (JsonElement record : records.getAsJsonArray()) {
                    list.add(context.deserialize(record, getRecordType()));
                }
                return getAuthTokenRecordsResponse(list);
            }
        }
    }
}
