/*
 * Exposes the security level tree over HTTP as JSON at /security-levels, reading and writing
 * through the gateway's SecurityLevelManager. GET wraps the manager's current configs in an object
 * under the key "root". POST expects that same shape, rejects the change on a non-master
 * redundancy node, and hands the parsed set to the manager.
 */
package com.garvozo.ignition.gateway.auth.security.level;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

public class SecurityLevelConfigRoutes {
    /**
     * One parser instance is shared by every POST request.
     */
    private static final JsonParser JSON_PARSER = new JsonParser();

    private static String getAllSecurityLevels(RequestContext req){
        GatewayContext gatewayContext = req.getGatewayContext();
        SecurityLevelManager securityLevelManager = gatewayContext.getSecurityLevelManager();
        // Each config becomes its own JSON tree. The three-argument collect needs a combiner,
        // JsonArray::addAll, which only comes into play for parallel streams.
        JsonArray jsonArray = securityLevelManager.getSecurityLevelsConfig()
            .stream()
            .map(SecurityLevelConfig::toJsonTree)
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("root", jsonArray);
        return jsonObject.toString();
    }

    private static String updateSecurityLevels(RequestContext req, HttpServletResponse res) throws IOException {
        // On a backup node the request ends with HTTP 409 and a localized message as the body, and
        // nothing is stored.
        if(!req.getGatewayContext().getRedundancyManager().isMaster()) {
            res.setStatus(HttpServletResponse.SC_CONFLICT);
            return BundleUtil.i18n("Exception.IllegalBackupNodeModification");
        }
        // The body must be a JSON object with a "root" array, the same shape the GET handler
        // produces, so a client can post back what it fetched.
        JsonObject jsonObject = JSON_PARSER.parse(req.readBody()).getAsJsonObject();
        JsonArray jsonArray = jsonObject.getAsJsonArray("root");
        Collection<SecurityLevelConfig> config = SecurityLevelConfig.GSON.fromJson(jsonArray, new TypeToken<Collection<SecurityLevelConfig>>() {}.getType());
        // Copying into an ImmutableSet drops equal duplicates before the manager filters and
        // persists them.
        req.getGatewayContext().getSecurityLevelManager().updateSecurityLevelsConfig(ImmutableSet.copyOf(config));
        return null;
    }

    /**
     * Both routes share one path and differ only by method; each returns JSON, disables caching
     * and requires access to the config section.
     */
    public void mount(@Nonnull RouteGroup routes) {
        routes.newRoute("/security-levels")
            .type("application/json")
            .handler((req, res) -> getAllSecurityLevels(req))
            .method(HttpMethod.GET)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/security-levels")
            .type("application/json")
            .handler(SecurityLevelConfigRoutes::updateSecurityLevels)
            .method(HttpMethod.POST)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();
    }
}
