/*
 * Maps the SCHEDULE_PROFILES table, whose rows carry the identity, name, type and description
 * shared by basic and composite schedules. Those tables point back here through this table's ID.
 * The getters read single columns, and only getType substitutes a default.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * This class reads/writes the SCHEDULE_PROFILES table to the db
 */
public class ScheduleProfileRecord extends PersistentRecord {

    public static final RecordMeta<ScheduleProfileRecord> META =
        new RecordMeta<>(ScheduleProfileRecord.class, "SCHEDULE_PROFILES");

    /**
     * The generated id is the value the basic and composite tables store as their primary key.
     */
    public static final IdentityField ID =
        new IdentityField(META);

    public static final StringField Name =
        new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);

    public static final StringField Type =
        new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault("basic schedule");

    public static final StringField Description =
        new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE);


    static {
        Type.getFormMeta().setVisible(false);
    }


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * A null Type yields the field default "basic schedule", so a profile saved without a type
     * reads as basic.
     */
    public String getType() {
        String value = getString(Type);
        if (value != null) {
            return value;
        } else {
            return Type.getDefault();
        }
    }

    public String getName() {
        return getString(Name);
    }

    public String getDescription() {
        return getString(Description);
    }

    /**
     * Returns the identity value that the other schedule tables use as their key.
     */
    public long getId() {
        return getLong(ID);
    }
}
