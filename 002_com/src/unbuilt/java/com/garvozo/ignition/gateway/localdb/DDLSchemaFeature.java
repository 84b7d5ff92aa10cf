/*
 * Pairs a feature key with a fixed list of SQL statements and applies the feature by running each
 * one, in the given order, as an update through the database interface.
 */
package com.garvozo.ignition.gateway.localdb;

import java.sql.SQLException;

/**
 * Used for simple DDL-based tables.
 */
public class DDLSchemaFeature implements SchemaFeature {

    String key;
    String[] commands;

    public DDLSchemaFeature(String key, String... commands) {
        this.key = key;
        this.commands = commands;
    }

    @Override
    public void apply(DBInterface db) throws SQLException {
        // A null array applies nothing, and passing no commands gives an empty array. A statement
        // that throws stops the loop there.
        if (commands != null) {
            for (String query : commands) {
                db.runUpdateQuery(query);
            }
        }
    }

    @Override
    public String getFeatureKey() {
        return key;
    }
}
