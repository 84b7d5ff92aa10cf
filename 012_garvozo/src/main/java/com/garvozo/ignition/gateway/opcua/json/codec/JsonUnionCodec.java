/*
 * Converts OPC UA union values between their binary form and a JsonObject that holds at most the
 * active field. Decoding reads a UInt32 SwitchField, then only the field it selects, through
 * FieldSerialization. Encoding looks through the definition's fields in order for the first name
 * present in the JSON, then writes that field's 1-based index followed by its value. Both
 * directions share field hints that are built on first use from the definition and the type tree.
 */
package com.garvozo.ignition.gateway.opcua.json.codec;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.opcua.json.JsonStruct;

import java.util.Map;

import org.eclipse.milo.opcua.sdk.core.typetree.DataType;
import org.eclipse.milo.opcua.sdk.core.typetree.DataTypeTree;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaSerializationException;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.StructureDefinition;
import org.eclipse.milo.opcua.stack.core.types.structured.StructureField;
import org.eclipse.milo.opcua.stack.core.util.Lazy;

import static java.util.Objects.requireNonNull;
import static java.util.Objects.requireNonNullElse;

public class JsonUnionCodec extends GenericDataTypeCodec<JsonStruct> {

    private final DataType dataType;
    private final DataTypeTree dataTypeTree;
    private final StructureDefinition definition;

    /**
     * Filled by the first getFieldHints call and reused after that, so the hints are built once
     * per codec instance rather than once per value.
     */
    private final Lazy<Map<StructureField, Object>> fieldHints = new Lazy<>();

    protected JsonUnionCodec(DataType dataType, DataTypeTree dataTypeTree) {
        this.dataType = dataType;
        this.dataTypeTree = dataTypeTree;

        // The cast expects a structure definition; a null definition makes construction fail here
        // instead of at the first encode or decode.
        definition = (StructureDefinition) requireNonNull(dataType.getDataTypeDefinition());
    }

    @Override
    public Class<JsonStruct> getType() {
        return JsonStruct.class;
    }

    @Override
    public JsonStruct decodeType(EncodingContext context, UaDecoder decoder) throws UaSerializationException {
        // Only the two union structure types are handled, and any other structure type throws
        // instead of being decoded.
        return switch (definition.getStructureType()) {
            case Union, UnionWithSubtypedValues -> decodeUnion(decoder);
            default -> throw new IllegalArgumentException("StructureType: " + definition.getStructureType());
        };
    }

    private JsonStruct decodeUnion(UaDecoder decoder) throws UaSerializationException {
        // SwitchField is 0 for a null union, otherwise the 1-based index of the active field
        var switchField = decoder.decodeUInt32("SwitchField").intValue();
        // A definition with no field array counts as having zero fields, so any non-zero
        // SwitchField is then out of range.
        StructureField[] fields = requireNonNullElse(definition.getFields(), new StructureField[0]);

        // A null union decodes to an empty object, which encodeUnion maps back to SwitchField 0.
        if (switchField == 0) {
            JsonObject jsonObject = new JsonObject();
            return new JsonStruct(dataType, jsonObject);
        }
        else if (switchField <= fields.length) {
            // For example, with fields [a, b, c] and SwitchField 2, index 1 selects b, and the
            // result is an object with a single key "b".
            StructureField field = fields[switchField - 1];
            JsonElement value = FieldSerialization.decodeFieldValue(decoder, definition, field, getFieldHints());

            JsonObject jsonObject = new JsonObject();
            jsonObject.add(requireNonNull(field.getName()), value);

            return new JsonStruct(dataType, jsonObject);
        }
        else {
            // A SwitchField past the last field is reported as Bad_DecodingError rather than read
            // as some other field.
            throw new UaSerializationException(StatusCodes.Bad_DecodingError, "invalid Union SwitchField value: " + switchField);
        }
    }

    @Override
    public void encodeType(EncodingContext context, UaEncoder encoder, JsonStruct value) throws UaSerializationException {
        switch (definition.getStructureType()) {
            case Union, UnionWithSubtypedValues -> encodeUnion(encoder, value);
            default -> throw new IllegalArgumentException("StructureType: " + definition.getStructureType());
        }
    }

    private void encodeUnion(UaEncoder encoder, JsonStruct value) {
        StructureField[] fields = requireNonNullElse(definition.getFields(), new StructureField[0]);

        // Fields are tested in definition order and only the first name found in the JSON is
        // written, so any later matching keys are ignored.
        for (int i = 0; i < fields.length; i++) {
            StructureField field = fields[i];

            if (value.getJson().has(requireNonNull(field.getName()))) {
                // this is the union's active field...
                encoder.encodeUInt32("SwitchField", UInteger.valueOf(i + 1));

                JsonElement fieldValue = value.getJson().get(requireNonNull(field.getName()));
                FieldSerialization.encodeFieldValue(encoder, dataTypeTree, definition, field, fieldValue, getFieldHints());

                return;
            }
        }

        // no active fields (null value)
        encoder.encodeUInt32("SwitchField", UInteger.valueOf(0));
    }

    private Map<StructureField, Object> getFieldHints() {
        return fieldHints.get(() -> FieldSerialization.createFieldHints(definition, dataTypeTree));
    }

}
