/*
 * A list of columns that adds lookups by case-insensitive name and by column property; each lookup
 * iterates while holding the list's own monitor.
 */
package com.garvozo.ignition.gateway.db.schema;

import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.ColumnProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of database columns.
 */
public class ColumnList extends ArrayList<Column> {

    /**
     * Keys are lower-cased names, so names differing only in case collide and the later column in
     * list order wins.
     */
    public Map<String, Column> getColumnNameMap() {
        HashMap<String, Column> map = new HashMap<String, Column>();

        synchronized (this) {
            for (Column c : this) {
                map.put(c.getName().toLowerCase(), c);
            }
        }

        return map;
    }

    /**
     * Returns the first column flagged AutoIncrement, or null when none is.
     */
    public Column getAutoIncrement() {
        return findPropertySingleton(ColumnProperty.AutoIncrement);
    }

    /**
     * Returns every PrimaryKey column in list order, or an empty list, never null.
     */
    public List<Column> getPrimaryKey() {
        return findProperty(ColumnProperty.PrimaryKey);
    }

    private Column findPropertySingleton(ColumnProperty prop) {
        synchronized (this) {
            for (Column c : this) {
                if (c.containsProperty(prop)) {
                    return c;
                }
            }
        }

        return null;
    }

    private List<Column> findProperty(ColumnProperty prop) {
        List<Column> ret = new ArrayList<Column>();

        synchronized (this) {
            for (Column c : this) {
                if (c.containsProperty(prop)) {
                    ret.add(c);
                }
            }
        }

        return ret;
    }
}
