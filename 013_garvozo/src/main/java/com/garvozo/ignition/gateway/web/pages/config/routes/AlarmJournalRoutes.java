/*
 * Registers a GET route that returns, as pretty-printed JSON, the names of the alarm journals on a
 * remote gateway reached over the gateway network. The constructor adds the resource bundle for
 * AlarmJournalRecord and creates the Gson used to render responses. mount wires the static
 * handler, which reads the gatewayName query parameter, checks that the server is connected, and
 * asks that server's JournalService for its journal names.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalRecord;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalService;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class AlarmJournalRoutes {

    public static final LoggerEx log = LoggerEx.newBuilder()
        .build(AlarmLoggers.Journal.getName() + ".Routes");

    private final Gson gson;

    AlarmJournalRoutes() {
        // This runs on construction, so the bundle is added before any route from this class is
        // mounted.
        BundleUtil.get().addBundle(AlarmJournalRecord.class);

        // Pretty printing applies to every response rendered by this route through gson::toJson.
        gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();
    }

    /**
     * The route requires READ permission; its OpenAPI entry documents gatewayName as a required
     * string query parameter with an example value.
     */
    public void mount(@NonNull RouteGroup routes) {
        routes
            .newRoute("/journal/getRemoteJournalNames")
            .handler(AlarmJournalRoutes::getRemoteJournalNames)
            .method(HttpMethod.GET)
            .openApi(builder ->
                builder.queryParameter(
                    "gatewayName",
                    "The name of the remote gateway to query for alarm journal names.",
                    true,
                    JsonType.STRING,
                    new JsonPrimitive(
                        "testGatewayName"
                    )
                ))
            .renderer(gson::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .mount();
    }

    /**
     * Get the list of alarm journal names that are on the remote gateway
     *
     * @param request  the request
     * @param response unused
     * @return a list of the alarm journal names, empty if the gateway is unknown or not connected
     */
    private static List<String> getRemoteJournalNames(@NonNull RequestContext request, HttpServletResponse response) {
        // A null serverId is covered by the check below, which returns an empty list instead of
        // querying the network manager's service.
        ServerId serverId = ServerId.fromString(request.getParameter("gatewayName"));
        GatewayNetworkManager manager = request.getGatewayContext().getGatewayNetworkManager();
        // Both an unknown id and a gateway that is not in the Connected state give an empty list,
        // which is rendered as an empty JSON array.
        if (serverId == null || manager.getServerState(serverId) != ServerState.Connected) {
            return new ArrayList<>();
        }

        // Reached only when the server is Connected; the service is looked up by the same server
        // id and its journal list is returned for rendering.
        JournalService svc = manager.getServiceManager().getService(serverId, JournalService.class).get();
        return svc.getAlarmJournals();
    }

}
