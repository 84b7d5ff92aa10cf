/*
 * Turns OPC UA built-in values, plus plain Java and document values, into JSON elements. The
 * generic from method picks a conversion from the runtime class of the value and walks Java arrays
 * element by element through itself. Structured built-ins go to their own public converters, which
 * also call one another: a DataValue converts its Variant and status, a Variant sends its body
 * back through from, and an ExtensionObject converts its type id and body. The class holds no
 * state, so its methods can be called in any order.
 */
package com.garvozo.ignition.gateway.opcua.json.codec;

import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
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
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UNumber;
import org.jspecify.annotations.Nullable;

/**
 * Converts OPC UA built-in values to JSON in the form of the OPC UA JSON encoding (Part 6, 5.4):
 * identifiers and qualified names as their string forms, 64-bit integers as strings, ByteStrings
 * as base64, DateTimes as ISO 8601, LocalizedText, StatusCode, DataValue, Variant and
 * ExtensionObject as objects. A null value becomes JSON null.
 */
public final class JsonConversions {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private JsonConversions() {}

    /**
     * Converts a value of the given built-in type; a value that is already a Java or Document form
     * (as OpcUaToIgnition produces) converts by its own type. Arrays become JSON arrays.
     */
    public static JsonElement from(@Nullable Object value, OpcUaDataType dataType) {
        // Null becomes JSON null whatever the data type, including for elements inside an array.
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        // Arrays of any component type, primitive ones included, are read by reflection. Each
        // element is converted with the same data type, so nested arrays give nested JSON arrays.
        // For example, int[]{1, 2} becomes [1,2].
        if (value.getClass().isArray()) {
            JsonArray array = new JsonArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.add(from(Array.get(value, i), dataType));
            }
            return array;
        }
        // Cases are tried in order, so the general Number case only sees what the earlier cases
        // leave: Long, ULong, Float, Double and other UNumbers are handled first.
        return switch (value) {
            case Boolean b -> new JsonPrimitive(b);
            // A Long goes out as a JSON number only when the data type is StatusCode. Any other
            // Long goes out as a decimal string, so 9007199254740993L becomes "9007199254740993"
            // and keeps every digit for readers that hold numbers as doubles.
            case Long l -> dataType == OpcUaDataType.StatusCode ? new JsonPrimitive(l) : new JsonPrimitive(l.toString());
            // ULong is matched ahead of the UNumber case, so values above Long.MAX_VALUE become
            // their unsigned decimal string instead of being narrowed by longValue.
            case ULong l -> new JsonPrimitive(l.toString());
            case Float f -> fromDouble(f.doubleValue());
            case Double d -> fromDouble(d);
            // Smaller unsigned numbers are widened to long, so a UInteger of 4294967295 stays
            // 4294967295.
            case UNumber n -> new JsonPrimitive(n.longValue());
            // Remaining Number types, such as Integer, Short and Byte, keep their own numeric
            // value.
            case Number n -> new JsonPrimitive(n);
            case String s -> new JsonPrimitive(s);
            case DateTime d -> fromDateTime(d);
            // A java.util.Date goes out as its Instant in ISO 8601 UTC form, the same shape
            // fromDateTime produces.
            case Date d -> new JsonPrimitive(d.toInstant().toString());
            case UUID u -> new JsonPrimitive(u.toString());
            case ByteString b -> fromByteString(b);
            case XmlElement x -> fromXmlElement(x);
            case NodeId n -> fromNodeId(n);
            case ExpandedNodeId n -> fromExpandedNodeId(n);
            case StatusCode s -> fromStatusCode(s);
            case QualifiedName q -> fromQualifiedName(q);
            case LocalizedText t -> fromLocalizedText(t);
            case ExtensionObject x -> fromExtensionObject(x);
            case DataValue v -> fromDataValue(v);
            case Variant v -> fromVariant(v);
            // Document values and JSON elements already have a JSON form. A JsonElement is
            // returned as the same instance.
            case DocumentElement e -> e.toJsonElement();
            case JsonElement e -> e;
            // Any other type falls back to its toString text as a JSON string.
            default -> new JsonPrimitive(value.toString());
        };
    }

    private static JsonElement fromDouble(double d) {
        // NaN and the infinities have no JSON number form; the encoding spells them as strings.
        if (Double.isNaN(d)) return new JsonPrimitive("NaN");
        // The sign picks the spelling, so negative infinity becomes "-Infinity".
        if (Double.isInfinite(d)) return new JsonPrimitive(d > 0 ? "Infinity" : "-Infinity");
        // Finite values are JSON numbers. A Float is widened before it gets here, so 0.1f comes
        // out as 0.10000000149011612.
        return new JsonPrimitive(d);
    }

    public static JsonElement fromDateTime(@Nullable DateTime dateTime) {
        // Goes through the Java Instant, so the text is ISO 8601 in UTC.
        return dateTime == null ? JsonNull.INSTANCE : new JsonPrimitive(dateTime.getJavaInstant().toString());
    }

    public static JsonElement fromByteString(@Nullable ByteString byteString) {
        // Both a missing ByteString and the null ByteString (isNull) become JSON null.
        if (byteString == null || byteString.isNull()) {
            return JsonNull.INSTANCE;
        }
        // Uses the standard Base64 alphabet with padding. For example, the bytes 1, 2, 3 become
        // "AQID".
        return new JsonPrimitive(Base64.getEncoder().encodeToString(byteString.bytes()));
    }

    public static JsonElement fromXmlElement(@Nullable XmlElement xmlElement) {
        if (xmlElement == null || xmlElement.isNull()) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(xmlElement.getFragment());
    }

    public static JsonElement fromNodeId(@Nullable NodeId nodeId) {
        // Uses the parseable string form, such as ns=2;s=Tank, so the text can be parsed back into
        // a NodeId.
        return nodeId == null ? JsonNull.INSTANCE : new JsonPrimitive(nodeId.toParseableString());
    }

    public static JsonElement fromExpandedNodeId(@Nullable ExpandedNodeId nodeId) {
        return nodeId == null ? JsonNull.INSTANCE : new JsonPrimitive(nodeId.toParseableString());
    }

    public static JsonElement fromQualifiedName(@Nullable QualifiedName name) {
        // Uses the parseable string form, which carries both the namespace index and the name.
        return name == null ? JsonNull.INSTANCE : new JsonPrimitive(name.toParseableString());
    }

    public static JsonElement fromStatusCode(@Nullable StatusCode statusCode) {
        if (statusCode == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("Code", statusCode.getValue());
        // StatusCodes.lookup yields a name-and-description pair for known codes, and only the name
        // is kept. An unknown code gives an object with only Code.
        StatusCodes.lookup(statusCode.getValue()).ifPresent(nameAndDesc -> json.addProperty("Symbol", nameAndDesc[0]));
        return json;
    }

    public static JsonElement fromLocalizedText(@Nullable LocalizedText text) {
        if (text == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        // A null or empty locale is left out, and a null text is left out. A LocalizedText with
        // neither becomes {}.
        if (text.locale() != null && !text.locale().isEmpty()) {
            json.addProperty("Locale", text.locale());
        }
        if (text.text() != null) {
            json.addProperty("Text", text.text());
        }
        return json;
    }

    /**
     * TypeId is the encoding id; Encoding 0 (none), 1 (binary, Body in base64), 2 (XML, Body as
     * the XML text) or, for a JSON body, the body itself parsed as JSON.
     */
    public static JsonElement fromExtensionObject(@Nullable ExtensionObject xo) {
        if (xo == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        // TypeId becomes JSON null when the object has no encoding or type id.
        json.add("TypeId", fromNodeId(xo.getEncodingOrTypeId()));
        Object body = xo.getBody();
        // The Java class of the body decides the Encoding member: a ByteString gives 1, an
        // XmlElement gives 2, and a String body gets no Encoding member. A body of any other class
        // leaves only TypeId.
        if (body instanceof ByteString bs) {
            json.addProperty("Encoding", 1);
            json.add("Body", fromByteString(bs));
        } else if (body instanceof XmlElement xml) {
            json.addProperty("Encoding", 2);
            json.add("Body", fromXmlElement(xml));
        } else if (body instanceof String s) {
            json.add("Body", parseOrString(s));
        }
        return json;
    }

    /**
     * A String body that fails to parse as JSON (any RuntimeException from the parser) is kept as
     * a plain JSON string.
     */
    private static JsonElement parseOrString(String s) {
        try {
            return com.garvozo.ignition.common.gson.JsonParser.parseString(s);
        } catch (RuntimeException e) {
            return new JsonPrimitive(s);
        }
    }

    /**
     * Members at their default (Good status, null timestamps, zero picoseconds) are left out.
     */
    public static JsonElement fromDataValue(@Nullable DataValue dataValue) {
        if (dataValue == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        // A missing Variant and a Variant holding null are both left out.
        if (dataValue.getValue() != null && dataValue.getValue().isNotNull()) {
            json.add("Value", fromVariant(dataValue.getValue()));
        }
        StatusCode status = dataValue.getStatusCode();
        // Status code 0 (Good) and a missing status are both left out. Any nonzero code becomes a
        // Code/Symbol object.
        if (status != null && status.getValue() != 0L) {
            json.add("Status", fromStatusCode(status));
        }
        if (dataValue.getSourceTime() != null) {
            json.add("SourceTimestamp", fromDateTime(dataValue.getSourceTime()));
        }
        // Missing and zero picosecond counts are both left out.
        if (dataValue.getSourcePicoseconds() != null && dataValue.getSourcePicoseconds().intValue() != 0) {
            json.addProperty("SourcePicoseconds", dataValue.getSourcePicoseconds().intValue());
        }
        if (dataValue.getServerTime() != null) {
            json.add("ServerTimestamp", fromDateTime(dataValue.getServerTime()));
        }
        if (dataValue.getServerPicoseconds() != null && dataValue.getServerPicoseconds().intValue() != 0) {
            json.addProperty("ServerPicoseconds", dataValue.getServerPicoseconds().intValue());
        }
        return json;
    }

    /**
     * Type is the built-in type id of the value; Body the value (an array for arrays, flattened
     * for matrices); Dimensions the matrix dimensions.
     */
    public static JsonElement fromVariant(@Nullable Variant variant) {
        if (variant == null || variant.isNull()) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        Object value = variant.getValue();
        if (value instanceof Matrix matrix) {
            // A matrix without an element data type is tagged with the Variant type id. That same
            // type is passed to from for every element.
            OpcUaDataType type = matrix.getDataType().orElse(OpcUaDataType.Variant);
            json.addProperty("Type", type.getTypeId());
            json.add("Body", from(matrix.getElements(), type));
            JsonArray dimensions = new JsonArray();
            // Lists each dimension length in order, so a 2-by-3 matrix gives [2,3].
            for (int d : matrix.getDimensions()) {
                dimensions.add(d);
            }
            json.add("Dimensions", dimensions);
        } else {
            // When the Variant reports no data type, it is tagged as ExtensionObject. The type is
            // passed to from, so a StatusCode held as a Long stays a JSON number.
            OpcUaDataType type = variant.getDataType().orElse(OpcUaDataType.ExtensionObject);
            json.addProperty("Type", type.getTypeId());
            json.add("Body", from(value, type));
        }
        return json;
    }

}
