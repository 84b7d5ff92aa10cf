/*
 * Groups data types into five broad classes, with a Java class and a representative DataType for
 * each. getCompatibleType picks a class that can hold two inputs: numbers widen to Float, and
 * other mismatches fall back to String.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import java.sql.Timestamp;

public enum DataTypeClass {
    Integer(0),
    Float(1),
    String(2),
    DateTime(3),
    DataSet(4);

    int intVal;

    DataTypeClass(int val) {
        this.intVal = val;
    }

    public int getIntValue() {
        return this.intVal;
    }

    /**
     * True only for Integer and Float, whose codes are 0 and 1.
     */
    public boolean isNumeric() {
        return (this.intVal <= Float.intVal);
    }

    public static DataTypeClass getTypeForValue(int val) {
        DataTypeClass[] allTypes = values();
        if (val >= 0 && val < allTypes.length)
            return allTypes[val];
        return null;
    }

    /**
     * DataSet has no case and yields Object.class.
     */
    public Class<?> getJavaType() {
        switch (this)
        {
            case Integer:
                return Long.class;
            case Float:
                return Double.class;
            case String:
                return String.class;
            case DateTime:
                return Timestamp.class;
        }
        return Object.class;
    }

    /**
     * DataSet has no case and falls through to DataType.DataSet.
     */
    public DataType getDataType() {
        switch (this)
        {
            case Integer:
                return DataType.Int8;
            case Float:
                return DataType.Float8;
            case String:
                return DataType.String;
            case DateTime:
                return DataType.DateTime;
        }
        return DataType.DataSet;
    }

    /**
     * Integer with Float gives Float, Integer with DateTime gives String, and a null input gives
     * this.
     */
    public DataTypeClass getCompatibleType(DataTypeClass in) {
        if (in == null || this == in)
            return this;
        if (isNumeric() && in.isNumeric())
            return Float;
        return String;
    }
}
