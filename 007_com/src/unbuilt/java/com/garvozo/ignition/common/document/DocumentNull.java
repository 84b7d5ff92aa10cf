package com.garvozo.ignition.common.document;

import com.garvozo.ignition.common.gson.JsonNull;

/**
 * A {@link DocumentElement DocumentElement} that represents an explicit {@code null} value.
 */
public final class DocumentNull extends DocumentElement
{
    /**
     * The single instance of {@code DocumentNull}.
     */
    public static final DocumentNull INSTANCE = new DocumentNull();

    /**
     * Private so INSTANCE stays the only instance created here.
     */
    private DocumentNull()
    {
    }

    @Override
    public DocumentNull deepCopy()
    {
        // The singleton has no state, so it is its own copy.
        return INSTANCE;
    }

    @Override
    public JsonNull toJsonElement()
    {
        return JsonNull.INSTANCE;
    }

    @Override
    public int hashCode()
    {
        // Constant hash, consistent with equals treating every DocumentNull as equal.
        return DocumentNull.class.hashCode();
    }

    @Override
    public boolean equals( Object other )
    {
        return this == other || other instanceof DocumentNull;
    }
}
