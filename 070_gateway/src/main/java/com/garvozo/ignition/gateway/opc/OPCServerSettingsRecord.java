/*
 * Maps a stored table of OPC server entries onto static field descriptors, all built against one
 * shared metadata object, and wraps them in typed getters and setters. Each accessor passes its
 * static field constant to a base-class get or set helper, so these constants are the only link
 * between the Java properties and the stored columns. META is declared first because static fields
 * initialise in order and every descriptor is constructed against it.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import static java.lang.Boolean.FALSE;
import static fenmevik.dataset.SFieldFlags.SDESCRIPTIVE;
import static fenmevik.dataset.SFieldFlags.SMANDATORY;

/**
 * This record class defines the db structure for server settings data.
 */
@Deprecated(since = "8.3.0")
public class OPCServerSettingsRecord extends PersistentRecord {

    /**
     * Ties this class to the table named OPCServers; every field constant below registers itself
     * against this object.
     */
    public static final RecordMeta<OPCServerSettingsRecord> META =
        new RecordMeta<>(OPCServerSettingsRecord.class, "OPCServers");
    public static final IdentityField Id = new IdentityField(META);
    /**
     * setUnique(true) means no two rows may share a Name, on top of the SMANDATORY flag.
     */
    public static final StringField Name = new StringField(META, "Name", SMANDATORY, SDESCRIPTIVE).setUnique(true);
    public static final StringField Type = new StringField(META, "Type", SMANDATORY, SDESCRIPTIVE);
    /**
     * New rows get an empty string here when no description is set.
     */
    public static final StringField Description = new StringField(META, "Description", SDESCRIPTIVE).setDefault("");
    /**
     * Defaults to FALSE, so a row created without a value reads as writable.
     */
    public static final BooleanField ReadOnly = new BooleanField(META, "ReadOnly", SDESCRIPTIVE).setDefault(FALSE);
    public static final BooleanField MIGRATED = new BooleanField(META, "Migrated");

    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLongObj(Id);
    }

    public void setId(Long id) {
        setLong(Id, id);
    }

    public String getName() {
        return getString(Name);
    }

    public void setName(String name) {
        setString(Name, name);
    }

    public String getDescription() {
        return getString(Description);
    }

    public void setDescription(String desc) {
        setString(Description, desc);
    }

    public String getType() {
        return getString(Type);
    }

    public void setType(String type) {
        setString(Type, type);
    }

    /**
     * Returns a primitive and has no matching setter; the value comes from the ReadOnly column,
     * which defaults to FALSE.
     */
    public boolean isServerReadOnly(){
        return getBoolean(ReadOnly);
    }

}
