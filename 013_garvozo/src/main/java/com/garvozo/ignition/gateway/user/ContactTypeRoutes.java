/*
 * Offers one GET endpoint, mounted into the given route group, that lists every contact type
 * registered with the user source manager as JSON. Each entry carries the type id, a label
 * resolved for the request's locale and, only when one exists, an icon path. The entries are
 * wrapped under "contactTypes", rendered pretty-printed with nulls kept, and the response is
 * marked not cacheable.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.util.Set;

/**
 * Provides {@link RouteGroup} definitions for retrieving information about the {@link ContactType}s available for the
 * gateway.
 */
public final class ContactTypeRoutes {

    private ContactTypeRoutes() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Mounts the routes defined in the {@link ContactTypeRoutes} class to the specified {@link RouteGroup}.
     *
     * @param routes the routes to mount the routes
     */
    public static void mount(RouteGroup routes) {
        // Built once per mount and shared by all requests to the route; serializeNulls makes a
        // null type or label appear as JSON null instead of being dropped.
        final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .create();

        routes.newRoute("/contact-types")
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .type("application/json")
            .handler((req, res) -> {
                Set<ContactType> contactTypes = req.getGatewayContext().getUserSourceManager().getRegisteredContactTypes();
                // The size is only a capacity hint; the array is still filled by add.
                JsonArray jsonArray = new JsonArray(contactTypes.size());
                for (ContactType contactType : contactTypes) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("type", contactType.getContactType());
                    // Resolved per request, so clients with different locales can receive
                    // different labels for the same type.
                    jsonObject.addProperty("label", contactType.getDisplayName().toString(req.getRequest().getLocale()));
                    // With no icon the key is left out entirely rather than written as null.
                    contactType.getIconPath().ifPresent(iconPath -> jsonObject.addProperty("iconPath", iconPath));
                    jsonArray.add(jsonObject);
                }
                // Wrapping the array in an object gives the response a named top-level field.
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("contactTypes", jsonArray);
                return jsonObject;
            })
            .renderer(gson::toJson)
            .nocache()
            .mount();
    }
}
