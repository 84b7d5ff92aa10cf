/*
 * Exposes a read-only GET route that returns a named roster as pretty-printed JSON. mount builds a
 * Gson instance with a custom serializer for RosterModel and registers /rosters/:name with READ
 * permission. The handler validates the name and asks the roster manager for the model. It then
 * either sends an error status or returns the model for the renderer to serialize. The class holds
 * only static members and cannot be instantiated.
 */
package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.alarming.roster.RosterManagerImpl;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Type;

public final class RosterConfigRoutes {

    /**
     * Throwing here makes even reflective construction fail; callers use the static mount instead.
     */
    private RosterConfigRoutes() {
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    /**
     * A {@link JsonSerializer} for user rosters.
     * <p>
     * Generated JSON looks similar to:
     * <pre>{@code
     * {
     *     "users": [
     *       {
     *         "userId": int,
     *         "userName": string,
     *         "profile": string,
     *         "contactInfo": [
     *             {
     *                 "value": string,
     *                 "type": string
     *             }
     *         ]
     *     }
     *   ]
     * }
     * }</pre>
     */
    private static class RosterModelSerializer implements JsonSerializer<RosterModel> {
        /**
         * Each user object is built by hand, so the output holds only id, username, profile name
         * and, when present, contact info.
         */
        @Override
        public JsonElement serialize(RosterModel rosterModel,
                                     Type type,
                                     JsonSerializationContext jsonSerializationContext) {

            var users = rosterModel.getUsers();
            // The user count is only a capacity hint; output order follows the model's user
            // iteration.
            var usersJsonArray = new JsonArray(users.size());
            for (var user : users) {
                var userJsonObject = new JsonObject();
                userJsonObject.addProperty("userId", user.getId());
                userJsonObject.addProperty("userName", user.get(User.Username));
                userJsonObject.addProperty("profile", user.getProfileName());

                var contactInfo = user.getContactInfo();
                // A null contact list leaves the contactInfo key out entirely, while an empty list
                // still produces an empty array.
                if (contactInfo != null) {
                    var contactInfoJsonArray = new JsonArray(contactInfo.size());
                    for (var ci : contactInfo) {
                        var contactInfoJsonObject = new JsonObject();
                        contactInfoJsonObject.addProperty("value", ci.getValue());
                        contactInfoJsonObject.addProperty("type", ci.getContactType());
                        contactInfoJsonArray.add(contactInfoJsonObject);
                    }

                    userJsonObject.add("contactInfo", contactInfoJsonArray);
                }

                usersJsonArray.add(userJsonObject);
            }

            var jsonObject = new JsonObject();
            jsonObject.add("users", usersJsonArray);

            return jsonObject;
        }
    }

    public static void mount(RouteGroup routes, RosterManagerImpl rosterManager) {
        // serializeNulls keeps properties such as a null userName or a null contact value in the
        // output as explicit nulls instead of dropping them.
        var gson = new GsonBuilder()
            .registerTypeAdapter(RosterModel.class, new RosterModelSerializer())
            .serializeNulls()
            .setPrettyPrinting()
            .create();

        routes.newRoute("/rosters/:name")
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .type("application/json")
            .handler((req, resp) -> {
                // A null name and a blank name get separate 400 messages; a name of only spaces
                // passes the null check and fails the blank check.
                String name = req.getParameter("name");
                if (name == null) {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'name'");
                    return null;
                }

                if (name.isBlank()) {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Required parameter 'name' is blank");
                    return null;
                }

                // A null model from the manager means no roster by that name, which is answered
                // with 404 and the name in the message.
                var roster = rosterManager.getRosterModel(name);
                if (roster == null) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Roster '" + name + "' does not exist");
                    return null;
                }

                // The returned model goes to gson::toJson, which picks RosterModelSerializer
                // because it is registered for RosterModel.
                return roster;
            })
            .renderer(gson::toJson)
            .nocache()
            .mount();
    }
}
