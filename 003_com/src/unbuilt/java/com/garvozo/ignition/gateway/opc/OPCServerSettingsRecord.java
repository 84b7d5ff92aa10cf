/*
 * Persistent record for one configured OPC server connection, stored in the "OPCServers" table
 * described by META. The static fields declare the columns and their flags, and the Main category
 * groups the fields shown together in the settings form. The accessors read and write column
 * values through the inherited PersistentRecord getters and setters.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class OPCServerSettingsRecord extends PersistentRecord {

    public static final RecordMeta<OPCServerSettingsRecord> META = new RecordMeta<>(OPCServerSettingsRecord.class,
        "OPCServers");

    public static final IdentityField Id = new IdentityField(META);
    /**
     * Mandatory and declared unique across records.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
    /**
     * Holds the connection type id; it is mandatory but left out of the Main category and hidden
     * in forms by the static block below.
     */
    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("");
    public static final BooleanField ReadOnly = new BooleanField(META, "ReadOnly", SFieldFlags.SDESCRIPTIVE).setDefault(false);

    static final Category Main = new Category("OPCServerSettingsRecord.Category.Main", 0).include(Name, Description, ReadOnly);

    static {
        Type.getFormMeta().setVisible(false);
    }

    @Override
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
     * Reads the ReadOnly column, which is declared with a default of false.
     */
    public boolean isServerReadOnly() {
        return getBoolean(ReadOnly);
    }

}
