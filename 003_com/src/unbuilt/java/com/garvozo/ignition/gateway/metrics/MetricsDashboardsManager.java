/*
 * Declares operations to list, fetch, rename, save and delete metrics dashboards by name, with
 * each change reporting a boolean outcome. setup receives the gateway context.
 */
package com.garvozo.ignition.gateway.metrics;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

public interface MetricsDashboardsManager {
    void setup(GatewayContext context);

    List<String> getNames();

    MetricsDashboardRecord getDashboard(String name);

    boolean renameDashboard(String oldName, String newName);

    boolean saveNewDashboard(String name, String config);

    boolean saveDashboard(String name, String config);

    boolean deleteDashboard(String name);
}
