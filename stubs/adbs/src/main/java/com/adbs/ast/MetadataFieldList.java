// Part of the stand-in for the commercial SQL query builder's metadata (com.adbs.ast, no registry serves it): the columns of a table.
package com.adbs.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fields of a {@link MetadataTable}, in the order they were added.
 */
public class MetadataFieldList {

    private final MetadataTable table;
    private final List<MetadataField> fields = new ArrayList<>();

    MetadataFieldList(MetadataTable table) {
        this.table = table;
    }

    /**
     * Adds a field of that name (or returns the one there is).
     */
    public MetadataField addField(String name) {
        MetadataField existing = findField(name);
        if (existing != null) {
            return existing;
        }
        MetadataField field = new MetadataField(table, name);
        fields.add(field);
        table.fieldChanged();
        return field;
    }

    public MetadataField findField(String name) {
        for (MetadataField f : fields) {
            if (f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    public int size() {
        return fields.size();
    }

    public MetadataField get(int index) {
        return fields.get(index);
    }

    public List<MetadataField> asList() {
        return Collections.unmodifiableList(fields);
    }
}
