/*
 * Persistent record for a saved tag query search: an identity id, a name, a query string and a
 * column configuration string, stored under the "TagReportSearch" record meta. Its getters and
 * setters read and write these fields through PersistentRecord's typed accessors.
 */
package com.garvozo.ignition.gateway.tags.runtime.query;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class TagQuerySearchRecord extends PersistentRecord {

    /**
     * Every field below registers against this meta, which ties the class to its stored record
     * name.
     */
    public static final RecordMeta<TagQuerySearchRecord> META = new RecordMeta<>(
        TagQuerySearchRecord.class,
        "TagReportSearch"
    );

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField Name = new StringField(META, "Name", new SFieldFlags[0]);

    /**
     * Query and ColumnConfig pass an explicit length limit, while Name uses the StringField
     * default.
     */
    public static final StringField Query = new StringField(META, "Query", 268435455, new SFieldFlags[0]);

    public static final StringField ColumnConfig = new StringField(META, "ColumnConfig", 268435455, new SFieldFlags[0]);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public void setName(String name) {
        setString(Name, name);
    }

    public void setQuery(String query) {
        setString(Query, query);
    }

    public void setColumnConfig(String columnConfig) {
        setString(ColumnConfig, columnConfig);
    }

    /**
     * Reads the identity field as an int.
     */
    public int getId() {
        return getInt(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getQuery() {
        return getString(Query);
    }

    public String getColumnConfig() {
        return getString(ColumnConfig);
    }
}
