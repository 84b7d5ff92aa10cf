/*
 * Copies alarm journal settings from the AlarmJournalSettings table into the AlarmJournals table
 * and the DatabaseJournalSettings table, as a schema feature applied to a DBInterface. apply first
 * reads every old row. If that read fails it returns with nothing written; otherwise each old row
 * becomes one row in each new table. Both inserts for a row use the row's position in the query
 * result as their id, which keeps the meta row and its settings row paired.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

public final class JournalUpgrader implements SchemaFeature {

    /**
     * The column order here fixes the indexes that apply reads: Name is 0, Enabled 1, DatasourceId
     * 2, and so on up to UseStoreAndForward at 17.
     */
    private static final String EXISTING_TABLE_QUERY = "SELECT Name, Enabled, DatasourceId, MinPriority, Store_ShelvedEvents, " +
            "EventData_StatConf, EventData_DynConf, EventData_StatAsscData, EventData_DynAsscData, TableName, DataTableName, " +
            "Filter_Source, Filter_DisplayPath, Filter_DisplayPathOrSource, PruningEnabled, PruneAge, PruneAgeUnits, UseStoreAndForward " +
            "FROM AlarmJournalSettings";
    private static final String META_TABLE_INSERT = "INSERT INTO AlarmJournals (AlarmJournals_Id, Name, Type, Description, Enabled) "
            + "VALUES (?, ?, ?, ?, ?)";
    private static final String DB_TABLE_INSERT ="INSERT INTO DatabaseJournalSettings (ProfileId, DatasourceId, MinPriority, " +
            "Store_ShelvedEvents, EventData_StatConf, EventData_DynConf, EventData_StatAsscData, EventData_DynAsscData, TableName, " +
            "DataTableName, Filter_Source, Filter_DisplayPath, Filter_DisplayPathOrSource, " +
            "PruningEnabled, PruneAge, PruneAgeUnits, UseStoreAndForward) " +
            "VALUES (" +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final LoggerEx LOG = AlarmLoggers.JournalManager.createSubLogger("Upgrader");


    @Override
    public String getFeatureKey() {
        return "alarm_journal_extension_point_migration";
    }

    @Override
    public void apply(DBInterface db) throws SQLException {
        List<List<Object>> journalSettingsRecords;
        try {
            journalSettingsRecords = db.runQuery(EXISTING_TABLE_QUERY);
        } catch (SQLException se) {
            LOG.debug("Not upgrading existing journal records due to SQL Exception - most likely, original settings table did not exist, " +
                    "so there was nothing to upgrade");
            return;
        }

        // If that works, insert the data into the new tables.
        for (int i = 0; i < journalSettingsRecords.size(); i++) {
            List<?extends Object> oldRecords = journalSettingsRecords.get(i);

            // Every migrated journal gets the type DATASOURCE and an empty description. The old
            // integer Enabled flag becomes a boolean with nonzero meaning true, so 1 gives true
            // and 0 gives false.
            db.runPrepUpdate(META_TABLE_INSERT,i, (String) oldRecords.get(0), "DATASOURCE", "", ((int) oldRecords.get(1)) != 0);

            // The casts unbox the raw column objects. A column that holds null or a value of
            // another type makes this row throw here, after its AlarmJournals row has already been
            // written.
            db.runPrepUpdate(DB_TABLE_INSERT,
                    i,
                    (int) oldRecords.get(2),
                    (String)oldRecords.get(3),
                    (((int) oldRecords.get(4)) != 0),
                    (((int) oldRecords.get(5)) != 0),
                    (((int) oldRecords.get(6)) != 0),
                    (((int) oldRecords.get(7)) != 0),
                    (((int) oldRecords.get(8)) != 0),
                    (String)oldRecords.get(9),
                    (String)oldRecords.get(10),
                    (String)oldRecords.get(11),
                    (String)oldRecords.get(12),
                    (String)oldRecords.get(13),
                    (((int) oldRecords.get(14)) != 0),
                    (int)oldRecords.get(15),
                    (String)oldRecords.get(16),
                    (((int) oldRecords.get(17)) != 0));
        }



    }


}
