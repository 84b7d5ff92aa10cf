package com.garvozo.ignition.common;

import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.expressions.DocumentElementExtractor;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A sub-index into a document value: a {@link JsonPath} such as {@code a.b[2]} naming a member of the document. In
 * a tag path it is written between brackets after the item name, e.g. {@code MyDocTag[a.b[2]]}.
 */
public class DocumentIndex implements SubIndex {

    private static final long serialVersionUID = 1L;

    private final JsonPath path;

    public DocumentIndex(JsonPath path) {
        this.path = path;
    }

    /**
     * @return true if the text is a valid, non-empty JSON path
     */
    public static boolean isDocumentIndex(String value) {
        // Blank text is rejected before parsing, so callers never see a parse exception for it.
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            // A path that parses to the root names the whole document rather than a member, so it
            // does not count as an index.
            return !JsonPath.parse(value).isRoot();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Parses the text written by {@link #toEncodedString()}.
     *
     * @throws IllegalArgumentException if the text is not a valid JSON path
     */
    public static DocumentIndex parse(String value) {
        return new DocumentIndex(JsonPath.parse(value));
    }

    public JsonPath getPath() {
        return path;
    }

    @Override
    public boolean isCompatible(Class<?> type) {
        return type != null && DocumentElement.class.isAssignableFrom(type);
    }

    /**
     * Returns the member the path names. Members that are documents or arrays come back as document elements,
     * primitives as plain Java values. A path that does not exist in the document gives {@link
     * QualityCode#Bad_NotFound}; a value that is not a document is returned unchanged.
     */
    @Override
    public QualifiedValue extractValue(Object source) {
        QualifiedValue value = BasicQualifiedValue.fromObject(source);
        // Values that are not documents pass through with their own quality and timestamp; only
        // documents are indexed.
        if (!(value.getValue() instanceof DocumentElement element)) {
            return value;
        }

        // Walks every element of the path.
        DocumentElement member = find(element, path.getPathElements().length);
        if (member == null) {
            // The source timestamp is kept, so the failure is dated like the value it came from.
            return new BasicQualifiedValue(null,
                QualityCode.Bad_NotFound.derive("No member at '%s'.".formatted(path)), value.getTimestamp());
        }

        DocumentElementExtractor extractor = DocumentElementExtractor.INSTANCE;
        // Primitives are unwrapped to Java values; documents and arrays stay as elements, so a
        // caller can index them further.
        Object result = extractor.isPrimitive(member) ? extractor.toJava(member) : member;
        return new BasicQualifiedValue(result, value.getQuality(), value.getTimestamp());
    }

    /**
     * Sets the member the path names in the document held by {@code sourceValue}. The parent of the member must
     * exist; a document parent gets the member added or replaced, an array parent the element at that index
     * replaced.
     */
    @Override
    public QualityCode updateValue(Object sourceValue, Object elementValue) {
        Object source = BasicQualifiedValue.unwrap(sourceValue);
        if (!(source instanceof DocumentElement element)) {
            return QualityCode.Bad_Unsupported.derive("Value is not a document.");
        }

        JsonPath[] elements = path.getPathElements();
        // An empty path has no parent and no last key, so nothing can be added or replaced in
        // place.
        if (elements.length == 0) {
            return QualityCode.Bad_Unsupported.derive("Cannot replace the whole document.");
        }

        // Walks all but the last element to reach the parent; the last element's key then says
        // what to set in it.
        DocumentElement parent = find(element, elements.length - 1);
        DocumentElement newMember = Document.createDocumentElement(BasicQualifiedValue.unwrap(elementValue));
        Object key = elements[elements.length - 1].getKey();

        // The key kind must match the parent kind: a string on a document adds or replaces that
        // member. Any other pairing, or a missing parent, falls through to Bad_NotFound.
        if (parent != null && parent.isDocument() && key instanceof String name) {
            parent.getAsDocument().add(name, newMember);
            return QualityCode.Good;
        } else if (parent != null && parent.isDocumentArray() && key instanceof Integer index) {
            DocumentArray array = parent.getAsDocumentArray();
            // Arrays are only replaced in place, never grown, so an index equal to the size is out
            // of range as well.
            if (index < 0 || index >= array.size()) {
                return QualityCode.Bad_OutOfRange;
            }
            array.set(index, newMember);
            return QualityCode.Good;
        }
        return QualityCode.Bad_NotFound.derive("No member at '%s'.".formatted(path));
    }

    /**
     * Walks the first {@code depth} elements of the path from the root element; null if one is missing.
     */
    private DocumentElement find(DocumentElement root, int depth) {
        DocumentElementExtractor extractor = DocumentElementExtractor.INSTANCE;
        JsonPath[] elements = path.getPathElements();
        DocumentElement current = root;
        // depth may be less than the path length; updateValue uses this to stop at the parent.
        for (int i = 0; i < depth; i++) {
            Object key = elements[i].getKey();
            try {
                // An integer key only applies to an array and a string key only to a map; any
                // other pairing means the path does not exist here.
                if (key instanceof Integer index && extractor.isArray(current)) {
                    current = extractor.extractIndex(current, index);
                } else if (key instanceof String name && extractor.isMap(current)) {
                    current = extractor.extractKey(current, name);
                } else {
                    return null;
                }
            } catch (RuntimeException e) {
                // A missing key or index.
                return null;
            }
        }
        return current;
    }

    @Override
    public String toEncodedString() {
        return path.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends on the path alone.
        return this == obj || (obj instanceof DocumentIndex other && Objects.equals(path, other.path));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return "DocumentIndex(" + path + ")";
    }
}
