/*
 * Maps each tag data type to a numeric code and a Java class. It also derives component types,
 * type classes, numeric and floating-point flags, and localized names. Codes do not follow
 * declaration order (DataSet is 9, Int4Array is 11, Document is 29), so lookups by code scan all
 * constants instead of indexing. A static map from Java class to constant lets getTypeForClass
 * resolve a value's class.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.i18n.Localized;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public enum DataType implements Localized {

    Int1(0, Byte.class),
    Int2(1, Short.class),
    Int4(2, Integer.class),
    Int8(3, Long.class),
    Float4(4, Float.class),
    Float8(5, Double.class),
    Boolean(6, Boolean.class),
    String(7, String.class),
    DateTime(8, Date.class),
    Text(10, String.class),
    Int1Array(17, Byte[].class),
    Int2Array(18, Short[].class),
    Int4Array(11, Integer[].class),
    Int8Array(12, Long[].class),
    Float4Array(19, Float[].class),
    Float8Array(13, Double[].class),
    BooleanArray(14, Boolean[].class),
    StringArray(15, String[].class),
    DateTimeArray(16, Date[].class),
    ByteArray(20, byte[].class),
    DataSet(9, Dataset.class),
    Document(29, Document.class);

    int intVal;
    Class<?> type;

    DataType(int val, Class<?> type) {
        intVal = val;
        this.type = type;
    }

    public int getIntValue() {
        return intVal;
    }

    /**
     * Linear scan that throws for an unknown code. The Integer argument is unboxed for ==, so null
     * fails with NullPointerException.
     */
    public static DataType fromIntValue(Integer val) {
        for (DataType t : DataType.values()) {
            if (t.getIntValue() == val) {
                return t;
            }
        }

        throw new IllegalArgumentException(java.lang.String.format("Enum does not contain a value for '%d'", val));
    }

    public Class<?> getJavaType() {
        return type;
    }

    public DataType getComponentDataType() {
        DataType type;
        switch (this) {
            case Int1Array:
            // ByteArray and Int1Array both yield Int1.
            case ByteArray:
                type = Int1;
                break;
            case Int2Array:
                type = Int2;
                break;
            case Int4Array:
                type = Int4;
                break;
            case Int8Array:
                type = Int8;
                break;
            case Float4Array:
                type = Float4;
                break;
            case Float8Array:
                type = Float8;
                break;
            case StringArray:
                type = String;
                break;
            case DateTimeArray:
                type = DateTime;
                break;
            case BooleanArray:
                type = Boolean;
                break;
            default:
                // Scalar types, DataSet and Document return themselves.
                type = this;
                break;
        }
        return type;
    }

    public boolean isArray() {
        // DataSet counts as an array even though Dataset is not a Java array class. Document does
        // not.
        return (this == DataSet) || type.isArray();
    }

    public DataTypeClass getTypeClass() {
        // Arrays are tested first, so Float8Array and Int4Array both map to the DataSet class.
        // Boolean falls in with Integer. Text and Document end in String.
        if (isArray()) {
            return DataTypeClass.DataSet;
        } else if (isNumeric() || this == Boolean) {
            if (isFloatingPoint()) {
                return DataTypeClass.Float;
            } else {
                return DataTypeClass.Integer;
            }
        } else if (this == DateTime) {
            return DataTypeClass.DateTime;
        } else {
            return DataTypeClass.String;
        }
    }

    public boolean isNumeric() {
        // Accepts codes 0–5 (Int1 to Float8), 11–13 (Int4Array, Int8Array, Float8Array) and 17–19
        // (Int1Array, Int2Array, Float4Array). ByteArray at 20 is left out by the strict bound.
        return (intVal <= 5)
            || (intVal >= 11 && intVal <= 13)
            || (intVal >= 17 && intVal < 20);
    }

    public boolean isFloatingPoint() {
        // True only for the three constants listed.
        return this == Float4 || this == Float8 || this == Float8Array;
    }

    public static DataType getTypeForValue(int val) {
        for (DataType dataType : DataType.values()) {
            // Same scan as fromIntValue, but an unknown code returns null instead of throwing.
            if (dataType.intVal == val) return dataType;
        }
        return null;
    }

    private static Map<Class<?>, DataType> typeMap = new HashMap<Class<?>, DataType>();

    static {
        DataType[] allTypes = DataType.values();
        for (int i = 0; i < allTypes.length; i++) {
            // The first declared constant wins a shared class, so String.class maps to String (7),
            // not Text (10).
            if (!typeMap.containsKey(allTypes[i].getJavaType())) {
                typeMap.put(allTypes[i].getJavaType(), allTypes[i]);
            }
        }
    }

    /**
     * Enums resolve through Integer.class to Int4. Subclasses of Dataset, Timestamp and
     * LocalDateTime are matched by isAssignableFrom. Every other class needs an exact key:
     * java.util.Date gives DateTime, byte[].class gives ByteArray, and primitive int.class gives
     * null.
     */
    public static @Nullable DataType getTypeForClass(Class<?> clazz) {
        if (clazz.isEnum()) {
            clazz = Integer.class;
        } else if (Dataset.class.isAssignableFrom(clazz)) {
            return DataSet;
        } else if (Timestamp.class.isAssignableFrom(clazz)) {
            return DateTime;
        } else if (LocalDateTime.class.isAssignableFrom(clazz)) {
            return DateTime;
        }

        return typeMap.get(clazz);
    }

    @Override
    public String toString(Locale locale) {
        // The key is built from the constant name, for example "enums.DataType.Float8".
        return BundleUtil.get().getStringLenient(locale, "enums.DataType." + name());
    }

    public DataType legacyDataType() {
        // Codes up to 20 are kept, so Document (29) falls back to String.
        if (this.getIntValue() <= 20) {
            return this;
        } else {
            return DataType.String;
        }
    }
}
