/*
 * Persistent settings row for one OPC server, stored through RecordMeta under "OPCServers" with an
 * identity id, name, type and description. OPCServerType.createNewOPCServer receives this record
 * to build a server.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class OPCServerSettingsRecord extends PersistentRecord {

    public static final RecordMeta<OPCServerSettingsRecord> META = new RecordMeta<>(OPCServerSettingsRecord.class, "OPCServers");
    public static final IdentityField Id = new IdentityField(META);
    /**
     * Mandatory and marked unique, so the persistence layer is asked to refuse a second server
     * with the same name.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("");

    static {
        // Type is hidden from the edit form, so users don't change it there; setType is how the
        // shown code assigns it.
        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }


    public Long getId() {
        return getLongObj(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getDescription() {
        return getString(Description);
    }

    public String getType() {
        return getString(Type);
    }

    public void setId(Long id) {
        setLong(Id, id);
    }

    public void setName(String name) {
        setString(Name, name);
    }

    public void setDescription(String desc) {
        setString(Description, desc);
    }

    public void setType(String type) {
        setString(Type, type);
    }

    /**
     * Only Name and Description are placed in the Main form category; the hidden Type and the Id
     * are left out.
     */
    static final Category Main = new Category("OPCServerSettingsRecord.Category.Main", 0).include(Name, Description);
}
