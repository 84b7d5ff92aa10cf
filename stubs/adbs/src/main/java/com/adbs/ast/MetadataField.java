// Stand-in for com.adbs.ast.MetadataField (commercial SQL query builder, no registry serves it): a column of a table in the database metadata.
package com.adbs.ast;

import java.sql.JDBCType;

/**
 * A column of a {@link MetadataTable}: its name, its type (a {@link java.sql.Types} code) and
 * whether it belongs to the primary key.
 */
public class MetadataField extends MetadataObject {

    private final MetadataTable table;
    private final String name;
    private int fieldType = java.sql.Types.OTHER;
    private boolean primaryKey;

    MetadataField(MetadataTable table, String name) {
        this.table = table;
        this.name = name;
        addChangeListener(table::fieldChanged);
    }

    public MetadataTable getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public int getFieldType() {
        return fieldType;
    }

    /**
     * @param fieldType a {@link java.sql.Types} code
     */
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
        changed();
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
        changed();
    }

    /**
     * @return the name of the field's type, e.g. "VARCHAR"
     */
    public String getFieldTypeName() {
        try {
            return JDBCType.valueOf(fieldType).getName();
        } catch (IllegalArgumentException e) {
            return Integer.toString(fieldType);
        }
    }

    @Override
    public String toString() {
        return name + " (" + getFieldTypeName() + (primaryKey ? ", key" : "") + ")";
    }
}
