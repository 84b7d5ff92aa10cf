/*
 * Schema step that renames the local history sync row and prunes the other sync rows. It reads the
 * remote server and provider from EdgeSyncSettings row 0 and rebuilds the old key as historian,
 * server and provider joined by underscores. It then renames that row's Target_Key to the edge
 * historian name. Last, it deletes every LocalHistorianSync row whose key is not the historian
 * name, "Edge Alarm Journal" or "Edge Audit Profile".
 */
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;

import java.sql.SQLException;
import java.util.List;

/**
 * An updater to change the local history sync record's target key to the edge historian name, removing all other
 * sync records except the edge alarm journal and audit profile ones.
 */
public final class SyncIdRecordUpdater implements SchemaFeature {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("sync.SyncIdRecord.Updater");

    private static final String QUERY = "SELECT RemoteServerName, RemoteProviderName FROM EdgeSyncSettings WHERE EdgeSyncSettings_Id = 0";
    private static final String UPDATE = "UPDATE LocalHistorianSync SET Target_Key = ? WHERE Target_Key = ?";
    private static final String DELETE = "DELETE FROM LocalHistorianSync WHERE Target_Key NOT IN (?, ?, ?)";

    /**
     * Set by the constructor, and used both as the new key and as one of the three keys kept by
     * DELETE.
     */
    private String edgeHistorianName;

    public SyncIdRecordUpdater(String edgeHistorianName) {
        this.edgeHistorianName = edgeHistorianName;
    }

    @Override
    public String getFeatureKey() {
        return "UPDATE_SYNCIDRECORDS";
    }

    @Override
    public void apply(DBInterface db) {

        String remoteServer = null;
        String remoteProvider = null;

        try {
            List<List<Object>> rows = db.runQuery(QUERY);
            // When EdgeSyncSettings has no row 0, nothing is renamed or deleted.
            if (rows.size() > 0) {
                for (List<Object> row : rows) {
                    remoteServer = (String) row.get(0);
                    remoteProvider = (String) row.get(1);
                }

                // Historian "Edge", server "central" and provider "hist" give "Edge_central_hist";
                // a null server or provider is formatted as the text "null".
                String key = String.format("%s_%s_%s",
                        edgeHistorianName,
                        remoteServer,
                        remoteProvider);
                // The rename runs before the delete, so the renamed row already carries a kept key
                // when the delete runs.
                db.runPrepUpdate(UPDATE, edgeHistorianName, key);
                db.runPrepUpdate(DELETE, edgeHistorianName, "Edge Alarm Journal", "Edge Audit Profile");
            }
        } catch (SQLException e) {
            // The error is logged and not rethrown, so schema processing goes on after a failure.
            LOG.errorf("Error updating SyncIdRecord", e);
        }

    }
}
