/*
 * Stores named metrics dashboards as persistent records whose config is a JSON string, looking
 * each one up by its name. setup must run first: it keeps the gateway context that every other
 * method uses and updates the schema for the record type. The save, rename and delete methods log
 * any exception and return false. They also return false when the name is already taken or the
 * dashboard is missing. Renaming creates a record under the new name, then deletes the old one.
 */
package com.garvozo.ignition.gateway.metrics;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class MetricsDashboardsManagerImpl implements MetricsDashboardsManager {

    private static final LoggerEx log = LoggerEx.newBuilder().build("MetricsDashboardsManager");
    /**
     * Stays null until setup; getNames then throws, while the other operations catch the failure
     * and return false.
     */
    private GatewayContext context;

    public void setup(GatewayContext context) {
        this.context = context;
        try {
            // A schema failure is only logged, so the context is still kept and later queries
            // report their own errors.
            context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{MetricsDashboardRecord.META});
        } catch (SQLException ex) {
            log.error("MetricsDashboardsManager failed to update or initialize the internal database schema to support persistent MetricDashboard records.", ex);
        }
    }

    @Override
    public List<String> getNames() {
        // Reads every dashboard record and returns only the names, giving an empty list when none
        // exist.
        return context.getPersistenceInterface().query(new SQuery<>(MetricsDashboardRecord.META, SQueryMode.SREAD_ONLY)).stream()
                .map(MetricsDashboardRecord::getName)
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public MetricsDashboardRecord getDashboard(String name) {
        // Returns the record whose name matches, or null; saveNewDashboard refuses a name that
        // already exists.
        return context.getPersistenceInterface().queryOne(new SQuery<>(MetricsDashboardRecord.META)
                .eq(MetricsDashboardRecord.NAME, name));
    }

    @Override
    public boolean renameDashboard(String name, String newName) {
        try {
            MetricsDashboardRecord dashboardRecord = getDashboard(name);
            if (dashboardRecord == null) {
                return false;
            }
            JsonParser jsonParser = new JsonParser();
            // A config that is not a JSON object throws here and is caught below, so nothing is
            // saved or deleted.
            JsonObject config = jsonParser.parse(dashboardRecord.getConfig()).getAsJsonObject();
            // Renaming "a" to "b" writes "name":"b" into the copied config. Renaming "a" to "a"
            // fails in saveNewDashboard because that name already exists.
            config.addProperty("name", newName);
            // Keep the original when the copy under the new name could not be created
            if (!saveNewDashboard(newName, config.toString())) {
                return false;
            }
            // Runs only after the new record is saved, so at every point the dashboard exists
            // under at least one name.
            deleteDashboard(name);
        } catch (Exception ex) {
            log.error("An error occurred when attempting to rename metrics dashboard", ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean saveNewDashboard(String name, String config) {
        try {
            if (getDashboard(name) != null) {
                return false;
            } else {
                MetricsDashboardRecord newDashboard = context.getPersistenceInterface().createNew(MetricsDashboardRecord.META);
                newDashboard.setString(MetricsDashboardRecord.NAME, name);
                newDashboard.setString(MetricsDashboardRecord.CONFIG, config);
                context.getPersistenceInterface().save(newDashboard);
                return true;
            }
        } catch (Exception ex) {
            log.error("An error occurred when attempting to save new metrics dashboard", ex);
            return false;
        }
    }

    @Override
    public boolean saveDashboard(String name, String config) {
        try {
            MetricsDashboardRecord dashboard = getDashboard(name);
            if (dashboard == null) {
                return false;
            } else {
                // Replaces only the config; the record name stays as given, whatever "name" the
                // new JSON holds.
                dashboard.setString(MetricsDashboardRecord.CONFIG, config);
                context.getPersistenceInterface().save(dashboard);
                return true;
            }
        } catch (Exception ex) {
            log.error("An error occurred when attempting to save metrics dashboard", ex);
            return false;
        }
    }

    @Override
    public boolean deleteDashboard(String name) {
        try {
            MetricsDashboardRecord dashboard = getDashboard(name);
            if (dashboard == null) {
                return false;
            } else {
                // The record is flagged for deletion and then passed to save, the same call used
                // for inserts and updates.
                dashboard.deleteRecord();
                context.getPersistenceInterface().save(dashboard);
                return true;
            }
        } catch (Exception ex) {
            log.error("An error occurred when attempting to delete metrics dashboard", ex);
            return false;
        }
    }

}
