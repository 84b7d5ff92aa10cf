/*
 * Starts an internal SQLite database in a temporary directory and creates the holiday record table
 * from its meta. It then saves one record in one persistence session and reads it back by name in
 * a second session. The checks cover the fields set, a default value installed before saving, and
 * a key assigned from the table's sequence. Each test gets its own database, started in setup and
 * shut down afterwards.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.alarming.schedule.HolidayRecord;
import com.garvozo.ignition.gateway.localdb.AbstractDBInterface;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.Table;
import com.garvozo.ignition.gateway.localdb.sqlite.SQLiteDBManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SQuery;

/**
 * A persistent record type is stored in the gateway's internal SQLite database and read back, the
 * way the gateway joins the persistence layer: the internal database manager, a table built from
 * the record meta, sessions on the database's data source and driver, and a query.
 */
class PersistentRecordStoreTest {

    /**
     * JUnit gives each test a fresh directory, so config.idb is created anew for every run.
     */
    @TempDir
    Path dbDir;

    private BasicExecutionEngine executionEngine;
    private SQLiteDBManager db;
    private DBInterface dbInterface;

    @BeforeEach
    void startDatabase() throws Exception {
        // One-thread execution engine handed to the database manager; it is shut down after the
        // manager in stopDatabase.
        executionEngine = new BasicExecutionEngine(1, "test-internal-db");
        // The context state supplier always answers RUNNING.
        db = new SQLiteDBManager(executionEngine, () -> ContextState.RUNNING, dbDir.toFile(), "config.idb");
        db.setAutoBackupCount(0);
        db.startup();
        // Only getConnection is overridden. Each call takes a new connection from the manager's
        // data source, so the DDL and both sessions reach the same database file.
        dbInterface = new AbstractDBInterface() {
            @Override
            public Connection getConnection() throws SQLException {
                return db.getDataSource().getConnection();
            }
        };

        // the schema, as the gateway creates it for each record meta it registers
        Table wanted = db.createTable().buildFor(HolidayRecord.META);
        dbInterface.runUpdateQuery(wanted.getTableCreateDdl());
        for (String ddl : wanted.getConstraintDdl()) {
            dbInterface.runUpdateQuery(ddl);
        }
    }

    @AfterEach
    void stopDatabase() {
        db.shutdown(true);
        executionEngine.shutdown();
    }

    /**
     * Every session is initialised on the manager's data source and driver with the same DB
     * interface. A non-null data set is bound at begin so its new records are committed; null
     * begins an empty session for querying.
     */
    private PersistenceSession openSession(SDataSet dataSet) {
        PersistenceSession session = new PersistenceSession();
        session.initialize(db.getDataSource(), "ClusterSession", dbInterface, db.getDriver());
        if (dataSet != null) {
            session.begin(dataSet);
        } else {
            session.begin();
        }
        return session;
    }

    @Test
    void recordIsSavedAndQueriedBack() {
        Date newYear = new Date(1767225600000L);

        SDataSet dataSet = new SDataSet();
        // createWithNullKey leaves the ID unset, so the key must come from the database when the
        // session commits; the last assertion expects 1.
        HolidayRecord holiday = dataSet.createWithNullKey(HolidayRecord.META);
        // Defaults are installed before the fields are set. RepeatAnnually is never set here, so
        // the true read back can only come from its default.
        holiday.installDefaultValues();
        holiday.setString(HolidayRecord.Name, "New Year");
        holiday.setTimestamp(HolidayRecord.Date, newYear);
        // try-with-resources closes the session right after the commit, before the query session
        // opens.
        try (PersistenceSession session = openSession(holiday.getDataSet())) {
            session.commitAndDetachDataSet();
        }

        List<HolidayRecord> found;
        try (PersistenceSession session = openSession(null)) {
            // An equality filter on Name; this session also commits before it closes, like the
            // first.
            found = session.query(new SQuery<HolidayRecord>(HolidayRecord.META).eq(HolidayRecord.Name, "New Year"));
            session.commitAndDetachDataSet();
        }

        assertEquals(1, found.size());
        HolidayRecord read = found.get(0);
        assertEquals("New Year", read.getString(HolidayRecord.Name));
        // Timestamps are compared as milliseconds, so the check does not depend on which Date
        // class the getter returns.
        assertEquals(newYear.getTime(), read.getTimestamp(HolidayRecord.Date).getTime());
        assertTrue(read.getBoolean(HolidayRecord.RepeatAnnually), "the default of RepeatAnnually is stored");
        assertEquals(1L, read.getLong(HolidayRecord.ID), "the key comes from the table's sequence");
    }
}
