/*
 * Checks that the FLOAT column type reads a SQLite value at double precision, using an in-memory
 * database, so the test needs no file or server.
 */
package com.garvozo.ignition.gateway.datasource.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class SQLTypeTest {

    @Test
    void floatColumnIsReadAtDoublePrecision() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:sqlite::memory:");
             ResultSet rs = con.createStatement().executeQuery("SELECT 0.1234567891")) {
            // The query yields one row, so one next() call moves onto it, and read(1, rs) then
            // takes its first column.
            rs.next();
            // The literal carries more digits than a float holds, so a value rounded to single
            // precision would not be equal.
            assertEquals(0.1234567891, SQLType.findType(Types.FLOAT).read(1, rs));
        }
    }
}
