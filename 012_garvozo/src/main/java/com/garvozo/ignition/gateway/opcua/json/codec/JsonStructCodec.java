/*
 * Codec that decodes a structure, field by field in definition order, into a JsonStruct and
 * encodes it back. Each field's value goes through FieldSerialization, using field hints that are
 * built on first use and then shared by both directions. For structures with optional fields, the
 * mask is read or written before any field. Its bits and the set of fields actually written are
 * kept in step: an optional field is encoded only when its JSON member exists.
 */
package com.garvozo.ignition.gateway.opcua.json.codec;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.opcua.json.JsonStruct;

import java.util.Map;

import org.eclipse.milo.opcua.sdk.core.typetree.DataType;
import org.eclipse.milo.opcua.sdk.core.typetree.DataTypeTree;
import org.eclipse.milo.opcua.stack.core.UaSerializationException;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.StructureDefinition;
import org.eclipse.milo.opcua.stack.core.types.structured.StructureField;
import org.eclipse.milo.opcua.stack.core.types.enumerated.StructureType;
import org.eclipse.milo.opcua.stack.core.util.Lazy;

import static java.util.Objects.requireNonNull;
import static java.util.Objects.requireNonNullElse;

/**
 * Decodes a structure into a JsonStruct holding one member per field, and encodes it back. A
 * structure with optional fields starts with an EncodingMask whose bit n (counting optional fields
 * only) says whether the n-th optional field is present; a field absent from the JSON is left out.
 */
public class JsonStructCodec extends GenericDataTypeCodec<JsonStruct> {

    private final DataType dataType;
    private final DataTypeTree dataTypeTree;
    private final StructureDefinition definition;

    /**
     * Built once, on the first decode or encode, then reused for every later call.
     */
    private final Lazy<Map<StructureField, Object>> fieldHints = new Lazy<>();

    protected JsonStructCodec(DataType dataType, DataTypeTree dataTypeTree) {
        this.dataType = dataType;
        this.dataTypeTree = dataTypeTree;

        // Construction fails if the data type has no definition or if that definition is not a
        // StructureDefinition.
        definition = (StructureDefinition) requireNonNull(dataType.getDataTypeDefinition());
    }

    @Override
    public Class<JsonStruct> getType() {
        return JsonStruct.class;
    }

    @Override
    public JsonStruct decodeType(EncodingContext context, UaDecoder decoder) throws UaSerializationException {
        // A definition with null fields is treated as having none, so decoding yields {}.
        StructureField[] fields = requireNonNullElse(definition.getFields(), new StructureField[0]);
        boolean optionalFields = definition.getStructureType() == StructureType.StructureWithOptionalFields;
        // The mask is read only for structures with optional fields, and before any field,
        // matching the order used by encodeType.
        long mask = optionalFields ? decoder.decodeUInt32("EncodingMask").longValue() : 0L;

        JsonObject json = new JsonObject();
        int optionalIndex = 0;
        for (StructureField field : fields) {
            if (optionalFields && Boolean.TRUE.equals(field.getIsOptional())) {
                // optionalIndex counts optional fields only. For fields A (required), B (optional)
                // and C (optional), mask 0b10 means B is absent (bit 0) and C is present (bit 1).
                boolean present = (mask & (1L << optionalIndex++)) != 0;
                if (!present) continue;
            }
            // Each field's name becomes the JSON member name. A field with no name fails here.
            json.add(
                requireNonNull(field.getName()),
                FieldSerialization.decodeFieldValue(decoder, definition, field, getFieldHints())
            );
        }
        return new JsonStruct(dataType, json);
    }

    @Override
    public void encodeType(EncodingContext context, UaEncoder encoder, JsonStruct value) throws UaSerializationException {
        StructureField[] fields = requireNonNullElse(definition.getFields(), new StructureField[0]);
        boolean optionalFields = definition.getStructureType() == StructureType.StructureWithOptionalFields;
        JsonObject json = value.getJson();

        // The mask must be complete before any field is written because it comes first in the
        // encoding. It therefore takes its own pass over the fields.
        if (optionalFields) {
            long mask = 0L;
            int optionalIndex = 0;
            for (StructureField field : fields) {
                if (Boolean.TRUE.equals(field.getIsOptional())) {
                    // The same counting as in decode: with B and C optional and only C in the
                    // JSON, the mask is 0b10.
                    if (json.has(requireNonNull(field.getName()))) mask |= 1L << optionalIndex;
                    optionalIndex++;
                }
            }
            encoder.encodeUInt32("EncodingMask", UInteger.valueOf(mask));
        }

        for (StructureField field : fields) {
            String name = requireNonNull(field.getName());
            boolean optional = optionalFields && Boolean.TRUE.equals(field.getIsOptional());
            // Optional fields missing from the JSON are skipped, which agrees with their cleared
            // mask bit.
            if (optional && !json.has(name)) continue;

            // A required field missing from the JSON is still written, with JSON null handed to
            // FieldSerialization.
            JsonElement fieldValue = json.has(name) ? json.get(name) : com.garvozo.ignition.common.gson.JsonNull.INSTANCE;
            FieldSerialization.encodeFieldValue(encoder, dataTypeTree, definition, field, fieldValue, getFieldHints());
        }
    }

    private Map<StructureField, Object> getFieldHints() {
        // Lazy runs the factory on the first call and returns the stored map after that.
        return fieldHints.get(() -> FieldSerialization.createFieldHints(definition, dataTypeTree));
    }

}
