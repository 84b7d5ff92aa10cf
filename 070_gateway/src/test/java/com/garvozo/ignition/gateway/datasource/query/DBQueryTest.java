/*
 * Checks that a SQLite query with a row offset and no row limit still gets a LIMIT before its
 * OFFSET, with Long.MAX_VALUE as the limit.
 */
package com.garvozo.ignition.gateway.datasource.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.datasource.DatabaseVendor;

import org.junit.jupiter.api.Test;

class DBQueryTest {

    @Test
    void offsetWithoutLimitIsPrecededByLimitOnSqlite() {
        DBQuery query = new DBQuery("\"", DatabaseVendor.SQLITE)
            .addTable("t")
            .setRowOffset(20);
        query.addReturnColumn("id", null);

        String sql = query.getSql();
        // The whole SQL is the failure message, so a failing run shows what was generated.
        assertTrue(sql.endsWith(" LIMIT " + Long.MAX_VALUE + " OFFSET 20"), sql);
    }
}
