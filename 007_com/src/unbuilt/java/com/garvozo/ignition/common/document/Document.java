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
 * A class representing a rich JSON structure in programmatic form.
 */
public final class Document extends DocumentElement {
    /**
     * Insertion order is kept, so toJsonElement emits members in the order added; equality ignores
     * that order, as Map.equals does.
     */
    private final LinkedHashMap<String, DocumentElement> members = new LinkedHashMap<>();

    @Override
    public Document deepCopy() {
        Document result = new Document();
        // Every value is copied through its own deepCopy rather than shared.
        for( Map.Entry<String, DocumentElement> entry : members.entrySet() ) {
            result.add( entry.getKey(), entry.getValue().deepCopy() );
        }
        return result;
    }

    @Override
    public JsonObject toJsonElement() {
        JsonObject result = new JsonObject();
        for( Map.Entry<String, DocumentElement> entry : members.entrySet() ) {
            result.add( entry.getKey(), entry.getValue().toJsonElement() );
        }
        return result;
    }

    public Document()
    {
    }

    public Document( JsonObject json )
    {
        // Members follow the iteration order of the JSON object's entries.
        json.entrySet().forEach( e -> add( e.getKey(), DocumentElement.fromJson( e.getValue() ) ) );
    }

    /**
     * Add a name-value pair to the document. A {@code null} value is stored as {@link DocumentNull#INSTANCE}.
     *
     * @param property
     *            name of the property added to the object.
     * @param value
     *            the value linked to the property.
     */
    public void add( String property, DocumentElement value )
    {
        // Storing DocumentNull instead of null means get returns null only for an absent member,
        // while an explicit null comes back as DocumentNull.
        if( value == null ) {
            value = DocumentNull.INSTANCE;
        }
        // An existing key is overwritten and keeps its original position in the order.
        members.put( property, value );
    }

    public DocumentElement remove( String property )
    {
        return members.remove( property );
    }

    /**
     * Add a name-value pair to the document.
     *
     * @param property
     *            name of the property added to the object.
     * @param value
     *            the value linked to the property.
     */
    public void add( String property, String value )
    {
        add( property, createDocumentElement( value ) );
    }

    /**
     * Add a name-value pair to the document.
     *
     * @param property
     *            name of the property added to the object.
     * @param value
     *            the value linked to the property.
     */
    public void add( String property, Number value )
    {
        add( property, createDocumentElement( value ) );
    }

    /**
     * Add a name-value pair to the document.
     *
     * @param property
     *            name of the property added to the object.
     * @param value
     *            the value linked to the property.
     */
    public void add( String property, Boolean value )
    {
        add( property, createDocumentElement( value ) );
    }

    /**
     * Add a name-value pair to the document.
     *
     * @param property
     *            name of the property added to the object.
     * @param value
     *            the value linked to the property.
     */
    public void add( String property, Character value )
    {
        add( property, createDocumentElement( value ) );
    }

    /**
     * Add a name-value pair to the document.
     *
     * @param property
     *            name of the property added to the object.
     * @param value
     *            the value linked to the property.
     */
    public void addProperty( String property, Object value )
    {
        // Accepts any value; its kind is decided at runtime by createDocumentElement.
        add( property, createDocumentElement( value ) );
    }

    // "Shallow" create a DocumentElement from the value that is passed
    private DocumentElement createDocumentElement( Object value )
    {
        if( value == null ) {
            return DocumentNull.INSTANCE;
        }
        else if( value instanceof DocumentElement ) {
            // Existing elements are stored as-is, not copied, so later changes to them show
            // through here.
            return (DocumentElement) value;
        }
        else if( value.getClass().isArray() ) {
            // Reflection handles primitive arrays too; nested arrays recurse into nested
            // DocumentArrays, e.g. an int[2][3] becomes an array of two arrays of three.
            int len = Array.getLength( value );
            DocumentArray docArray = new DocumentArray( len );
            for( int i = 0; i < len; i++ ) {
                Object o = Array.get( value, i );
                docArray.add( createDocumentElement( o ) );
            }
            return docArray;
        }
        else if( value instanceof Dataset ) {
            Dataset ds = (Dataset) value;
            // A Dataset is stored in the column form produced by JsonDataset.toColumns.
            JsonArray jsonArray = JsonDataset.toColumns( ds );
            return new DocumentArray( jsonArray );
        }
        else if( value instanceof Date ) {
            // Dates are stored as a Long coerced by TypeUtilities, not as a Date.
            return new DocumentPrimitive( TypeUtilities.coerce( value, Long.class ) );
        }
        else {
            // Anything else is wrapped as a primitive without further checks.
            return new DocumentPrimitive( value );
        }
    }

    /**
     * @return a Set of Map.Entry pairs. Each item in the set contains the name of the member and its
     *         associated document element.
     */
    public Set<Map.Entry<String, DocumentElement>> entrySet()
    {
        // Live view: removing through it removes from this document.
        return members.entrySet();
    }

    /**
     * @return a Set of the names of all the member items in this object.
     */
    public Set<String> keySet()
    {
        return members.keySet();
    }

    /**
     * @return the number of elements in the object.
     */
    public int size()
    {
        return members.size();
    }

    /**
     * Returns true if the specified member exists in the document.
     *
     * @param memberName
     *            name of the member to check for.
     * @return true if the member exists; false otherwise.
     */
    public boolean has( String memberName )
    {
        return members.containsKey( memberName );
    }

    /**
     * Returns the document element that the specified member is linked to, or
     * {@code null} if the member is not present in this Document.
     *
     * @param memberName
     *            the name of the document element to be retrieved.
     * @return the element associated to the specified name, or {@code null} if no member with the
     *         specified name exists.
     */
    public DocumentElement get( String memberName )
    {
        return members.get( memberName );
    }

    /**
     * Returns the document primitive that the specified member is linked to, or
     * {@code null} if the member is not present in the document.
     *
     * @param memberName
     *            the name of the document primitive to be retrieved.
     * @return the document primitive associated to the specified name, or {@code null} if no member
     *         with the specified name exists.
     */
    public DocumentPrimitive getAsDocumentPrimitive( String memberName )
    {
        // Throws ClassCastException if the member exists but is another kind, including an
        // explicit DocumentNull.
        return (DocumentPrimitive) members.get( memberName );
    }

    /**
     * Returns the document array that the specified member is linked to, or {@code null} if the
     * member is not present in the document.
     *
     * @param memberName
     *            the name of the document array to be retrieved.
     * @return the array associated to the specified name, or {@code null} if no member with the
     *         specified name exists.
     */
    public DocumentArray getAsDocumentArray( String memberName )
    {
        // Same cast rule as getAsDocumentPrimitive.
        return (DocumentArray) members.get( memberName );
    }

    /**
     * Returns the document that the specified member is linked to, or {@code null} if the member
     * is not present in the document.
     *
     * @param memberName
     *            the name of the document to be retrieved.
     * @return the document associated to the specified name, or {@code null} if no member with the
     *         specified name exists.
     */
    public Document getAsDocument( String memberName )
    {
        // Same cast rule as getAsDocumentPrimitive.
        return (Document) members.get( memberName );
    }

    @Override
    public boolean equals( Object o )
    {
        // Equal when both hold the same names mapped to equal elements, in any order.
        return o == this || o instanceof Document && ( (Document) o ).members.equals( members );
    }

    @Override
    public int hashCode()
    {
        return members.hashCode();
    }
}
