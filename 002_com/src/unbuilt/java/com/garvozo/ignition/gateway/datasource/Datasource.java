package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatasourceMeta;
import com.garvozo.ignition.gateway.db.DBTranslator;

import java.sql.SQLException;

/**
 * A configured database connection source, giving its driver, translator and current fault.
 */
public interface Datasource extends DatasourceMeta {

    /**
     * Gets the driver associated with this datasource.
     */
    JDBCDriver getDriver();

    /**
     * Gets the DBTranslator associated with this datasource.
     */
    DBTranslator getTranslator();

    /**
     * Whether the table name should be prefaced with the schema name in the query
     *
     * @return true if the schema name should be included as part of the table name in SQL queries.
     */
    boolean includeSchemaInTablename();

    /**
     * Gets a wrapped connection for this datasource. It is always necessary to manually
     * release this connection.
     *
     * @throws java.sql.SQLException when the datasource is not valid, able to be connected to, or of execution simply
     *                               fails
     */
    SRConnection getConnection() throws SQLException;

    /**
     * A reference to the exception, if any, that caused this datasource to fail.
     */
    Throwable getProblem();
}
