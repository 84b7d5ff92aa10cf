/*
 * Converts document trees to and from protobuf's Value, wrapped in a DocumentElementPB. toValue
 * walks the tree recursively: nulls, booleans, numbers and strings become scalar Values, arrays
 * become ListValues and documents become Structs. fromValue reverses this by switching on the
 * Value's kind. Every number travels as a double, so fromNumberValue turns whole numbers back into
 * longs. A Value of null or unset kind reads back as DocumentNull.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.ListValue;
import com.google.protobuf.Message;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.google.protobuf.util.Values;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.document.DocumentNull;
import com.garvozo.ignition.common.document.DocumentPrimitive;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.DocumentElementProto;
import com.garvozo.metro.api.ProtobufSerializable;

/**
 * Converts a DocumentElement to and from Google's Value proto message for transport over GAN.
 */
public class DocumentSerializer
        implements ProtobufSerializable<DocumentElement, DocumentElementProto.DocumentElementPB> {

    @Override
    public DocumentElementProto.DocumentElementPB getProtoMsgInstance() {
        return DocumentElementProto.DocumentElementPB.getDefaultInstance();
    }

    @Override
    public DocumentElementProto.DocumentElementPB toProtobufMessage(DocumentElement doc)
            throws ProtobufSerializationException {
        return DocumentElementProto.DocumentElementPB
                .newBuilder()
                .setAsValue(toValue(doc))
                .build();
    }

    private Value toValue(DocumentElement docElement) throws ProtobufSerializationException {
        if (docElement instanceof DocumentNull) {
            return Values.ofNull();
        } else if (docElement instanceof DocumentPrimitive docPrimitive) {
            if (docPrimitive.isBoolean()) {
                return Values.of(docPrimitive.getAsBoolean());

            } else if (docPrimitive.isNumber()) {
                // protobuf Values hold numbers as doubles
                return Values.of(docPrimitive.getAsNumber().doubleValue());

            } else if (docPrimitive.isString()) {
                return Values.of(docPrimitive.getAsString());

            } else {
                // A primitive that is not a boolean, a number or a string stops serialization with
                // the checked exception.
                throw new ProtobufSerializationException(
                        "Unexpected DocumentPrimitive type: " + docPrimitive.getClass().getName());
            }

        } else if (docElement instanceof DocumentArray docArray) {
            ListValue.Builder listBuilder = ListValue.newBuilder();
            // Elements are converted recursively and appended in iteration order, so the list
            // keeps the array's order.
            for (DocumentElement elem : docArray) {
                listBuilder.addValues(toValue(elem));
            }

            return Values.of(listBuilder.build());

        } else if (docElement instanceof Document doc) {
            // Each entry's value is converted recursively and stored under the same key.
            Struct.Builder structBuilder = Struct.newBuilder();
            for (var entry : doc.entrySet()) {
                structBuilder.putFields(entry.getKey(), toValue(entry.getValue()));
            }

            var valueBuilder = Value.newBuilder();
            valueBuilder.setStructValue(structBuilder);
            return valueBuilder.build();

        } else {
            // Unlike the primitive case, an unknown element subtype throws an unchecked
            // IllegalStateException.
            throw new IllegalStateException(
                    "Unexpected DocumentElement type: " + docElement.getClass().getName());
        }
    }

    @Override
    public DocumentElement fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (DocumentElementProto.DocumentElementPB) theMessage;

        var val = pb.getAsValue();
        // A top-level null returns DocumentNull directly, and fromValue's default branch would
        // give the same result.
        return val.hasNullValue() ? DocumentNull.INSTANCE : fromValue(val);
    }

    private DocumentElement fromValue(Value value) {
        return switch (value.getKindCase()) {
            // Numbers arrive as doubles, so fromNumberValue turns whole values back into longs.
            case NUMBER_VALUE -> fromNumberValue(value.getNumberValue());
            case STRING_VALUE -> new DocumentPrimitive(value.getStringValue());
            case BOOL_VALUE -> new DocumentPrimitive(value.getBoolValue());
            case STRUCT_VALUE -> {
                Struct struct = value.getStructValue();

                Document doc = new Document();
                for (var entry : struct.getFieldsMap().entrySet()) {
                    doc.add(entry.getKey(), fromValue(entry.getValue()));
                }

                yield doc;
            }

            case LIST_VALUE -> {
                var listValue = value.getListValue();

                // The array is constructed with the element count, then each converted element is
                // appended in order.
                var docArray = new DocumentArray(listValue.getValuesCount());
                for (var val : listValue.getValuesList()) {
                    docArray.add(fromValue(val));
                }

                yield docArray;
            }

            // Covers NULL_VALUE and an unset kind, and both read back as DocumentNull.
            default -> DocumentNull.INSTANCE;
        };
    }

    // Whole numbers within long range become longs; everything else stays a double
    private static DocumentPrimitive fromNumberValue(double number) {
        // For example, 3.0 gives the long 3, 2.5 stays a double, and NaN fails the rint comparison
        // and stays a double. The upper bound is strict because Long.MAX_VALUE converted to a
        // double rounds up to 2^63, one past the largest long. Positive infinity fails that bound
        // too, and negative infinity fails the lower one.
        if (number == Math.rint(number)
                && number >= Long.MIN_VALUE
                && number < Long.MAX_VALUE) {
            return new DocumentPrimitive((long) number);

        } else {
            return new DocumentPrimitive(number);
        }
    }
}
