/*
 * Tracks the messages for actions that need a gateway restart to take effect, mirrors them into a
 * system string-array tag, and exposes them over HTTP. Registering or unregistering a message
 * edits the shared set and then pushes the whole set to the tag driver, so startup must run before
 * either call because it creates that driver. The nested route class reads the same set through
 * the gateway context's manager for a GET endpoint, and adds a POST endpoint that restarts the
 * gateway only when the request confirms it. The inner tag driver reads the outer messages field
 * directly, which is why it is an inner, non-static class.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RestartTasksManagerImpl implements RestartTasksManager {

    /**
     * Shared by the getter, the routes and the tag driver; with the one-argument constructor it is
     * an empty HashSet, so a duplicate message is stored once and order is not kept.
     */
    private final Set<String> messages;
    private final GatewayContext context;
    private RestartTasksTagDriver tagDriver;

    private static final Gson GSON = new GsonBuilder().create();

    public RestartTasksManagerImpl(GatewayContext context) {
        this(new HashSet<>(), context);
    }

    /**
     * Keeps the given set itself rather than a copy, so a caller can pre-seed messages or hold the
     * reference and see later changes.
     */
    public RestartTasksManagerImpl(Set<String> messages, GatewayContext context) {
        this.messages = messages;
        this.context = context;
    }

    public void startup() {
        tagDriver = new RestartTasksTagDriver();
        // Binds the driver to the system tag provider; register and unregister depend on this
        // having run.
        tagDriver.start(context.getTagManager().getSystemTags());
    }

    @Override
    public void registerRequiredRestart(String message) {
        // Adding a message already present leaves the set unchanged, but the tag is still
        // refreshed.
        messages.add(message);
        tagDriver.refresh();
    }

    @Override
    public void unregisterRequiredRestart(String message) {
        // Removing an absent message is a no-op on the set; the tag is refreshed regardless.
        messages.remove(message);
        tagDriver.refresh();
    }

    @Override
    public Set<String> getRestartRequiredMessages() {
        // Returns the live set, which the GET route serialises as it stands at request time.
        return messages;
    }


    public static class RestartTasksRoutes {
        public static final String API_GROUP_TAG = "restart-tasks";
        /**
         * Parsed into a JSON element for the OpenAPI example of the GET response.
         */
        private static final String EXAMPLE =
            """
            {
                "pending": [
                    "Module Uninstalled: com.test.test",
                    "Module Enabled: com.test.test2"
                ]
            }
            """;

        private RestartTasksRoutes() {
            throw new UnsupportedOperationException("cannot instantiate util class");
        }

        public static void mount(RouteGroup routes) {

            routes.newRoute("/restart-tasks/pending")
                .type("application/json")
                .method(HttpMethod.GET)
                .handler(RestartTasksRoutes::getPendingMessages)
                .requirePermission(PermissionType.READ)
                .openApi(api -> api.summary("Get all required restart tasks")
                    .description("Get a list of all tasks that are currently pending a gateway restart to complete.")
                    .tag(API_GROUP_TAG)
                    .response(200,
                        "List of all tasks that are currently pending a gateway restart to complete.",
                        "application/json",
                        SchemaUtil.builder()
                            .property("pending", subSchema -> subSchema
                                .type(JsonType.ARRAY)
                                .items(JsonType.STRING))
                            .example(JsonParser.parseString(EXAMPLE))
                            .build()
                    ))
                .mount();

            // The handler's boolean result is turned into the JSON body by GSON.
            routes.newRoute("/restart-tasks/restart")
                .handler(RestartTasksRoutes::restart)
                .renderer(GSON::toJson)
                .type("application/json")
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .openApi(api -> api.tag(API_GROUP_TAG)
                    .summary("Restart the Gateway")
                    .description("Restarts the gateway. **This will be disruptive to anyone currently using this gateway.** Proceed with caution.")
                    .queryParameter("confirm", "Whether to confirm the restart.", false, JsonType.BOOLEAN, JsonUtilities.asJsonObject("confirm", "true"))
                    .response(200, "Gateway will be restarted.")
                    .response(400, "Please confirm restart through a 'confirm' query parameter."))
                .mount();
        }

        public static JsonElement getPendingMessages(RequestContext request, HttpServletResponse response) {
            var object = new JsonObject();
            // Reaches the manager through the request's gateway context rather than an instance,
            // since this class is static.
            Set<String> pending = request.getGatewayContext().getRestartTasksManager().getRestartRequiredMessages();

            // An empty set yields {"pending": []}.
            object.add("pending", GSON.toJsonTree(pending));

            response.setStatus(HttpServletResponse.SC_OK);

            return object;
        }


        private static boolean restart(RequestContext request, HttpServletResponse response) throws IOException {
            // parseBoolean is true only for "true" in any case, so a missing parameter, "1" or
            // "yes" all get a 400.
            if (!Boolean.parseBoolean(request.getParameter("confirm"))) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Confirm restart as a query parameter");
                return false;
            }

            // Reached only after confirmation; the handler then reports true.
            IgnitionGateway.get().restart();
            return true;
        }
    }

    /**
     * Manages updating "Gateway/RestartTasks"
     */
    protected class RestartTasksTagDriver extends AbstractGWSubStatusTagManager {
        private static final String RESTART_TASKS = "Gateway/RestartTasks";

        @Override
        protected void setupTags() {
            // Declares the tag as a string array so refresh can write the whole set in one value.
            cfg(RESTART_TASKS, DataType.StringArray);
        }

        @Override
        public void refresh() {
            // Writes every current message each time, replacing the previous value; an empty set
            // writes an empty array.
            val(RESTART_TASKS, messages.toArray());
        }
    }
}
