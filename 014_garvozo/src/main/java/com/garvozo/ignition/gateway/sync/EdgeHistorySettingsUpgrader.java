/*
 * Schema step that copies the edge historian forwarding settings of profile 1 in
 * edgehistoriansettings into the EdgeSyncSettings row with id 0. The apply method reads that
 * profile row, falls back to built-in defaults when no row is returned, and writes all eight
 * values in one prepared update.
 */
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;

import java.sql.SQLException;
import java.util.List;

class EdgeHistorySettingsUpgrader implements SchemaFeature {


    @Override
    public String getFeatureKey() {
        return "edge_history_settings_migration";
    }


    private static final String QUERY = "SELECT "
        + "remotesyncenabled, remoteservername, remoteprovidername, sendfrequency, "
        + "sendfrequencyunits, maxbatchsize, enableschedule, forwardschedule "
        + "FROM edgehistoriansettings WHERE PROFILEID = 1";

    @Override
    public void apply(DBInterface db) {
        // An SQLException from either the read or the write is swallowed, so a failed step leaves
        // no error trace here.
        try {
            boolean enabled = false;
            String remoteServer = null;
            String remoteProvider = null;
            // These defaults are written when the query returns no rows: disabled, null server and
            // provider, every 10 SEC, batches of 10000, and no schedule.
            int frequency = 10;
            String frequencyUnits = "SEC";
            int maxBatchSize = 10000;
            boolean enableSchedule = false;
            String forwardSchedule = null;

            List<List<Object>> rows = db.runQuery(QUERY);
            // Each row overwrites the values, so if several rows matched, the last one would win.
            for (List<Object> row : rows) {
                int i = 0;
                // Values are read in SELECT-list order as i advances, and the two integer flags
                // become booleans by testing for non-zero.
                enabled = ((int) row.get(i++)) != 0;
                remoteServer = (String) row.get(i++);
                remoteProvider = (String) row.get(i++);
                frequency = (int) row.get(i++);
                frequencyUnits = (String) row.get(i++);
                maxBatchSize = (int) row.get(i++);
                enableSchedule = ((int) row.get(i++)) != 0;
                forwardSchedule = (String) row.get(i);
            }

            // Arguments follow the placeholder order of UPDATE, not of QUERY: server and provider
            // come before the enabled flag.
            db.runPrepUpdate(UPDATE,
                remoteServer,
                remoteProvider,
                enabled,
                frequency,
                frequencyUnits,
                maxBatchSize,
                enableSchedule,
                forwardSchedule
            );
        } catch (SQLException ignored) {
        }
    }


    /**
     * Only the row with id 0 is changed, the id that SyncManagerImpl.setup gives its default
     * EdgeSyncSettingsRecord before it runs this upgrader.
     */
    public static final String UPDATE = "UPDATE EdgeSyncSettings SET "
        + "RemoteServerName = ?, "
        + "RemoteProviderName = ?, "
        + "RemoteHistoryEnabled = ?, "
        + "HistorySendFrequency = ?, "
        + "HistorySendFrequencyUnits = ?, "
        + "HistoryMaxBatchSize = ?, "
        + "HistoryEnableSchedule = ?, "
        + "HistoryForwardSchedule = ? "
        + "WHERE EDGESYNCSETTINGS_ID = 0";

}
