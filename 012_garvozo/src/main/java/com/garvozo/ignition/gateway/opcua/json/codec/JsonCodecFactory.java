/*
 * Chooses the JSON codec for an OPC UA data type from the kind of its data type definition. Enum
 * definitions get the option-set codec. Plain structures, structures with optional fields and
 * structures with subtyped values get the struct codec. Both union kinds get the union codec, and
 * any other definition is rejected.
 */
package com.garvozo.ignition.gateway.opcua.json.codec;

import org.eclipse.milo.opcua.sdk.core.typetree.DataType;
import org.eclipse.milo.opcua.sdk.core.typetree.DataTypeTree;
import org.eclipse.milo.opcua.stack.core.encoding.DataTypeCodec;
import org.eclipse.milo.opcua.stack.core.types.structured.DataTypeDefinition;
import org.eclipse.milo.opcua.stack.core.types.structured.EnumDefinition;
import org.eclipse.milo.opcua.stack.core.types.structured.StructureDefinition;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class JsonCodecFactory {

    public static DataTypeCodec create(DataType dataType, DataTypeTree dataTypeTree) {
        DataTypeDefinition definition = dataType.getDataTypeDefinition();

        // The option-set codec is built from the data type alone, while the struct and union
        // codecs also need the type tree.
        if (definition instanceof EnumDefinition) {
            return new JsonOptionSetCodec(dataType);
        } else if (definition instanceof StructureDefinition structureDefinition) {
            return switch (structureDefinition.getStructureType()) {
                case Structure,
                     StructureWithSubtypedValues,  // structs with subtypes are treated like regular structs without subtypes
                     StructureWithOptionalFields -> new JsonStructCodec(dataType, dataTypeTree);
                case Union, UnionWithSubtypedValues -> new JsonUnionCodec(dataType, dataTypeTree);
            };
        } else {
            // A null definition also ends up here, because instanceof is false for null, so the
            // message then ends in "null".
            throw new RuntimeException("unknown DataTypeDefinition: " + definition);
        }
    }

}
