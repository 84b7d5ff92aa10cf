/*
 * Supplies JDBC connections from a wrapped DataSource for the AbstractDBInterface base, and throws
 * SQLException when no DataSource was given.
 */
package com.garvozo.ignition.gateway.localdb;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * LocalDB backed by a Datasource.
 */
public class DatasourceDBInterface extends AbstractDBInterface {
    DataSource datasource;

    public DatasourceDBInterface(DataSource datasource) {
        this.datasource = datasource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (datasource == null) throw new SQLException("Datasource not available.");
        Connection con = datasource.getConnection();
        // Every returned connection commits each statement on its own.
        con.setAutoCommit(true);
        return con;
    }

}
