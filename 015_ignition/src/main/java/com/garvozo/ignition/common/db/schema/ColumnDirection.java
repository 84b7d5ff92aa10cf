package com.garvozo.ignition.common.db.schema;

import java.sql.DatabaseMetaData;

/**
 * The direction of a stored procedure parameter, as JDBC metadata reports it.
 */
public enum ColumnDirection {
    UNKNOWN,
    IN,
    INOUT,
    OUT,
    RETURN,
    RESULT;

    /**
     * @param metaType a procedure column type from {@link DatabaseMetaData#getProcedureColumns}
     *                 (procedureColumnIn, procedureColumnOut, ...)
     */
    public static ColumnDirection getFromMetaType(int metaType) {
        // Any code other than these five procedureColumn constants, including
        // procedureColumnUnknown, maps to UNKNOWN.
        return switch (metaType) {
            case DatabaseMetaData.procedureColumnIn -> IN;
            case DatabaseMetaData.procedureColumnInOut -> INOUT;
            case DatabaseMetaData.procedureColumnOut -> OUT;
            case DatabaseMetaData.procedureColumnReturn -> RETURN;
            case DatabaseMetaData.procedureColumnResult -> RESULT;
            default -> UNKNOWN;
        };
    }
}
