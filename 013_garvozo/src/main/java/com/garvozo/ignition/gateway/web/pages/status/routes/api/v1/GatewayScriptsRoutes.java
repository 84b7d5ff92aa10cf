/*
 * Exposes a list endpoint that returns script diagnostics of one type for every enabled project on
 * the gateway, open to callers with READ permission. mount declares the searchable fields and an
 * item schema whose "error" property copies ThrowableSerializer's schema. It also supplies the
 * OpenAPI documentation. The route framework calls getScriptDiagnostics for the item list and
 * serializes each item with GSON.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.script.ProjectScriptDiagnostic;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.project.IgnitionProjectManager;
import com.garvozo.ignition.gateway.web.serializers.ThrowableSerializer;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class GatewayScriptsRoutes {

    /**
     * The registered adapter takes precedence over Gson's reflective handling, so every diagnostic
     * is written through ProjectScriptDiagnostic.GsonEncoder.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(ProjectScriptDiagnostic.class, new ProjectScriptDiagnostic.GsonEncoder())
        .create();

    public static final String TAG = "gateway-scripts";

    public void mount(RouteGroup routes) {
        routes
            .newRoute("/scripts/diagnostics/:type")
            .itemListHandler(GatewayScriptsRoutes::getScriptDiagnostics)
            .itemSerializer(GSON)
            .searchFields("name", "projectName", "enabled")
            .itemSchema(
                SchemaUtil.builder()
                    .type(JsonType.OBJECT)
                    .property("name", JsonType.STRING)
                    .property("type", JsonType.INTEGER)
                    .property("projectName", JsonType.STRING)
                    .property("enabled", JsonType.BOOLEAN)
                    .property("lastExecution", JsonType.INTEGER)
                    .property("duration", JsonType.INTEGER)
                    .property("details", JsonType.OBJECT)
                    .property("error", (Consumer<SchemaUtil.Builder>) sub -> sub.copy(ThrowableSerializer.getJsonSchema()))
                    .build()
            )
            .openApi(api ->
                api.summary("Gateway Script Diagnostics")
                    .description("Diagnostic information for all scripts in enabled projects on the gateway.")
                    .pathParameter(
                        "type",
                        "The type of script for which to retrieve diagnostic information.",
                        JsonType.STRING
                    )
                    .tag(TAG)
                    .response(200, "Gateway script diagnostics returned successfully.")
                    .response(500, "There was an error retrieving script diagnostics.")
            )
            .requirePermission(PermissionType.READ)
            .mount();
    }

    /**
     * Collects the diagnostics of each enabled project into one list, in the map's iteration
     * order. Returns null with status 500 if an entry is null.
     */
    private static List<ProjectScriptDiagnostic> getScriptDiagnostics(RequestContext request, HttpServletResponse response) {
        // The path value is upper-cased before the enum lookup, so "timer" matches TIMER. A name
        // with no matching constant makes valueOf throw IllegalArgumentException.
        ProjectScriptDiagnostic.DiagnosticType type =
            ProjectScriptDiagnostic.DiagnosticType.valueOf(StringUtils.upperCase(request.getParameter("type")));

        List<ProjectScriptDiagnostic> diagnostics = new ArrayList<>();
        // The cast requires the context's project manager to be an IgnitionProjectManager;
        // otherwise it throws ClassCastException.
        IgnitionProjectManager projectManager = (IgnitionProjectManager) request.getGatewayContext().getProjectManager();

        for (Map.Entry<String, ResourceCollectionManifest> entry : projectManager.getManifests().entrySet()) {
            if (entry == null) {
                response.setStatus(500);
                return null;
            }
            // Disabled projects are skipped entirely, so their scripts never appear in the result.
            if (entry.getValue().enabled()) {
                diagnostics.addAll(projectManager.getProjectScriptDiagnostics(entry.getKey(), type));
            }
        }

        return diagnostics;
    }
}
