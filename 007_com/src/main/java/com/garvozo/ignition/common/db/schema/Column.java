/*
 * Describes one table column by name and data type, with a direction that starts as INOUT and an
 * optional set of flags such as primary key or not-null that is created on the first addProperty
 * call.
 */
package com.garvozo.ignition.common.db.schema;

import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Represents a column of a table in the metadata of a database.
 */
public class Column implements Serializable {
    private String name;
    private DataType type;
    /**
     * May be null when no properties were given; containsProperty treats null as an empty set.
     */
    private EnumSet<ColumnProperty> properties;
    private ColumnDirection direction = ColumnDirection.INOUT;

    public Column(String name, DataType type) {
        this(name, type, null);
    }

    public Column(String name, DataType type, EnumSet<ColumnProperty> properties) {
        this.name = name;
        this.type = type;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return type;
    }

    public ColumnDirection getDirection() {
        return direction;
    }

    public void setDirection(ColumnDirection direction) {
        this.direction = direction;
    }

    public void addProperty(ColumnProperty prop) {
        if (properties == null) {
            properties = EnumSet.of(prop);
        } else {
            // Adds to the same set object that was passed to the constructor, so any caller
            // holding that EnumSet sees the change.
            properties.add(prop);
        }
    }

    public boolean containsProperty(ColumnProperty prop) {
        return properties != null && properties.contains(prop);
    }

    @Override
    public String toString() {
        return getName();
    }
}
