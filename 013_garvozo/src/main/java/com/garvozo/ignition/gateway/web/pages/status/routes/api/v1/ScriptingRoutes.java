/*
 * Lists the scripts currently executing on the gateway and lets a caller interrupt one by thread
 * id. The list route requires READ permission; it snapshots ScriptManager.executingScripts() into
 * ExecutingScript records, serialized with plain Gson and searchable on threadId and description.
 * The cancel route takes a DELETE with WRITE permission, parses the id path parameter and passes
 * it to ScriptManager.interrupt.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;
import org.jspecify.annotations.NonNull;

public class ScriptingRoutes {

    public static final String API_GROUP = "running-scripts";
    
    /**
     * Plain Gson with no custom adapters, so each ExecutingScript is written with its record
     * component names as JSON keys.
     */
    private static final Gson GSON = new Gson();

    public void mount(@NonNull RouteGroup routes) {

        // Get the list of currently executing scripts
        routes.newRoute("/scripts")
            .itemListHandler((req, res) -> getScriptStatus())
            .itemSerializer(GSON)
            .searchFields("threadId", "description")
            .itemSchema(SchemaUtil.fromType(ExecutingScript.class))
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Running Scripts")
                .description("All of the currently executing scripts on the gateway.")
            )
            .requirePermission(PermissionType.READ)
            .mount();

        //Allow users to cancel scripts that are running on the gateway
        routes.newRoute("/scripts/cancel-script/:id")
            .method(HttpMethod.DELETE)
            .handler((req, res) -> cancelScript(req.getParameter("id")))
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag(API_GROUP)
                    .response(HttpServletResponse.SC_OK, "Script cancelled successfully.")
                    .summary("Cancel Script")
                    .description("Cancels the execution of the specified script.")
                    .pathParameter("id", "The thread ID of the script to cancel", JsonType.STRING))
            .mount();
    }

    /**
     * Captures currentTime once before the loop, so every elapsedMillis in one response is
     * measured against the same instant. A null description becomes an empty string.
     */
    private List<ExecutingScript> getScriptStatus() {
        List<ExecutingScript> scripts = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        ScriptManager.executingScripts().forEach(info -> {
            ExecutingScript s = new ExecutingScript(info.threadId, info.startTime, currentTime - info.startTime, Objects.toString(info.description, ""));
            scripts.add(s);
        });
        return scripts;
    }

    /**
     * NumberUtils.toLong falls back to -1 for a null or unparsable id, so "abc" and negative ids
     * return false without calling interrupt. An id of "42" interrupts thread 42 and returns true
     * as soon as interrupt returns.
     */
    private Object cancelScript(String id) {
        long threadId = NumberUtils.toLong(id, -1);
        if (threadId >= 0) {
            ScriptManager.interrupt(threadId);
            return true;
        } 
        
        return false;
    }

    /**
     * Its components define both the JSON shape of each list item and the item schema that
     * SchemaUtil.fromType builds for the list route.
     */
    private record ExecutingScript(long threadId, long executionStart, long elapsedMillis, String description) {}
}
