/*
 * Manages saved metrics dashboards as named configuration resources through one
 * NamedResourceHandler. setup must run before any other method, because it builds the handler that
 * all of them use. The lookup methods read that handler's resources, and the create, rename, save
 * and delete methods write through it. Write failures are logged and reported as false instead of
 * being thrown.
 */
package com.garvozo.ignition.gateway.metrics;

import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class MetricsDashboardsManagerImpl implements MetricsDashboardsManager{
    private static final LoggerEx log = LoggerEx.newBuilder().build("MetricsDashboardsManager");

    private NamedResourceHandler<MetricsDashboardResource> metricsDashboardHandler;

    public void setup(GatewayContext context) {
        // The dashboard resource type is registered with the configuration manager's registry
        // before a handler for that same type is built and started.
        context.getConfigurationManager().getResourceTypeMetaRegistry().register(MetricsDashboardResource.META);
        metricsDashboardHandler = NamedResourceHandler.newBuilder(MetricsDashboardResource.META)
            .configurationManager(context.getConfigurationManager())
            .build();
        metricsDashboardHandler.startup();
    }

    public List<String> getNames() {
        // Maps each stored resource to its name, so there are no dashboards yields an empty list.
        return metricsDashboardHandler.getResources().stream()
            .map(DecodedResource::name)
            .toList();
    }

    public @Nullable MetricsDashboardResource getDashboard(String name) {
        // Returns null rather than throwing when no resource has this name.
        return metricsDashboardHandler.findResource(name)
            .map(DecodedResource::config)
            .orElse(null);
    }

    public boolean renameDashboard(String name, String newName) {
        try {
            // Renaming happens only if the old name exists, and the stored config is passed along
            // unchanged.
            MetricsDashboardResource dashboardResource = getDashboard(name);
            if (dashboardResource != null) {
                metricsDashboardHandler.renameAndModify(name, newName, dashboardResource);
                return true;
            }
        } catch(Exception ex) {
            log.error("An error occurred when attempting to rename metrics dashboard", ex);
        }
        return false;
    }

    public boolean saveNewDashboard(String name, String config) {
        try {
            // An existing name returns false before the JSON is parsed, so nothing is overwritten.
            // Only PushException is caught, so any other unchecked exception reaches the caller.
            if (getDashboard(name) == null) {
                metricsDashboardHandler.create(name, MetricsDashboardResource.fromJsonString(config));
                return true;
            }
            return false;
        } catch(PushException ex) {
            log.error("An error occurred when attempting to save new metrics dashboard", ex);
        }
        return false;
    }

    public boolean saveDashboard(String name, String config) {
        try {
            MetricsDashboardResource dashboard = getDashboard(name);
            if (dashboard != null) {
                metricsDashboardHandler.modify(name, MetricsDashboardResource.fromJsonString(config));
                return true;
            }
            return false;
        } catch (Exception ex) {
            log.error("An error occurred when attempting to save metrics dashboard", ex);
        }
        return false;
    }

    public boolean deleteDashboard(String name) {
        try {
            // Nothing checks first whether the name exists, so true means only that delete threw
            // no PushException.
            metricsDashboardHandler.delete(name);
            return true;
        } catch(PushException ex) {
            log.error("An error occurred when attempting to delete metrics dashboard", ex);
        }
        return false;
    }
}
