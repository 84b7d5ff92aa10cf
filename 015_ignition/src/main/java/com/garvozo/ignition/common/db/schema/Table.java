package com.garvozo.ignition.common.db.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A database table or stored procedure and its columns or parameters, as read from the database's metadata.
 */
public class Table implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TableType type;
    private final String name;
    private final List<Column> columns = new ArrayList<>();

    public Table(TableType type, String name) {
        this.type = type;
        this.name = name;
    }

    public TableType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the columns (or parameters), in metadata order; the list can be added to
     */
    public List<Column> getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return type + " " + name + columns;
    }
}
