/*
 * Answers one JSON route that collects script diagnostics of the requested type from every enabled
 * project into a single "diagnostics" array.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.script.ProjectScriptDiagnostic;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.project.IgnitionProjectManager;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class GatewayScriptsRoutes {

    /**
     * Encodes each diagnostic with the diagnostic type's own GsonEncoder.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(
            ProjectScriptDiagnostic.class,
            new ProjectScriptDiagnostic.GsonEncoder()
        )
        .create();

    /**
     * Unlike the network routes, only the status section grants access.
     */
    public void mount(RouteGroup group) {
        group.newRoute("/scripts/diagnostics/:type")
             .handler(GatewayScriptsRoutes::getScriptDiagnostics)
             .type("application/json")
             .restrict(WicketAccessControl.STATUS_SECTION)
             .mount();
    }

    private static JsonObject getScriptDiagnostics(RequestContext request, HttpServletResponse response) {
        // The path value is upper-cased and matched by enum name; Enum.valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        ProjectScriptDiagnostic.DiagnosticType type =
            ProjectScriptDiagnostic.DiagnosticType.valueOf(request.getParameter("type").toUpperCase());

        JsonArray diagnostics = new JsonArray();

        // The cast requires the context's project manager to be an IgnitionProjectManager; any
        // other type throws ClassCastException.
        IgnitionProjectManager projectManager =
            (IgnitionProjectManager) request.getGatewayContext().getProjectManager();

        for (Map.Entry<String, ProjectManifest> entry : projectManager.getProjectManifests().entrySet()) {
            // Disabled projects are skipped.
            if (entry.getValue().isEnabled()) {
                for (ProjectScriptDiagnostic diagnostic : projectManager.getProjectScriptDiagnostics(entry.getKey(), type)) {
                    diagnostics.add(GSON.toJsonTree(diagnostic));
                }
            }
        }

        JsonObject object = new JsonObject();
        object.add("diagnostics", diagnostics);

        return object;
    }
}
