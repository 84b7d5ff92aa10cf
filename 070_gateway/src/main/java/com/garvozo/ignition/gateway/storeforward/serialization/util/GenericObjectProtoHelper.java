/*
 * Converts single Java values to and from a protobuf message that holds a data type code plus one
 * payload field, which is an integer, a double or a string. toGenericObjectPB looks up a DataType
 * for the object's class and writes the payload field that matches that type's class.
 * fromGenericObjectPB reads the same field back, chosen by the stored code, and coerces it to the
 * type's Java class. In both directions a type code of -1 stands for a null value, so the two
 * methods must keep the same sentinel.
 */
package com.garvozo.ignition.gateway.storeforward.serialization.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.history.encoding.GenericObjectProto;

import java.util.Date;
import java.util.Objects;

public class GenericObjectProtoHelper {

    private GenericObjectProtoHelper() {
        //class should not be instantiated
    }

    /**
     * Generic Object wrapper class. Sends the object's value along with the
     * associated data type in an int format (Int8, DateTime, String, etc).
     *
     */
    public static GenericObjectProto.GenericObjectPB toGenericObjectPB(final Object object) {
        if (object == null) {
            // null objects represented by unknown data type
            return GenericObjectProto.GenericObjectPB.newBuilder()
                    .setDataTypeIntVal(-1)
                    .build();
        }

        // Classes with no DataType mapping are recorded as String and stored through toString.
        DataType type = Objects.requireNonNullElse(DataType.getTypeForClass(object.getClass()), DataType.String);
        DataTypeClass typeClass = type.getTypeClass();

        // There aren't any representable datasets within GenericObjectPB. Instead, use ToString
        if (DataTypeClass.DataSet.equals(typeClass)) {
            // Only the payload choice changes here; the type code written below is still the
            // dataset type's own code.
            typeClass = DataTypeClass.String;
        }
        // The code comes from the resolved DataType, not from the possibly substituted typeClass.
        GenericObjectProto.GenericObjectPB.Builder builder = GenericObjectProto.GenericObjectPB.newBuilder()
                .setDataTypeIntVal(type.getIntValue());

        switch (typeClass) {
            case Integer:
                builder.setIntValue(TypeUtilities.toLong(object));
                break;
            case Float:
                builder.setDoubleValue(TypeUtilities.toDouble(object));
                break;
            case DateTime:
                // Dates travel as epoch milliseconds in the integer field; fromGenericObjectPB
                // turns them back with new Date(long).
                builder.setIntValue(TypeUtilities.toDate(object).getTime());
                break;
            default: // Defaults to string
                builder.setStringValue(TypeUtilities.toString(object));
                break;
        }

        return builder.build();
    }

    public static Object fromGenericObjectPB(GenericObjectProto.GenericObjectPB objectPB) {
        final int dataTypeIntVal = objectPB.getDataTypeIntVal();
        // Mirrors the -1 written for null input in toGenericObjectPB.
        if (dataTypeIntVal == -1) {
            return null; // Unknown data types should represent null objects
        }
        final DataType type = DataType.fromIntValue(dataTypeIntVal);
        final DataTypeClass typeClass = type.getTypeClass();

        Object value;
        switch (typeClass) {
            case Integer:
                value = objectPB.getIntValue();
                break;
            case Float:
                value = objectPB.getDoubleValue();
                break;
            case DateTime:
                value = new Date(objectPB.getIntValue());
                break;
            default:
                value = objectPB.getStringValue();
                break;
        }

        // The raw long, double, Date or string is coerced to the exact Java type of the stored
        // DataType, so the caller gets that type rather than the wire representation.
        return TypeUtilities.coerce(value, type.getJavaType());
    }
}
