/*
 * Exposes a single GET endpoint that reads the gateway's homepage notes system property and
 * returns it as JSON. mount registers the route on a supplied RouteGroup, and each request runs
 * getHomepageNotes, whose record is rendered by one shared Gson instance.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;

import jakarta.servlet.http.HttpServletResponse;

public class HomepageNotesRoute {
    /**
     * Created once and shared by every request; here it only renders HomepageNotesRecord.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public HomepageNotesRoute() {}

    /**
     * Registered with OPEN_ROUTE access instead of a permission requirement, and marked nocache so
     * each read returns the current property.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/homepage-notes")
                .handler(this::getHomepageNotes)
                .renderer(GSON::toJson)
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .openApi(api -> api.tag("config-system-properties")
                        .summary("Get Homepage Notes")
                        .description("Returns the homepage notes text from Gateway Properties.")
                        .response(200, "Success", "application/json", SchemaUtil.fromType(HomepageNotesRecord.class))
                        .response(404, "Resource not found.")
                        .response(500, "Error retrieving homepage notes."))
                .nocache()
                .mount();
    }

    /**
     * Looks the property up through the request's gateway context on every call, so a changed
     * value shows on the next request; the response object is unused.
     */
    private HomepageNotesRecord getHomepageNotes(RequestContext req, HttpServletResponse res) {
        SystemPropertiesManager sysProps = req.getGatewayContext().getSystemPropertiesManager();

        return new HomepageNotesRecord(
                sysProps.getPropertyValue(GatewaySystemProperties.HomepageNotes)
        );
    }

    /**
     * Wraps the value so the JSON body is an object with one homepageNotes field rather than a
     * bare string.
     */
    private record HomepageNotesRecord(
            String homepageNotes
    ) {}
}
