// Stand-in for com.adbs.ast.MetadataTable (commercial SQL query builder, no registry serves it): a table in the database metadata.
package com.adbs.ast;

/**
 * A table of the database: its schema, name, whether it is a system table, and its fields.
 */
public class MetadataTable extends MetadataObject {

    private final String schema;
    private final String name;
    private final boolean system;
    private final String catalog;
    private final MetadataFieldList fields = new MetadataFieldList(this);

    MetadataTable(String schema, String name, boolean system, String catalog) {
        this.schema = schema;
        this.name = name;
        this.system = system;
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public boolean isSystem() {
        return system;
    }

    public String getCatalog() {
        return catalog;
    }

    public MetadataFieldList getFields() {
        return fields;
    }

    void fieldChanged() {
        changed();
    }

    @Override
    public String toString() {
        return schema == null || schema.isEmpty() ? name : schema + "." + name;
    }
}
