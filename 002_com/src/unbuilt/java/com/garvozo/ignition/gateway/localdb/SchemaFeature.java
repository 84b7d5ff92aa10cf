package com.garvozo.ignition.gateway.localdb;

import java.sql.SQLException;

/**
 * Schema features are pieces of database schema that may or may not apply to the current system
 */
public interface SchemaFeature {

    /**
     * A machine-friendly name used to determine if a feature has already been applied to a database.
     * For example: "InternalSecurity#v2"
     */
    String getFeatureKey();

    /**
     * Applies this feature's schema changes; the key decides whether it is already present.
     */
    void apply(DBInterface dbInterface) throws SQLException;

}
