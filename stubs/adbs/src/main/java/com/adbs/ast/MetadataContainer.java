// Part of the stand-in for the commercial SQL query builder's metadata (com.adbs.ast, no registry serves it): the tables of the database.
package com.adbs.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tables of the database the query builder offers, in the order they were added.
 */
public class MetadataContainer extends MetadataObject {

    private final List<MetadataTable> tables = new ArrayList<>();

    /**
     * Adds a table.
     *
     * @param schema  its schema, or null
     * @param system  whether it is a system table
     * @param catalog its catalog (database), or null
     */
    public MetadataTable addTable(String schema, String name, boolean system, String catalog) {
        MetadataTable table = new MetadataTable(schema, name, system, catalog);
        table.addChangeListener(this::changed);
        tables.add(table);
        changed();
        return table;
    }

    public void clear() {
        tables.clear();
        changed();
    }

    public List<MetadataTable> getTables() {
        return Collections.unmodifiableList(tables);
    }

    /**
     * @return the table of that name (ignoring case and schema), or null
     */
    public MetadataTable findTable(String name) {
        for (MetadataTable t : tables) {
            if (t.getName().equalsIgnoreCase(name) || t.toString().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }
}
