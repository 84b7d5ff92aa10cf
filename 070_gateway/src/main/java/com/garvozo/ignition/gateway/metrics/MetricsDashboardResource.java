/*
 * Models a metrics dashboard configuration as a grid size plus a list of positioned widgets, and
 * converts it to and from pretty-printed JSON with Gson. The static META registers the resource
 * type with the config system, including its route schema and OpenAPI grouping. The compact
 * constructor fills defaults, so instances built through it never hold a null grid or widget list.
 */
package com.garvozo.ignition.gateway.metrics;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record MetricsDashboardResource(
    @Description("The grid layout of the dashboard")
    Grid grid,
    @Description("The widgets on the dashboard")
    @ListType(Widget.class)
    List<Widget> widgets
) {

    /**
     * One shared Gson instance with pretty printing serves both directions of the conversion.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static final String GRID_FIELD = "grid";
    public static final String WIDGETS_FIELD = "widgets";

    public static final String METRICS_DASHBOARD = "metrics-dashboard";

    /**
     * Namespaced under "ignition" with the id "metrics-dashboard", which also forms the OpenAPI
     * tag "config-metrics-dashboard".
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", METRICS_DASHBOARD);

    public static final ResourceTypeMeta<MetricsDashboardResource> META = ResourceTypeMeta.newBuilder(MetricsDashboardResource.class)
        .resourceType(RESOURCE_TYPE)
        .buildRouteDelegate(routes -> routes
            .configSchema(MetricsDashboardResource.class)
            .openApiGroupName("Ignition Platform")
            .openApiTagName("config-" + METRICS_DASHBOARD)
        )
        .categoryNameKey("Resources.MetricsDashboard")
        .build();

    /**
     * A missing grid becomes 5 rows by 5 columns and missing widgets an immutable empty list; the
     * contents of a supplied grid or widget list are not checked.
     */
    public MetricsDashboardResource {
        if (grid == null) {
            grid = new Grid(5, 5);
        }
        if (widgets == null) {
            widgets = List.of();
        }
    }

    public String toJsonString() {
        return GSON.toJson(this);
    }

    /**
     * Expects top-level JSON keys grid and widgets, the names held in GRID_FIELD and
     * WIDGETS_FIELD.
     */
    public static MetricsDashboardResource fromJsonString(String jsonString) {
        return GSON.fromJson(jsonString, MetricsDashboardResource.class);
    }

    private record Grid(
        @Description("The number of rows in the grid")
        Integer rows,
        @Description("The number of columns in the grid")
        Integer columns
    ) {
    }

    /**
     * Integer components can hold null, unlike the defaults applied to the grid and widget list
     * one level up.
     */
    private record Position(
        @Description("The ending column of the widget")
        Integer columnEnd,
        @Description("The starting column of the widget")
        Integer columnStart,
        @Description("The ending row of the widget")
        Integer rowEnd,
        @Description("The starting row of the widget")
        Integer rowStart
    ) {
    }

    private record Widget(
        @Description("The widget ID")
        String id,
        @Description("The description of the widget")
        @Nullable String description,
        @Description("The position of the widget")
        Position position
    ) {
    }
}
