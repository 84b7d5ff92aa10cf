/*
 * Exposes two JSON routes, both limited to the config section. One lists each script ScriptManager
 * reports as executing, with its thread id, start time, elapsed time and description. The other
 * asks ScriptManager to interrupt a script by its thread id.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ScriptingRoutes {

    public void mount(@Nonnull RouteGroup routes) {
        routes.newRoute("/scripts")
                .handler((req, res) -> getScriptStatus())
                .type("application/json")
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();

        routes.newRoute("/scripts/cancel-script/:id")
                .method(HttpMethod.DELETE)
                .handler((req, res) -> cancelScript(req.getParameter("id")))
                .type("application/json")
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();
    }

    private Object getScriptStatus() {
        JsonArray scripts = new JsonArray();
        // The time is read once, so every script's elapsedMillis is measured against the same
        // instant; e.g. a script started at 1000 with currentTime 4500 reports 3500.
        var currentTime = System.currentTimeMillis();

        ScriptManager.executingScripts().forEach(info -> {
            JsonObject script = new JsonObject();
            script.addProperty("threadId", info.threadId);
            script.addProperty("executionStart", info.startTime);
            script.addProperty("elapsedMillis", currentTime - info.startTime);
            // A null description becomes an empty string, so the property is always a string.
            script.addProperty("description", StringUtils.defaultString(info.description));
            scripts.add(script);
        });

        JsonObject status = new JsonObject();
        status.add("scripts", scripts);

        return status;
    }

    private Object cancelScript(String id) {
        // A missing or non-numeric id parses to -1, and any negative value answers false without
        // interrupting anything; "42" interrupts thread 42 and answers true whatever interrupt
        // finds.
        long threadId = NumberUtils.toLong(id, -1);
        if (threadId >= 0) {
            ScriptManager.interrupt(threadId);
            return true;
        }
        else {
            return false;
        }
    }

}
