/*
 * Codec for an OptionSet structure held as a JsonStruct. Decoding reads the Value ByteString and
 * then the ValidBits ByteString, storing each as base64 or null in a JSON object. Encoding writes
 * the same two members in the same order, converting each back to a ByteString.
 */
package com.garvozo.ignition.gateway.opcua.json.codec;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.opcua.json.JsonStruct;

import org.eclipse.milo.opcua.sdk.core.typetree.DataType;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.UaSerializationException;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;

/**
 * An OptionSet structure (its definition is an EnumDefinition naming the bits): a Value and a
 * ValidBits ByteString, held in JSON as base64 strings.
 */
public class JsonOptionSetCodec extends GenericDataTypeCodec<JsonStruct> {

    /**
     * The data type attached to every JsonStruct that decodeType returns.
     */
    private final DataType dataType;

    protected JsonOptionSetCodec(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public Class<JsonStruct> getType() {
        return JsonStruct.class;
    }

    @Override
    public JsonStruct decodeType(EncodingContext context, UaDecoder decoder) throws UaSerializationException {
        JsonObject json = new JsonObject();
        // Value is read before ValidBits, and encodeType writes them in the same order, so the two
        // directions match.
        json.add("Value", JsonConversions.fromByteString(decoder.decodeByteString("Value")));
        json.add("ValidBits", JsonConversions.fromByteString(decoder.decodeByteString("ValidBits")));
        return new JsonStruct(dataType, json);
    }

    @Override
    public void encodeType(EncodingContext context, UaEncoder encoder, JsonStruct value) throws UaSerializationException {
        JsonObject json = value.getJson();
        encoder.encodeByteString("Value", bytes(json, "Value"));
        encoder.encodeByteString("ValidBits", bytes(json, "ValidBits"));
    }

    private static ByteString bytes(JsonObject json, String member) {
        // A missing member, or one that converts to null, is written as ByteString.NULL_VALUE, so
        // both fields are always encoded.
        Object value = json.has(member) ? FieldSerialization.toValue(json.get(member), OpcUaDataType.ByteString) : null;
        return value != null ? (ByteString) value : ByteString.NULL_VALUE;
    }

}
