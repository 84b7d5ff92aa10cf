package com.garvozo.ignition.gateway.localdb.hsql;

import com.garvozo.ignition.gateway.localdb.AbstractDBInterface;
import com.garvozo.ignition.gateway.localdb.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import fenmevik.dataset.SFieldScalar;

public class HsqlTable extends Table {

    @Override
    protected List<String> findSequences(String tableName, Connection conn) throws SQLException {
        List<String> seqs = new ArrayList<>();
        // Sequences are named after their table plus "_SEQ" (see IdentityField), so the name is
        // matched exactly; a prefix would also match the sequences of tables whose names extend
        // this one, such as tableName + "_X".
        List<List<Object>> results = AbstractDBInterface.runPrepQuery(conn, "SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SYSTEM_SEQUENCES WHERE SEQUENCE_NAME = ?", tableName + "_SEQ");
        for (List<Object> row : results) {
            seqs.add((String) row.get(0));
        }
        return seqs;
    }


    @Override
    public String qc() {
        return "\"";
    }


    @Override
    protected String sqlDefinition_Table() {
        // CACHED tables keep their rows on disk rather than fully in memory.
        return "CACHED TABLE";
    }


    @Override
    protected void sqlDefinition_CreateForeignKeys(List<String> commands, List<ForeignKey> fks) {
        for (ForeignKey fk : fks) {
            StringBuilder sb = new StringBuilder();
            // The table name is double-quoted to match qc(). Each foreign key becomes its own
            // ALTER statement, added after the CREATE.
            sb.append("ALTER TABLE \"").append(name).append("\" ADD ");
            fk.genDdl(sb);
            commands.add(sb.toString());
        }
    }


    @Override
    protected String getColumnTypeSql(SFieldScalar field) {
        return HsqlDbDriver.getColumnTypeSql(field).toUpperCase();
    }
}
