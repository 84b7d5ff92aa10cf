package com.garvozo.ignition.gateway.db.schema;

import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.ColumnProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Currently wraps a collection to save a little work looking through a list of columns.
 */
public class ColumnList extends ArrayList<Column> {

    /**
     * Keys are lower-cased names, so lookups must lower-case too; two columns differing only in
     * case collapse to one entry, the later one winning.
     */
    public Map<String, Column> getColumnNameMap() {
        Map<String, Column> map = new HashMap<String, Column>();
        // Locks on this list, which only guards against writers that also synchronize on it; plain
        // ArrayList methods do not.
        synchronized (this) {
            for(Column c : this)
                map.put(c.getName().toLowerCase(), c);
        }
        return map;
    }

    /** Get the column which is set with auto increment, null if none */
    public Column getAutoIncrement() { return findPropertySingleton(ColumnProperty.AutoIncrement); }

    /** Get all the columns which form the primary key */
    public List<Column> getPrimaryKey() { return findProperty(ColumnProperty.PrimaryKey); }

    /** Tests for a property which should only occur once */
    private Column findPropertySingleton(ColumnProperty prop) {
        // Returns the first match in list order, so if several columns carry the property the rest
        // are ignored.
        synchronized (this) {
            for(Column c : this) {
                if (c.containsProperty(prop))
                    return c;
            }
        }

        return null;
    }

    /** Finds all columns that contain a property */
    private List<Column> findProperty(ColumnProperty prop) {
        // Always returns a new list, empty rather than null when no column matches.
        List<Column> ret = new ArrayList<Column>();
        synchronized (this) {
            for (Column c : this) {
                if (c.containsProperty(prop))
                    ret.add(c);
            }
        }

        return ret;
    }
}
