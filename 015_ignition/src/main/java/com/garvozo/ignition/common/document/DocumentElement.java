package com.garvozo.ignition.common.document;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A node of a JSON-like document: a {@link Document} (members by name), a {@link DocumentArray},
 * a {@link DocumentPrimitive} (string, number or boolean) or {@link DocumentNull}.
 * <p>
 * The {@code getAsX} accessors are meant for primitives (and arrays of one element); on other
 * elements they throw {@link UnsupportedOperationException}.
 */
public abstract class DocumentElement {

    protected DocumentElement() {
    }

    /**
     * @return a copy of this element; mutable elements are copied with all their children.
     */
    public abstract DocumentElement deepCopy();

    /**
     * @return this element as a Gson tree.
     */
    public abstract JsonElement toJsonElement();

    /**
     * Converts a Gson tree into a document tree. A Java null or JSON null gives {@link DocumentNull}.
     */
    public static DocumentElement fromJson(JsonElement json) {
        // Both a Java null and a JSON null, such as a member missing from a JsonObject, map to
        // DocumentNull.
        if (json == null || json.isJsonNull()) {
            return DocumentNull.INSTANCE;
        } else if (json.isJsonObject()) {
            return new Document(json.getAsJsonObject());
        } else if (json.isJsonArray()) {
            return new DocumentArray(json.getAsJsonArray());
        } else {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            // Boolean is tested first, then number; any other primitive is kept as its string
            // form.
            if (primitive.isBoolean()) {
                return new DocumentPrimitive(primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                // This may be a lazily parsed number; the DocumentPrimitive constructor normalizes
                // it.
                return new DocumentPrimitive(primitive.getAsNumber());
            } else {
                return new DocumentPrimitive(primitive.getAsString());
            }
        }
    }

    /**
     * Wraps documents and arrays in their extended forms, so changes go to a layer over the
     * original instead of into it; any other element is deep-copied.
     */
    public static DocumentElement extend(DocumentElement element) {
        // Documents and arrays are mutable, so they get a layer; deepCopy of a primitive returns
        // the same instance.
        if (element instanceof Document document) {
            return ExtendedDocument.extend(document);
        } else if (element instanceof DocumentArray array) {
            return ExtendedDocumentArray.extend(array);
        } else {
            return element.deepCopy();
        }
    }

    public boolean isDocument() {
        return this instanceof Document;
    }

    public boolean isDocumentArray() {
        return this instanceof DocumentArray;
    }

    public boolean isDocumentPrimitive() {
        return this instanceof DocumentPrimitive;
    }

    public boolean isDocumentNull() {
        return this instanceof DocumentNull;
    }

    /**
     * @throws IllegalStateException if this element is not a {@link Document}.
     */
    public Document getAsDocument() {
        if (isDocument()) {
            return (Document) this;
        }
        // The message embeds the element's full JSON text through toString, which can be long for
        // a large document.
        throw new IllegalStateException("Not a Document: " + this);
    }

    /**
     * @throws IllegalStateException if this element is not a {@link DocumentArray}.
     */
    public DocumentArray getAsDocumentArray() {
        if (isDocumentArray()) {
            return (DocumentArray) this;
        }
        throw new IllegalStateException("Not a DocumentArray: " + this);
    }

    /**
     * @throws IllegalStateException if this element is not a {@link DocumentPrimitive}.
     */
    public DocumentPrimitive getAsDocumentPrimitive() {
        if (isDocumentPrimitive()) {
            return (DocumentPrimitive) this;
        }
        throw new IllegalStateException("Not a DocumentPrimitive: " + this);
    }

    /**
     * @throws IllegalStateException if this element is not {@link DocumentNull}.
     */
    public DocumentNull getAsDocumentNull() {
        if (isDocumentNull()) {
            return (DocumentNull) this;
        }
        throw new IllegalStateException("Not a DocumentNull: " + this);
    }

    public boolean getAsBoolean() {
        throw unsupported();
    }

    public Number getAsNumber() {
        throw unsupported();
    }

    public String getAsString() {
        throw unsupported();
    }

    public double getAsDouble() {
        throw unsupported();
    }

    public float getAsFloat() {
        throw unsupported();
    }

    public long getAsLong() {
        throw unsupported();
    }

    public int getAsInt() {
        throw unsupported();
    }

    public short getAsShort() {
        throw unsupported();
    }

    public byte getAsByte() {
        throw unsupported();
    }

    public char getAsCharacter() {
        throw unsupported();
    }

    public BigDecimal getAsBigDecimal() {
        throw unsupported();
    }

    public BigInteger getAsBigInteger() {
        throw unsupported();
    }

    /**
     * Returned rather than thrown, so each accessor can write "throw unsupported()" and still
     * compile as returning a value.
     */
    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException(getClass().getSimpleName());
    }

    /**
     * @return this element as indented JSON text.
     */
    @Override
    public String toString() {
        // Two-space indent, so {"a":1} prints across three lines with "a": 1 indented on the
        // middle line.
        return write("  ");
    }

    /**
     * @return this element as compact JSON text, without line breaks or indentation.
     */
    public String toStringNoIndent() {
        // An empty indent makes JsonWriter write everything on one line, for example {"a":1}.
        return write("");
    }

    private String write(String indent) {
        StringWriter out = new StringWriter();
        try {
            JsonWriter writer = new JsonWriter(out);
            writer.setIndent(indent);
            // Keeps members whose value is DocumentNull in the text instead of dropping their
            // names.
            writer.setSerializeNulls(true);
            DocumentElementTypeAdapter.INSTANCE.write(writer, this);
            // Flushed before the StringWriter is read so that all written text is in it.
            writer.flush();
        } catch (IOException e) {
            // StringWriter does not throw IOException, but JsonWriter's methods declare it.
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }
}
