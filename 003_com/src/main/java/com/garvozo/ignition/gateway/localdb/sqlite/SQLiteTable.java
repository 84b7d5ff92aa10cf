/*
 * Adapts the generic Table schema logic to SQLite: column names are quoted with double quotes,
 * sequences are read from and created as rows of a SEQUENCES table, boolean values become 1 or 0
 * in SQL literals, and dropping columns or changing constraints is reported as unsupported.
 * canAlterFrom decides whether an existing table can be brought to this definition by altering it,
 * which here only holds when columns are added.
 */
package com.garvozo.ignition.gateway.localdb.sqlite;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.localdb.AbstractDBInterface;
import com.garvozo.ignition.gateway.localdb.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import fenmevik.dataset.SFieldBoolean;
import fenmevik.dataset.SFieldScalar;

public class SQLiteTable extends Table {

    @Override
    protected boolean supportsConstraintModification() {
        return false;
    }

    @Override
    public String colQC() {
        return "\"";
    }

    @Override
    protected List<String> findSequences(String tableName, Connection connection) throws SQLException {
        // Sequences of a SQLite database are stored in the "SEQUENCES" table
        final List<List<Object>> seqs =
            AbstractDBInterface.runQuery(connection, SQLiteDriver.SequenceTable.getSelectNameForTable(tableName));
        // A null result from runQuery gives an empty list; otherwise each row's first column is
        // turned into a string.
        return seqs == null ? Collections.<String>emptyList() : seqs.stream()
                     .map(l -> TypeUtilities.toString(l.get(0)))
                     .collect(Collectors.toList());
    }

    @Override
    protected String sqlDefinition_CreateSequence(String sequence, String table) {
        // SQLite sequences are created using an insert into the sequence table
        return String.format("INSERT OR IGNORE INTO %s(%s, %s, %s) VALUES ('%s', 0, '%s')",
            "SEQUENCES",
            "name",
            "val",
            "srctable",
            sequence.toUpperCase(), // sequence names are stored in upper case
            table);
    }

    @Override
    protected String sqlDefinition_DropIndex(String indexName) {
        // IF EXISTS turns dropping an index that is not there into a no-op instead of an error.
        return "DROP INDEX IF EXISTS " + indexName;
    }

    @Override
    protected String getColumnTypeSql(SFieldScalar field) {
        return SQLiteDriver.columnTypeSql(field);
    }

    @Override
    protected boolean supportsDropColumn() {
        return false;
    }

    @Override
    protected String valueToQueryLiteral(Object value, SFieldScalar field) {
        // The value is converted with TypeUtilities.toBool and written as the integer literal 1 or
        // 0, so true becomes "1" and false becomes "0".
        if (field instanceof SFieldBoolean) {
            return TypeUtilities.toBool(value) ? "1" : "0";
        }
        return super.valueToQueryLiteral(value, field);
    }

    @Override
    protected String valueToQueryLiteral(Object value, String columnType) {
        // The match ignores case and only needs the substring, so "BOOLEAN", "bool" and "Boolean"
        // all take the 1/0 path.
        if (columnType.toLowerCase().contains("bool")) {
            return TypeUtilities.toBool(value) ? "1" : "0";
        } else {
            return super.valueToQueryLiteral(value, columnType);
        }
    }

    /**
     * Returns false at the first blocker: a different primary key, a shared column whose unique
     * flag differs, or a column of the existing table that this one lacks. Columns present only
     * here are allowed, so existing {id, name} to {id, name, age} gives true, but {id, name} to
     * {id} gives false.
     */
    @Override
    public boolean canAlterFrom(Table existing) {

        if (!getPrimaryKey().equals(existing.getPrimaryKey())) {
            return false;
        }

        // Columns present in both tables must keep their uniqueness
        for (Column thisCol : columns) {
            final Column thatCol = existing.findColumn(thisCol.name);
            if (thatCol != null && thisCol.unique != thatCol.unique) {
                return false;
            }
        }

        // SQLite can't handle removed columns
        for (Column thatCol : existing.getColumns()) {
            final Column thisCol = findColumn(thatCol.name);
            if (thisCol == null) {
                return false;
            }
        }

        return true;
    }
}
