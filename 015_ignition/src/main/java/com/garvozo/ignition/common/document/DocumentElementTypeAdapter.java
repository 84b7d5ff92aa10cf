/*
 * Converts between DocumentElement trees and JSON token streams. read consumes exactly one JSON
 * value and recurses into arrays and objects, building DocumentArray and Document nodes. write
 * walks an element depth first and emits the matching tokens, so numbers may come back as a
 * different Java type.
 */
package com.garvozo.ignition.common.document;

import com.garvozo.ignition.common.gson.TypeAdapter;
import com.garvozo.ignition.common.gson.stream.JsonReader;
import com.garvozo.ignition.common.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Type adapter for serializing {@link DocumentElement}s.
 */
public class DocumentElementTypeAdapter extends TypeAdapter<DocumentElement> {

    /**
     * One shared instance; the adapter keeps no fields.
     */
    public static final TypeAdapter<DocumentElement> INSTANCE = new DocumentElementTypeAdapter();

    @SuppressWarnings("CatchMayIgnoreException")
    @Override
    public DocumentElement read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case STRING:
                return new DocumentPrimitive(in.nextString());
            case NUMBER: {
                // The number is read as text so the narrowest type that accepts it can be picked.
                String number = in.nextString();
                // Prefer long, then double, then BigDecimal
                try {
                    // "42" becomes Long 42; "4.5" fails here and becomes Double 4.5;
                    // "12345678901234567890" exceeds long and is read as a double, keeping only
                    // about 17 significant digits.
                    return new DocumentPrimitive(Long.parseLong(number));
                } catch (NumberFormatException e) {
                }
                try {
                    return new DocumentPrimitive(Double.parseDouble(number));
                } catch (NumberFormatException e) {
                }
                // Reached only when neither long nor double parsing accepts the text.
                return new DocumentPrimitive(new BigDecimal(number));
            }
            case BOOLEAN:
                return new DocumentPrimitive(in.nextBoolean());
            case NULL:
                in.nextNull();
                return DocumentNull.INSTANCE;
            case BEGIN_ARRAY: {
                DocumentArray array = new DocumentArray();
                in.beginArray();
                while (in.hasNext()) {
                    array.add(read(in));
                }
                in.endArray();
                return array;
            }
            case BEGIN_OBJECT: {
                Document object = new Document();
                in.beginObject();
                while (in.hasNext()) {
                    // A repeated name replaces the earlier value but keeps the position where that
                    // name first appeared.
                    object.add(in.nextName(), read(in));
                }
                in.endObject();
                return object;
            }
            default:
                // Reached on NAME, END_ARRAY, END_OBJECT or END_DOCUMENT, where no value starts.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void write(JsonWriter out, DocumentElement value) throws IOException {
        // A Java null and DocumentNull both become JSON null.
        if (value == null || value.isDocumentNull()) {
            out.nullValue();
        } else if (value.isDocumentArray()) {
            out.beginArray();
            for (DocumentElement e: value.getAsDocumentArray()) {
                write(out, e);
            }
            out.endArray();
        } else if (value.isDocument()) {
            out.beginObject();
            for (Map.Entry<String, DocumentElement> e: value.getAsDocument().entrySet()) {
                out.name(e.getKey());
                write(out, e.getValue());
            }
            out.endObject();
        } else if (value.isDocumentPrimitive()) {
            DocumentPrimitive primitive = value.getAsDocumentPrimitive();
            // Booleans are tested first, then numbers; every other primitive is written as its
            // string form.
            if (primitive.isBoolean()) {
                out.value(primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                out.value(primitive.getAsNumber());
            } else {
                out.value(primitive.getAsString());
            }
        } else {
            throw new IllegalArgumentException("Couldn't write " + value.getClass());
        }
    }

}
