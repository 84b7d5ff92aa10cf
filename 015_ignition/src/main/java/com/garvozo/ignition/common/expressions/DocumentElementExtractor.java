/*
 * Adapts DocumentElement trees to the ElementExtractor interface so that generic lookups can step
 * into documents and document arrays. One shared instance serves all callers. Missing keys and
 * out-of-range indexes are reported by throwing the shared, stackless ElementNotFoundException
 * rather than returning null. Leaf values are converted to Java objects through their JSON form.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;

import org.jspecify.annotations.Nullable;

public class DocumentElementExtractor implements ElementExtractor<DocumentElement> {

    public static final DocumentElementExtractor INSTANCE = new DocumentElementExtractor();

    private DocumentElementExtractor() {
    }

    @Override
    public boolean isMap(@Nullable DocumentElement element) {
        return element != null && element.isDocument();
    }

    /**
     * Callers should check isMap first, since the element is read as a document without any
     * further check.
     */
    @Override
    public DocumentElement extractKey(DocumentElement element, String key) {
        DocumentElement value = element.getAsDocument().get(key);
        if (value == null) {
            throw ElementNotFoundException.INSTANCE;
        } else {
            return value;
        }
    }

    @Override
    public String mapName() {
        return "Document";
    }

    @Override
    public boolean isArray(@Nullable DocumentElement element) {
        return element != null && element.isDocumentArray();
    }

    @Override
    public DocumentElement extractIndex(DocumentElement element, int index) {
        DocumentArray array = element.getAsDocumentArray();
        // Both -1 and size() count as not found, so callers see one exception type instead of an
        // index error.
        if (index < 0 || index >= array.size()) {
            throw ElementNotFoundException.INSTANCE;
        } else {
            return array.get(index);
        }
    }

    @Override
    public int arraySize(DocumentElement element) {
        return element.getAsDocumentArray().size();
    }

    @Override
    public String arrayName() {
        return "DocumentArray";
    }

    @Override
    public boolean isNull(@Nullable DocumentElement element) {
        return element == null || element.isDocumentNull();
    }

    @Override
    public boolean isPrimitive(@Nullable DocumentElement element) {
        // A missing element and a document null both count as primitive here, in addition to true
        // primitives, matching isNull.
        return element == null || element.isDocumentNull() || element.isDocumentPrimitive();
    }

    @Override
    public Object toJava(DocumentElement element) {
        // A document null maps to Java null before any JSON conversion is attempted.
        if (element.isDocumentNull()) {
            return null;
        } else {
            return JsonUtilities.json2Java(element.toJsonElement());
        }
    }
}
