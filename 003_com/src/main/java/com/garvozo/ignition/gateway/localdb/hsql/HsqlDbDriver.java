/*
 * Maps scalar field types to HSQLDB column type SQL; the override sends the driver's column typing
 * through the public static mapping so that other code can reuse the same types.
 */
package com.garvozo.ignition.gateway.localdb.hsql;

import fenmevik.dataset.SFieldBlob;
import fenmevik.dataset.SFieldBooleanBit;
import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SFieldScalar;
import fenmevik.drivers.SDriverHSQL;

public class HsqlDbDriver extends SDriverHSQL {

    @Override
    protected String columnTypeSQL(SFieldScalar sfield, String defalt) {
        return getColumnTypeSql(sfield);
    }


    public static String getColumnTypeSql(SFieldScalar sfield) {
        if (sfield instanceof SFieldLong) {
            return "BIGINT";
        } else if (sfield instanceof SFieldBlob) {
            return "BLOB(20M)";
        } else if(sfield instanceof SFieldBooleanBit) {
            return "BOOLEAN";
        } else {
            // Any field type not matched above falls back to the field's own default SQL type.
            return sfield.defaultSqlDataType();
        }
    }
}
