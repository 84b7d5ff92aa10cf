/*
 * Wraps a prepared statement so callers bind parameters through getStatement and call execute once
 * per row, which queues the row and sends the batch as it fills. A limit of zero runs each row at
 * once instead. finish sends any remainder, and close releases the statement.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BatchStatement {

    int batchLimit = 1000;
    PreparedStatement stmt;
    int batchCount;

    public BatchStatement(PreparedStatement ps) {
        this(ps, 1000);
    }

    public BatchStatement(PreparedStatement ps, int batchSize) {
        stmt = ps;
        batchLimit = batchSize;
        batchCount = 0;
    }

    public int getCount() {
        return batchCount;
    }

    public void execute() throws SQLException {
        if (batchLimit == 0) {
            stmt.execute();
            return;
        }

        stmt.addBatch();
        batchCount++;

        // The batch is sent only when the count exceeds the limit, so with the default of 1000 the
        // first executeBatch carries 1001 rows.
        if (batchCount > batchLimit) {
            stmt.executeBatch();
            batchCount = 0;
        }
    }

    public void finish() throws SQLException {
        if (batchLimit > 0 && batchCount > 0) {
            stmt.executeBatch();
        }
    }

    public PreparedStatement getStatement() {
        return stmt;
    }

    public void close() {
        DBUtilities.close(stmt);
    }
}
