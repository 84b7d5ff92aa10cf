/*
 * Creates a record's table in an in-memory HSQL database from the DDL built for its meta, then
 * reads the table back from the database by name. It compares the two and expects an empty phase-2
 * alter list. The record has a mandatory string column that is both unique and indexed, so the
 * check covers how such a column reads back once created.
 */
package com.garvozo.ignition.gateway.localdb.hsql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.gateway.localdb.Table;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.Test;

import fenmevik.dataset.SFieldFlags;

/**
 * The schema of a record type on the HSQL engine, the way the gateway's schema update builds it:
 * the table wanted for the record meta against the table read back from the database.
 */
class HsqlTableTest {

    /**
     * Minimal record type with table TERMS: an identity key and one Name column flagged unique and
     * indexed.
     */
    public static class TermRecord extends PersistentRecord {
        public static final RecordMeta<TermRecord> META = new RecordMeta<>(TermRecord.class, "TERMS");

        public static final IdentityField ID = new IdentityField(META);

        public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY)
            .setUnique(true)
            .setIndexed(true);

        @Override
        public RecordMeta<?> getMeta() {
            return META;
        }
    }

    @Test
    void uniqueIndexedColumnNeedsNoAlterOnceCreated() throws Exception {
        JDBCDataSource ds = new JDBCDataSource();
        // A mem: URL keeps the database inside this JVM, and its name separates it from other
        // in-memory databases with other names.
        ds.setUrl("jdbc:hsqldb:mem:hsqltabletest");
        ds.setUser("SA");

        Table wanted = new HsqlTable().buildFor(TermRecord.META);
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            st.execute(wanted.getTableCreateDdl());
            // Constraint DDL runs only after the create DDL, since the constraints need the table
            // to exist.
            for (String ddl : wanted.getConstraintDdl()) {
                st.execute(ddl);
            }
        }

        // This overload builds the table from what the data source reports for the table name, not
        // from the meta.
        Table existing = new HsqlTable().buildFor(TermRecord.META.getTableName(), ds);
        assertEquals(List.of(), wanted.getPhase2AlterDdl(existing));
    }
}
