/*
 * Catalogs tag value types, each with a persisted integer code and the Java class its values use.
 * Codes do not follow declaration order, so lookups by code scan every constant, while lookups by
 * class go through a map built once when the enum loads. Helpers derive an array's element type, a
 * coarse DataTypeClass and, for codes above 20, a String fallback for legacy use.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public enum DataType implements Localized
{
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

    /**
     * Persisted code; the codes have gaps, for example nothing here uses 21 to 28.
     */
    int intVal;
    Class<?> type;

    DataType(int val, Class<?> type)
    {
        this.intVal = val;
        this.type = type;
    }

    public int getIntValue()
    {
        return this.intVal;
    }

    /**
     * Unlike getTypeForValue, an unknown code throws instead of returning null.
     */
    public static DataType fromIntValue(Integer val)
    {
        for (DataType t : values())
        {
            if (t.getIntValue() == val)
            {
                return t;
            }
        }

        // The constant String hides java.lang.String here, so the class is qualified
        throw new IllegalArgumentException(java.lang.String.format("Enum does not contain a value for '%d'", val));
    }

    public Class<?> getJavaType()
    {
        return this.type;
    }

    /**
     * ByteArray and Int1Array both give Int1; scalars and DataSet return themselves.
     */
    public DataType getComponentDataType()
    {
        switch (this) {
        case Int1Array:
        case ByteArray:
            return Int1;
        case Int2Array:
            return Int2;
        case Int4Array:
            return Int4;
        case Int8Array:
            return Int8;
        case Float4Array:
            return Float4;
        case Float8Array:
            return Float8;
        case StringArray:
            return String;
        case DateTimeArray:
            return DateTime;
        case BooleanArray:
            return Boolean;
        default:
            return this;
        }
    }

    /**
     * DataSet counts as an array, and ByteArray does too because byte[] is an array class.
     */
    public boolean isArray() {
        return (this == DataSet || this.type.isArray());
    }

    /**
     * The array test runs first, so numeric arrays such as Int4Array end up as DataSet; Boolean is
     * grouped with Integer.
     */
    public DataTypeClass getTypeClass() {
        if (isArray()) {

            return DataTypeClass.DataSet;
        }
        if (isNumeric() || this == Boolean) {
            return isFloatingPoint() ? DataTypeClass.Float : DataTypeClass.Integer;
        }
        if (this == DateTime) {
            return DataTypeClass.DateTime;
        }
        return DataTypeClass.String;
    }

    /**
     * Code ranges: 0 to 5 are the scalar numbers, and 11 to 13 and 17 to 19 are the numeric
     * arrays; Boolean (6) is excluded.
     */
    public boolean isNumeric() {
        return (this.intVal <= 5 || (this.intVal >= 11 && this.intVal <= 13) || (this.intVal >= 17 && this.intVal < 20));
    }

    public boolean isFloatingPoint() {
        return (this == Float4 || this == Float8 || this == Float8Array);
    }

    public static DataType getTypeForValue(int val) {
        for (com.garvozo.ignition.common.sqltags.model.types.DataType dataType : values()) {
            if (dataType.intVal == val) {
                return dataType;
            }
        }


        return null;
    }

    /**
     * Enum classes are looked up as Integer and so give Int4; any Dataset implementation maps to
     * DataSet; classes not in the map give null.
     */
    @Nullable
    public static DataType getTypeForClass(Class<?> clazz) {
        if (clazz.isEnum()) {
            clazz = Integer.class;
        } else if (Dataset.class.isAssignableFrom(clazz)) {
            return DataSet;
        }
        return typeMap.get(clazz);
    }

    /**
     * Filled in declaration order, keeping the first constant for each class, so String.class maps
     * to String rather than Text.
     */
    private static Map<Class<?>, DataType> typeMap = new HashMap<Class<?>, DataType>();
    static {
        DataType[] allTypes = values();
        for (int i = 0; i < allTypes.length; ++i) {
            if (!typeMap.containsKey(allTypes[i].getJavaType())) {
                typeMap.put(allTypes[i].getJavaType(), allTypes[i]);
            }
        }
    }

    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "enums.DataType." + name());
    }

    /**
     * Only Document (29) is above 20 here, so it alone becomes String.
     */
    public DataType legacyDataType() {

        if (getIntValue() <= 20) {
            return this;
        }

        return String;
    }
}
