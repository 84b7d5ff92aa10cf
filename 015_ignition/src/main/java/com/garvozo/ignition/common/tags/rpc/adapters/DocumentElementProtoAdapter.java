/*
 * Converts document trees (objects, arrays, primitives and null) to and from a protobuf message in
 * which exactly one kind is set. encode recurses into document entries and array elements, and
 * decode checks each kind in turn and recurses the same way. Whole numbers are carried as longs
 * and fractional ones as doubles. Any element that is not a document, array or primitive encodes
 * as an empty message, and that decodes to DocumentNull.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.document.DocumentNull;
import com.garvozo.ignition.common.document.DocumentPrimitive;
import com.garvozo.ignition.common.protocolbuffers.tags.DocumentElementProto.DocumentArrayPB;
import com.garvozo.ignition.common.protocolbuffers.tags.DocumentElementProto.DocumentElementPB;
import com.garvozo.ignition.common.protocolbuffers.tags.DocumentElementProto.DocumentPB;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.Map;

public class DocumentElementProtoAdapter
        implements TagProto.Adapter<DocumentElementPB, DocumentElement> {

    @Override
    public DocumentElementPB parse(ByteString serialized) throws Exception {
        return DocumentElementPB.parseFrom(serialized);
    }

    @Override
    public DocumentElementPB encode(DocumentElement value, TagProto.EncodeContext context)
            throws Exception {
        DocumentElementPB.Builder builder = DocumentElementPB.newBuilder();

        // The branch order matters only for clarity; each element matches at most one of the three
        // types.
        if (value instanceof Document document) {
            DocumentPB.Builder documentBuilder = DocumentPB.newBuilder();
            for (Map.Entry<String, DocumentElement> entry : document.entrySet()) {
                // Each child is encoded through this same method, so nesting depth in the message
                // follows the document's depth.
                documentBuilder.putValues(entry.getKey(), encode(entry.getValue(), context));
            }
            builder.setDocument(documentBuilder);
        } else if (value instanceof DocumentArray docArray) {
            DocumentArrayPB.Builder docArrayBuilder = DocumentArrayPB.newBuilder();
            for (DocumentElement element : docArray) {
                docArrayBuilder.addElements(encode(element, context));
            }
            builder.setDocumentArray(docArrayBuilder);
        } else if (value instanceof DocumentPrimitive primitive) {
            if (primitive.isString()) {
                builder.setString(primitive.getAsString());
            } else if (primitive.isBoolean()) {
                builder.setBoolean(primitive.getAsBoolean());
            } else {
                double number = primitive.getAsDouble();
                // A number equal to its own ceiling is whole, so 3.0 is sent as long 3 while 2.5
                // is sent as a double; NaN fails the comparison and goes to the double branch.
                if (number == Math.ceil(number)) {
                    builder.setLong(primitive.getAsLong());
                } else {
                    builder.setDouble(number);
                }
            }
        }

        // For DocumentNull no branch runs, so the message is built with no kind set.
        return builder.build();
    }

    @Override
    public DocumentElement decode(DocumentElementPB message, TagProto.DecodeContext context)
            throws Exception {
        // The has-checks are tried in this fixed order, and the first kind that is present decides
        // the result.
        if (message.hasString()) {
            return new DocumentPrimitive(message.getString());
        } else if (message.hasBoolean()) {
            return new DocumentPrimitive(message.getBoolean());
        } else if (message.hasLong()) {
            return new DocumentPrimitive(message.getLong());
        } else if (message.hasDouble()) {
            return new DocumentPrimitive(message.getDouble());
        } else if (message.hasDocument()) {
            DocumentPB documentPb = message.getDocument();
            Document document = new Document();
            for (Map.Entry<String, DocumentElementPB> entry :
                    documentPb.getValuesMap().entrySet()) {
                // Children decode recursively and are added under their original keys.
                document.add(entry.getKey(), decode(entry.getValue(), context));
            }
            return document;
        } else if (message.hasDocumentArray()) {
            DocumentArrayPB pbArray = message.getDocumentArray();
            DocumentArray docArray = new DocumentArray();
            for (DocumentElementPB element : pbArray.getElementsList()) {
                docArray.add(decode(element, context));
            }
            return docArray;
        } else {
            // A message with no kind set, such as one produced from DocumentNull, decodes to the
            // shared null instance.
            return DocumentNull.INSTANCE;
        }
    }
}
