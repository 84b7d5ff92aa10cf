/*
 * Moves the fields of server-defined structures between the OPC UA wire and a JSON tree.
 * createFieldHints runs once per StructureDefinition and maps each field to a built-in
 * OpcUaDataType, the ENUM marker or a nested structure's DataType. decodeFieldValue and
 * encodeFieldValue then take one field at a time together with that map and branch first on the
 * hint, then on the value rank: -1 is a scalar, 1 a one-dimensional array, and anything else a
 * matrix. Built-in scalars and arrays reach the decoder or encoder method named after the type
 * through reflection, and toValue with its helpers rebuilds Milo values from JSON. The fields
 * passed in must come from the definition the hints were built from, since the map is keyed by
 * StructureField.
 */
package com.garvozo.ignition.gateway.opcua.json.codec;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.gateway.opcua.json.JsonStruct;
import com.garvozo.ignition.gateway.opcua.json.JsonType;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.milo.opcua.sdk.core.typetree.DataType;
import org.eclipse.milo.opcua.sdk.core.typetree.DataTypeTree;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaSerializationException;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.Matrix;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.structured.StructureDefinition;
import org.eclipse.milo.opcua.stack.core.types.structured.StructureField;
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil;

/**
 * Decodes and encodes the fields of server-defined structures as JSON (the form JsonConversions
 * gives), so the JSON codecs need no generated classes. Each field's hint says how its value is
 * encoded: a built-in type, an enumeration (Int32 on the wire) or a nested structure.
 */
final class FieldSerialization {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private FieldSerialization() {}

    /** Hint of a field whose data type is an enumeration. */
    private static final Object ENUM = new Object();

    /**
     * The checks run in order: built-in first, then enumeration, then structure. A type matching
     * none of these is reduced to its built-in ancestor.
     */
    static Map<StructureField, Object> createFieldHints(StructureDefinition definition, DataTypeTree dataTypeTree) {
        Map<StructureField, Object> hints = new HashMap<>();
        StructureField[] fields = definition.getFields();
        // A definition without fields gives an empty map.
        if (fields == null) return hints;

        for (StructureField field : fields) {
            NodeId dataTypeId = field.getDataType();
            if (OpcUaDataType.isBuiltin(dataTypeId)) {
                // For example, a field whose data type is the Int32 node gets the hint
                // OpcUaDataType.Int32.
                hints.put(field, OpcUaDataType.fromNodeId(dataTypeId));
            } else if (dataTypeTree.isEnumType(dataTypeId)) {
                hints.put(field, ENUM);
            } else if (dataTypeTree.isStructType(dataTypeId)) {
                hints.put(field, dataTypeTree.getDataType(dataTypeId));
            } else {
                // A subtype of a built-in type (e.g. Duration) is encoded as that built-in type.
                hints.put(field, dataTypeTree.getBuiltinType(dataTypeId));
            }
        }
        return hints;
    }

    static JsonElement decodeFieldValue(
        UaDecoder decoder,
        StructureDefinition definition,
        StructureField field,
        Map<StructureField, Object> hints
    ) throws UaSerializationException {

        String name = field.getName();
        // A missing value rank counts as scalar. Ranks such as 0 or 2 fall through to the matrix
        // reads below.
        int valueRank = field.getValueRank() == null ? -1 : field.getValueRank();
        // The ENUM check compares identity, which works because the marker is a single private
        // object.
        Object hint = hints.get(field);

        if (hint == ENUM) {
            // decodeEnum gives a boxed Integer, and a null result becomes JSON null.
            if (valueRank == -1) return jsonOrNull(decoder.decodeEnum(name));
            // Enum arrays become plain JSON numbers, converted as Int32.
            if (valueRank == 1) return JsonConversions.from(decoder.decodeEnumArray(name), OpcUaDataType.Int32);
            return fromMatrix(decoder.decodeEnumMatrix(name), OpcUaDataType.Int32);
        } else if (hint instanceof DataType dataType) {
            // The nested structure is decoded with the codec of its data type id and then turned
            // into JSON by fromStruct.
            if (valueRank == -1) return fromStruct(decoder.decodeStruct(name, dataType.getNodeId()));
            if (valueRank == 1) {
                JsonArray array = new JsonArray();
                UaStructuredType[] structs = decoder.decodeStructArray(name, dataType.getNodeId());
                // A null struct array decodes to JSON null, which stays distinct from an empty
                // array [].
                if (structs == null) return JsonNull.INSTANCE;
                for (UaStructuredType s : structs) array.add(fromStruct(s));
                return array;
            }
            Matrix matrix = decoder.decodeStructMatrix(name, dataType.getNodeId());
            // The flat elements are reshaped by the matrix dimensions, so dimensions [2, 2] with
            // four structures give [[a, b], [c, d]] before each leaf is converted.
            return matrix.isNull() ? JsonNull.INSTANCE : structsFromNested(ArrayUtil.unflatten(matrix.getElements(), matrix.getDimensions()));
        } else {
            OpcUaDataType type = (OpcUaDataType) hint;
            if (valueRank == -1) {
                // The method name is built from the type name, so a Double hint calls
                // decodeDouble. Arrays call decodeDoubleArray.
                return JsonConversions.from(invoke(decoder, "decode" + type.name(), name), type);
            }
            if (valueRank == 1) {
                return JsonConversions.from(invoke(decoder, "decode" + type.name() + "Array", name), type);
            }
            // Every other rank reads a Matrix of the built-in type and nests it as JSON arrays.
            return fromMatrix(decoder.decodeMatrix(name, type), type);
        }
    }

    static void encodeFieldValue(
        UaEncoder encoder,
        DataTypeTree dataTypeTree,
        StructureDefinition definition,
        StructureField field,
        JsonElement value,
        Map<StructureField, Object> hints
    ) throws UaSerializationException {

        String name = field.getName();
        int valueRank = field.getValueRank() == null ? -1 : field.getValueRank();
        Object hint = hints.get(field);

        if (hint == ENUM) {
            // An enumeration is an Int32 on the wire.
            if (valueRank == -1) {
                // A JSON null enum is written as 0, and any other value must be readable as an
                // int.
                encoder.encodeInt32(name, value.isJsonNull() ? 0 : value.getAsInt());
            } else if (valueRank == 1) {
                // The cast holds because toArray builds an array of Int32's backing class. A JSON
                // null array is written as a null array.
                encoder.encodeInt32Array(name, value.isJsonNull() ? null : (Integer[]) toArray(value, OpcUaDataType.Int32));
            } else {
                encoder.encodeMatrix(name, toMatrix(value, OpcUaDataType.Int32));
            }
        } else if (hint instanceof DataType dataType) {
            if (valueRank == -1) {
                // The JsonStruct carries the data type, so the encoder uses that type's codec for
                // the JSON object.
                encoder.encodeStruct(name, new JsonStruct(dataType, value.getAsJsonObject()), dataType.getNodeId());
            } else if (valueRank == 1) {
                List<UaStructuredType> structs = new ArrayList<>();
                // Here a JSON null is written as an empty struct array, not a null one.
                if (!value.isJsonNull()) {
                    for (JsonElement e : value.getAsJsonArray()) structs.add(new JsonStruct(dataType, e.getAsJsonObject()));
                }
                encoder.encodeStructArray(name, structs.toArray(new UaStructuredType[0]), dataType.getNodeId());
            } else {
                encoder.encodeStructMatrix(name, toStructMatrix(value, dataType), dataType.getNodeId());
            }
        } else {
            OpcUaDataType type = (OpcUaDataType) hint;
            if (valueRank == -1) {
                // The method is found by name and exact parameter types, for example
                // encodeDouble(String, Double). toValue gives null for JSON null.
                invoke(encoder, "encode" + type.name(), name, type.getBackingClass(), toValue(value, type));
            } else if (valueRank == 1) {
                Object array = value.isJsonNull() ? null : toArray(value, type);
                // arrayType turns the backing class into its array class, for example Double into
                // Double[], so the lookup finds encodeDoubleArray.
                invoke(encoder, "encode" + type.name() + "Array", name, type.getBackingClass().arrayType(), array);
            } else {
                // Enum, struct and built-in matrices are all built from nested JSON arrays by the
                // helpers below.
                encoder.encodeMatrix(name, toMatrix(value, type));
            }
        }
    }

    private static JsonElement jsonOrNull(Integer i) {
        return i == null ? JsonNull.INSTANCE : new JsonPrimitive(i);
    }

    /**
     * Values decoded by the JSON codecs keep their JSON tree. Any other structure becomes a JSON
     * string of its toString.
     */
    private static JsonElement fromStruct(UaStructuredType struct) {
        if (struct == null) return JsonNull.INSTANCE;
        if (struct instanceof JsonType jsonType) return jsonType.getJson();
        return new JsonPrimitive(struct.toString());
    }

    /**
     * Walks nested Java arrays depth first and mirrors them as JSON arrays, converting the leaves
     * as structures.
     */
    private static JsonElement structsFromNested(Object nested) {
        if (nested != null && nested.getClass().isArray()) {
            JsonArray array = new JsonArray();
            for (int i = 0; i < Array.getLength(nested); i++) array.add(structsFromNested(Array.get(nested, i)));
            return array;
        }
        return fromStruct((UaStructuredType) nested);
    }

    private static JsonElement fromMatrix(Matrix matrix, OpcUaDataType type) {
        // Both a missing matrix and a null matrix give JSON null.
        if (matrix == null || matrix.isNull()) return JsonNull.INSTANCE;
        return JsonConversions.from(ArrayUtil.unflatten(matrix.getElements(), matrix.getDimensions()), type);
    }

    private static Matrix toMatrix(JsonElement value, OpcUaDataType type) {
        // [[1,2,3],[4,5,6]] becomes the flat values 1 to 6 with dimensions [2, 3]. A JSON null
        // gives a null Matrix.
        if (value.isJsonNull()) return Matrix.ofNull();
        JsonArray flat = new JsonArray();
        flatten(value, flat);
        return new Matrix(toArray(flat, type), dimensions(value), type);
    }

    private static Matrix toStructMatrix(JsonElement value, DataType dataType) {
        if (value.isJsonNull()) return Matrix.ofNull();
        JsonArray flat = new JsonArray();
        flatten(value, flat);
        UaStructuredType[] structs = new UaStructuredType[flat.size()];
        for (int i = 0; i < structs.length; i++) structs[i] = new JsonStruct(dataType, flat.get(i).getAsJsonObject());
        // The matrix type is ExtensionObject because structures travel as extension objects.
        return new Matrix(structs, dimensions(value), OpcUaDataType.ExtensionObject);
    }

    private static int[] dimensions(JsonElement value) {
        List<Integer> dimensions = new ArrayList<>();
        JsonElement e = value;
        // Each size comes from the first element at that depth, so [[]] gives [1, 0]. The loop
        // stops at the first non-array, or at the JSON null that stands in after an empty array.
        while (e.isJsonArray()) {
            dimensions.add(e.getAsJsonArray().size());
            e = e.getAsJsonArray().size() > 0 ? e.getAsJsonArray().get(0) : JsonNull.INSTANCE;
        }
        return dimensions.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Leaves are appended in document order, row by row, matching the dimensions worked out above.
     */
    private static void flatten(JsonElement value, JsonArray into) {
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) flatten(e, into);
        } else {
            into.add(value);
        }
    }

    /**
     * The input must be a JSON array. Its elements are converted one by one, and JSON nulls become
     * null entries.
     */
    private static Object toArray(JsonElement value, OpcUaDataType type) {
        JsonArray json = value.getAsJsonArray();
        Object array = Array.newInstance(type.getBackingClass(), json.size());
        for (int i = 0; i < json.size(); i++) Array.set(array, i, toValue(json.get(i), type));
        return array;
    }

    /**
     * The value of a built-in type from its JSON form, the inverse of JsonConversions.
     */
    static Object toValue(JsonElement json, OpcUaDataType type) {
        // JSON null and an absent element give null for every type, before the type is examined.
        if (json == null || json.isJsonNull()) return null;
        return switch (type) {
            case Boolean -> json.getAsBoolean();
            case SByte -> json.getAsByte();
            // Byte is the unsigned type, built from a short so 200 fits. SByte is the signed Java
            // byte.
            case Byte -> Unsigned.ubyte(json.getAsShort());
            case Int16 -> json.getAsShort();
            case UInt16 -> Unsigned.ushort(json.getAsInt());
            case Int32 -> json.getAsInt();
            case UInt32 -> Unsigned.uint(json.getAsLong());
            // These types are parsed from the element's text, so both a JSON number and quoted
            // text such as "123" give 123.
            case Int64 -> Long.parseLong(json.getAsString());
            case UInt64 -> Unsigned.ulong(new java.math.BigInteger(json.getAsString()));
            case Float -> Float.parseFloat(json.getAsString());
            case Double -> Double.parseDouble(json.getAsString());
            case String -> json.getAsString();
            // The text must be an ISO-8601 instant as accepted by Instant.parse.
            case DateTime -> new DateTime(Instant.parse(json.getAsString()));
            case Guid -> UUID.fromString(json.getAsString());
            // The bytes are decoded with the standard Base64 alphabet.
            case ByteString -> ByteString.of(Base64.getDecoder().decode(json.getAsString()));
            case XmlElement -> XmlElement.of(json.getAsString());
            case NodeId -> NodeId.parse(json.getAsString());
            case ExpandedNodeId -> ExpandedNodeId.parse(json.getAsString());
            // A StatusCode is accepted either as an object with a numeric "Code" member or as a
            // bare number.
            case StatusCode -> new StatusCode(json.isJsonObject()
                ? json.getAsJsonObject().get("Code").getAsLong() : json.getAsLong());
            case QualifiedName -> QualifiedName.parse(json.getAsString());
            // Missing or null "Locale" and "Text" members become null parts of the text.
            case LocalizedText -> new LocalizedText(
                stringOrNull(json.getAsJsonObject(), "Locale"), stringOrNull(json.getAsJsonObject(), "Text"));
            case ExtensionObject -> toExtensionObject(json.getAsJsonObject());
            case DataValue -> toDataValue(json.getAsJsonObject());
            case Variant -> toVariant(json);
            // DiagnosticInfo has no JSON form here, so a field of that type always fails to
            // encode.
            case DiagnosticInfo -> throw new UaSerializationException(
                StatusCodes.Bad_EncodingError, "DiagnosticInfo fields cannot be written from JSON");
        };
    }

    private static String stringOrNull(JsonObject json, String member) {
        JsonElement e = json.get(member);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static ExtensionObject toExtensionObject(JsonObject json) {
        // "TypeId" is parsed as a NodeId. Without an "Encoding" member the value counts as 0, so
        // the body's JSON text is kept.
        NodeId typeId = NodeId.parse(json.get("TypeId").getAsString());
        JsonElement body = json.get("Body");
        int encoding = json.has("Encoding") ? json.get("Encoding").getAsInt() : 0;
        return switch (encoding) {
            // Encoding 1 carries Base64 binary and encoding 2 carries XML text. Any other value,
            // or a missing body, falls to the JSON case, where a missing body gives an empty
            // string.
            case 1 -> ExtensionObject.of(ByteString.of(Base64.getDecoder().decode(body.getAsString())), typeId);
            case 2 -> ExtensionObject.of(XmlElement.of(body.getAsString()), typeId);
            default -> ExtensionObject.of(body == null ? "" : body.toString(), typeId);
        };
    }

    private static DataValue toDataValue(JsonObject json) {
        // Absent members give a null Variant, GOOD status and no timestamps.
        Variant value = json.has("Value") ? toVariant(json.get("Value")) : Variant.NULL_VALUE;
        StatusCode status = json.has("Status") ? (StatusCode) toValue(json.get("Status"), OpcUaDataType.StatusCode) : StatusCode.GOOD;
        DateTime sourceTime = json.has("SourceTimestamp") ? (DateTime) toValue(json.get("SourceTimestamp"), OpcUaDataType.DateTime) : null;
        DateTime serverTime = json.has("ServerTimestamp") ? (DateTime) toValue(json.get("ServerTimestamp"), OpcUaDataType.DateTime) : null;
        return new DataValue(value, status, sourceTime, serverTime);
    }

    private static Variant toVariant(JsonElement json) {
        if (json.isJsonNull()) return Variant.NULL_VALUE;
        JsonObject object = json.getAsJsonObject();
        // "Type" holds the numeric built-in type id of the value.
        OpcUaDataType type = OpcUaDataType.fromTypeId(object.get("Type").getAsInt());
        JsonElement body = object.get("Body");
        // A missing or null "Body" gives the null Variant whatever the type.
        if (body == null || body.isJsonNull()) return Variant.NULL_VALUE;
        if (object.has("Dimensions")) {
            int[] dimensions = new int[object.getAsJsonArray("Dimensions").size()];
            for (int i = 0; i < dimensions.length; i++) dimensions[i] = object.getAsJsonArray("Dimensions").get(i).getAsInt();
            // With "Dimensions" the body must be a flat array, so dimensions [2, 2] take a body of
            // four values.
            return Variant.ofMatrix(new Matrix(toArray(body, type), dimensions, type));
        }
        // Without dimensions, a JSON array body becomes a one-dimensional array and anything else
        // a scalar.
        return new Variant(body.isJsonArray() ? toArray(body, type) : toValue(body, type));
    }

    private static Object invoke(Object target, String method, Object... args) throws UaSerializationException {
        try {
            // Every lookup is made on UaDecoder with one String parameter, and the field name is
            // the only argument passed.
            Method m = UaDecoder.class.getMethod(method, String.class);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Errors thrown inside the called method arrive wrapped and are unwrapped before
            // rethrowing.
            throw rethrow(e);
        } catch (ReflectiveOperationException e) {
            throw new UaSerializationException(StatusCodes.Bad_DecodingError, e);
        }
    }

    private static void invoke(UaEncoder encoder, String method, String name, Class<?> type, Object value)
        throws UaSerializationException {
        try {
            // The parameter types must match the encoder method exactly, since getMethod does no
            // widening or boxing.
            UaEncoder.class.getMethod(method, String.class, type).invoke(encoder, name, value);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        } catch (ReflectiveOperationException e) {
            throw new UaSerializationException(StatusCodes.Bad_EncodingError, e);
        }
    }

    private static UaSerializationException rethrow(InvocationTargetException e) {
        // A UaSerializationException thrown by the codec passes through unchanged. Any other cause
        // is wrapped with Bad_EncodingError, on the decode path as well.
        return e.getCause() instanceof UaSerializationException use
            ? use
            : new UaSerializationException(StatusCodes.Bad_EncodingError, e.getCause());
    }

}
