/*
 * Declares how a JDBC ResultSet is turned into string arrays: one call gives the column names and
 * the other gives column values; producing values may also throw IOException.
 */
package com.garvozo.ignition.common.util.csv;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHelper {
    String[] getColumnNames(ResultSet resultSet) throws SQLException;

    String[] getColumnValues(ResultSet resultSet) throws SQLException, IOException;

}
