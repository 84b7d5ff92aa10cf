/*
 * Contract for a gateway service, set up with the gateway context, that lists, loads, renames,
 * creates, saves and deletes named dashboards, reporting each change's outcome as a boolean.
 */
package com.garvozo.ignition.gateway.metrics;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

public interface MetricsDashboardsManager {
    void setup(GatewayContext context);

    List<String> getNames();

    MetricsDashboardResource getDashboard(String dashboardName);

    boolean renameDashboard(String oldName, String newName);

    boolean saveNewDashboard(String dashboardName, String serializedConfig);

    boolean saveDashboard(String dashboardName, String serializedConfig);

    boolean deleteDashboard(String dashboardName);
}
