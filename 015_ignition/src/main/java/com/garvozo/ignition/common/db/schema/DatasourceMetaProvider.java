package com.garvozo.ignition.common.db.schema;

import java.util.List;

/**
 * Reads the schema of a database connection: the names of its tables and the columns of one table.
 */
public interface DatasourceMetaProvider {

    /**
     * @return the names of the tables of the given type in the named connection.
     */
    List<String> getTables(String dataSource, TableType type) throws Exception;

    /**
     * @return the description of the named table, or null if the connection has no such table.
     */
    Table getTableInfo(String dataSource, String tableName, TableType type) throws Exception;
}
