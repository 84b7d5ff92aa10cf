/*
 * Exposes metrics dashboards over six status-section HTTP routes: list names, fetch one,
 * overwrite, create, delete and rename. Each handler that takes a name decodes it from the path as
 * UTF-8 URL encoding, answers 400 when it is blank, and otherwise hands the work to the gateway's
 * metrics dashboards manager, turning the manager's boolean result into a status code. Handlers
 * that return null leave the body empty, so clients read only the status.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.metrics.MetricsDashboardRecord;
import com.garvozo.metro.utils.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class MetricsDashboardsRoutes {

    private static final LoggerEx log = LoggerEx.newBuilder().build("MetricsDashboardsRoutes");

    /**
     * Default Gson, used only to turn the dashboard name list into a JSON tree.
     */
    private static final Gson GSON = new GsonBuilder().create();


    /**
     * Fetch, POST and PUT share the /metrics-dashboards/dashboard/:name path and are told apart by
     * HTTP method: POST goes to saveDashboard and PUT to saveNewDashboard.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/metrics-dashboards/names")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(this::getAvailableDashboardsNames)
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        routes.newRoute("/metrics-dashboards/dashboard/:name")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(this::getDashboard)
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        routes.newRoute("/metrics-dashboards/dashboard/:name")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler(this::saveDashboard)
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        routes.newRoute("/metrics-dashboards/dashboard/:name")
            .type("application/json")
            .method(HttpMethod.PUT)
            .handler(this::saveNewDashboard)
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        routes.newRoute("metrics-dashboards/dashboard/:name")
            .type("application/json")
            .method(HttpMethod.DELETE)
            .handler(this::deleteDashboard)
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        routes.newRoute("metrics-dashboards/dashboard/rename/:oldName/:newName")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler(this::renameDashboard)
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();
    }


    /**
     * Wraps the manager's names under a dashboards key and sets status 200. For example, names a
     * and b give {"dashboards":["a","b"]}.
     */
    private JsonObject getAvailableDashboardsNames(RequestContext request, HttpServletResponse response) {
        JsonObject object = new JsonObject();
        List<String> names = request.getGatewayContext()
            .getMetricsDashboardsManager()
            .getNames();
        object.add("dashboards", GSON.toJsonTree(names));
        response.setStatus(HttpServletResponse.SC_OK);
        return object;
    }


    /**
     * Overwriting save for POST: a true result from the manager gives 201 and false gives 409. An
     * IOException while reading the body is logged and answered with 404.
     */
    private Object saveDashboard(RequestContext request, HttpServletResponse response) {
        try {
            String config = request.readBody();
            // The name comes from the :name path segment and is URL decoded, so my%20board becomes
            // my board; decoding also turns + into a space.
            String name = URLDecoder.decode(request.getParameter("name"), StandardCharsets.UTF_8);
            if (StringUtils.isBlank(name) || StringUtils.isBlank(config)) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } else {
                int status;
                if (request.getGatewayContext().getMetricsDashboardsManager().saveDashboard(name, config)) {
                    status = HttpServletResponse.SC_CREATED;
                } else {
                    status = HttpServletResponse.SC_CONFLICT;
                }
                response.setStatus(status);
            }

        } catch (IOException ex) {
            log.warn(ex.getMessage());
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }

        return null; // return an empty body
    }


    /**
     * Create-only save for PUT: it calls the manager's saveNewDashboard and maps true to 201 and
     * false to 409. A blank name or body is reported through sendError with 400, and an
     * IOException is logged and answered with 404.
     */
    private Object saveNewDashboard(RequestContext request, HttpServletResponse response) {

        try {
            String config = request.readBody();
            String name = URLDecoder.decode(request.getParameter("name"), StandardCharsets.UTF_8);

            if (StringUtils.isBlank(name) || StringUtils.isBlank(config)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            } else {
                int status;
                if (request.getGatewayContext().getMetricsDashboardsManager().saveNewDashboard(name, config)) {
                    status = HttpServletResponse.SC_CREATED;
                } else {
                    status = HttpServletResponse.SC_CONFLICT;
                }
                response.setStatus(status);
            }
        } catch (IOException ex) {
            log.warn(ex.getMessage());
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }

        return null; // return an empty body
    }


    /**
     * The status stays 400 and changes only when the name is not blank and the manager reports
     * that it deleted the dashboard.
     */
    private Object deleteDashboard(RequestContext request, HttpServletResponse response) {
        String name = URLDecoder.decode(request.getParameter("name"), StandardCharsets.UTF_8);
        int status = HttpServletResponse.SC_BAD_REQUEST;

        if (!StringUtils.isBlank(name)) {
            if (request.getGatewayContext().getMetricsDashboardsManager().deleteDashboard(name)) {
                status = HttpServletResponse.SC_CREATED;
            }
        }
        response.setStatus(status);
        return null;
    }



    /**
     * Returns an object keyed by the dashboard's stored name, whose value is its config parsed
     * from JSON text, for example {"cpu":{...}}. A blank name or an unknown dashboard leaves the
     * object empty and the status at 400.
     */
    private JsonObject getDashboard(RequestContext request, HttpServletResponse response) {
        JsonObject obj = new JsonObject();
        int status = HttpServletResponse.SC_BAD_REQUEST;
        String name = URLDecoder.decode(request.getParameter("name"), StandardCharsets.UTF_8);

        if (!StringUtils.isBlank(name)) {
            MetricsDashboardRecord dashboard = request.getGatewayContext().getMetricsDashboardsManager()
                .getDashboard(name);

            if (dashboard != null) {
                status = HttpServletResponse.SC_CREATED;
                obj.add(
                    dashboard.getName(),
                    new JsonParser().parse(dashboard.getConfig())
                );
            }
        }

        response.setStatus(status);
        return obj;
    }


    /**
     * Both path segments are decoded and must be non-blank. The status becomes 200 only when the
     * manager reports that the rename succeeded, and stays 400 otherwise.
     */
    private Object renameDashboard(RequestContext request, HttpServletResponse response) {
        String oldName = URLDecoder.decode(request.getParameter("oldName"), StandardCharsets.UTF_8);
        String newName = URLDecoder.decode(request.getParameter("newName"), StandardCharsets.UTF_8);
        int status = HttpServletResponse.SC_BAD_REQUEST;

        if (!StringUtils.isBlank(oldName) && !StringUtils.isBlank(newName)) {
            if (request.getGatewayContext()
                    .getMetricsDashboardsManager()
                    .renameDashboard(oldName, newName)
                ) {
                status = HttpServletResponse.SC_OK;
            }
        }
        response.setStatus(status);
        return null;
    }

}
