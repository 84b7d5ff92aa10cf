/*
 * Maps the EULAS table, whose rows pair a ModuleID string with a CRC long. META and the static
 * column fields declare the table, and the getters read the current row.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class ModuleEulaRecord extends PersistentRecord {

    public static final RecordMeta<ModuleEulaRecord> META = new RecordMeta<>(ModuleEulaRecord.class, "EULAS");

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField ModuleId = new StringField(META, "ModuleID").setDefault("");

    public static final LongField Crc = new LongField(META, "CRC").setDefault(0L);


    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public String getModuleId() {
        return getString(ModuleId);
    }

    /**
     * Boxes the long read from the CRC column; a row created without a value carries the 0L
     * default.
     */
    public Long getCrc() {
        return getLong(Crc);
    }
}
