package com.garvozo.ignition.common.document;

import com.garvozo.ignition.common.gson.JsonNull;

/**
 * Singleton {@link DocumentElement} representing a null value. All instances of this type are equal.
 */
public final class DocumentNull extends DocumentElement {

    /**
     * Every null in a document refers to this one instance. deepCopy returns it, and hashCode and
     * equals treat all DocumentNull objects alike.
     */
    public static final DocumentNull INSTANCE = new DocumentNull();

    private DocumentNull() { }

    @Override
    public DocumentNull deepCopy() {
        return INSTANCE;
    }

    @Override
    public JsonNull toJsonElement() {
        return JsonNull.INSTANCE;
    }

    @Override
    public int hashCode() {
        return DocumentNull.class.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DocumentNull;
    }

}
