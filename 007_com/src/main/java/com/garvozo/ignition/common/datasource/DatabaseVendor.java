/*
 * Enumerates database vendors; toString returns the bare constant name, for example POSTGRES, the
 * same as name().
 */
package com.garvozo.ignition.common.datasource;

public enum DatabaseVendor {
    MYSQL,
    POSTGRES,
    MSSQL,
    GENERIC,
    ORACLE,
    DB2,
    FIREBIRD,
    SQLITE;

    @Override
    public String toString() {
        return this.name();
    }

}
