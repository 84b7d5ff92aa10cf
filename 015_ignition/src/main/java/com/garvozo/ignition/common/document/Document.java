package com.garvozo.ignition.common.document;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.JsonDataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a collection of key-value pairs (properties) that represent a complex data type.
 *
 */
public class Document extends DocumentElement {

    /**
     * Underlying storage for this.
     */
    protected final LinkedHashMap<String, DocumentElement> members;

    @Override
    public Document deepCopy() {
        // Copies recursively and keeps the insertion order of the properties.
        Document result = new Document(size());
        for (var entry : unsafeEntrySet()) {
            result.add(entry.getKey(), entry.getValue().deepCopy());
        }
        return result;
    }

    @Override
    public JsonObject toJsonElement() {
        JsonObject result = new JsonObject();
        // Properties are written in insertion order.
        for (var entry : unsafeEntrySet()) {
            result.add(entry.getKey(), entry.getValue().toJsonElement());
        }
        return result;
    }

    /**
     * Constructs an empty {@link Document}.
     */
    public Document() {
        members = new LinkedHashMap<>();
    }

    /**
     * Constructs an empty {@link Document}.
     */
    public Document(int size) {
        // The size sets the initial capacity only; the document starts empty.
        members = new LinkedHashMap<>(size);
    }

    /**
     * Constructs a {@link Document} representing the members of the passed in {@link JsonObject}.
     *
     * @param json load the members from this JsonObject into our Document representation.
     */
    public Document(JsonObject json) {
        members = new LinkedHashMap<>();
        // The JSON member order is kept.
        json.entrySet().forEach(e -> add(e.getKey(), fromJson(e.getValue())));
    }

    /**
     * Adds the specified member, which must be a {@link DocumentElement}.
     *
     * @param property name of the member.
     * @param value    the member object to add.
     */
    public void add(String property, DocumentElement value) {
        // A null value is stored as DocumentNull, so get returns null only when a property is
        // absent. Re-adding an existing property replaces its value but keeps its original
        // position.
        if (value == null) value = DocumentNull.INSTANCE;
        members.put(property, value);
    }

    /**
     * Removes the {@code property} from this document.
     *
     * @param property name of the member to remove.
     * @return previous value associated with specified property, or {@code null} if there was no mapping for property.
     */
    public DocumentElement remove(String property) {
        return members.remove(property);
    }

    public void add(String property, String value) {
        add(property, createDocumentElement(value));
    }

    public void add(String property, Number value) {
        add(property, createDocumentElement(value));
    }

    public void add(String property, Boolean value) {
        add(property, createDocumentElement(value));
    }

    public void add(String property, Character value) {
        add(property, createDocumentElement(value));
    }

    public void addProperty(String property, Object value) {
        add(property, createDocumentElement(value));
    }

    /**
     * Checks run in this order. An existing DocumentElement is returned as the same instance. Any
     * array, primitive or nested, is converted element by element. A Dataset becomes a column-wise
     * array. A Date is stored as the Long that TypeUtilities.coerce returns. Anything else is
     * wrapped as a primitive.
     */
    public static DocumentElement createDocumentElement(Object value) {
        if (value == null) {
            return DocumentNull.INSTANCE;
        } else if (value instanceof DocumentElement documentElement) {
            return documentElement;
        } else if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            DocumentArray docArray = new DocumentArray(len);
            for (int i = 0; i < len; i++) {
                Object o = Array.get(value, i);
                docArray.add(createDocumentElement(o));
            }
            return docArray;
        } else if (value instanceof Dataset dataset) {
            JsonArray jsonArray = JsonDataset.toColumns(dataset);
            return new DocumentArray(jsonArray);
        } else if (value instanceof Date) {
            return new DocumentPrimitive(TypeUtilities.coerce(value, Long.class));
        } else {
            return new DocumentPrimitive(value);
        }
    }

    /**
     * This is a live view of the storage, the same one entrySet returns.
     */
    protected Set<Map.Entry<String, DocumentElement>> unsafeEntrySet() {
        return members.entrySet();
    }

    /**
     * Returns a set of all of this instance's property name-value pairs. The elements in this set are not cloned
     * or otherwise made immutable, and can be removed from this instance.
     *
     * @return a {@link Set} containing all of the property name-value pairs.
     */
    public Set<Map.Entry<String, DocumentElement>> entrySet() {
        return members.entrySet();
    }

    /**
     * Returns a set of all of this instance's property names. The elements in this set are not cloned
     * or otherwise made immutable, and can be removed from this instance.
     *
     * @return a {@link Set} containing all of the property names
     */
    public Set<String> keySet() {
        return members.keySet();
    }

    /**
     * @return the number of properties stored in this {@link Document}
     * @see LinkedHashMap#size
     */
    public int size() {
        return members.size();
    }

    /**
     * @param memberName of the member
     * @return true if the document contains a member with this name
     * @see LinkedHashMap#containsKey
     */
    public boolean has(String memberName) {
        return members.containsKey(memberName);
    }

    /**
     * @param memberName the property name to get the associated property value
     * @return {@link DocumentElement} object for the given property ie MetaData
     */
    public DocumentElement get(String memberName) {
        return members.get(memberName);
    }

    /**
     * @param memberName of the member
     * @return the {@link DocumentPrimitive} object for the given member ie java.lang.String
     * @throws ClassCastException if the element mapped by {@code memberName} is not a {@link DocumentPrimitive}.
     */
    public DocumentPrimitive getAsDocumentPrimitive(String memberName) {
        // Returns null when the member is absent. A DocumentNull value throws ClassCastException.
        return (DocumentPrimitive) members.get(memberName);
    }

    /**
     * @param memberName of the member
     * @return the {@link DocumentArray} object for the given member ie MetaData
     * @throws ClassCastException if the element mapped by {@code memberName} is not a {@link DocumentArray}.
     */
    public DocumentArray getAsDocumentArray(String memberName) {
        return (DocumentArray) members.get(memberName);
    }

    /**
     * @param memberName of the member
     * @return the {@link Document} object for the given member ie MetaData
     * @throws ClassCastException if the instance mapped by {@code memberName} is not a {@link Document}.
     */
    public Document getAsDocument(String memberName) {
        return (Document) members.get(memberName);
    }

    @Override
    public boolean equals(Object o) {
        // Entry-set equality ignores property order, so two documents with the same pairs in a
        // different order are equal. hashCode follows the same rule.
        return o == this || o instanceof Document && ((Document) o).unsafeEntrySet().equals(unsafeEntrySet());
    }

    @Override
    public int hashCode() {
        return unsafeEntrySet().hashCode();
    }

}
