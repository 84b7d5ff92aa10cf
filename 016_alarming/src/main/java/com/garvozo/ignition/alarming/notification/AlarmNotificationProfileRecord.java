/*
 * Describes the stored row for an alarm notification profile. The static META and field objects
 * define the table and its columns, and each instance reads its values through the typed getters
 * below. Declaration order matters, because every field is built against META.
 */
package com.garvozo.ignition.alarming.notification;

import static fenmevik.dataset.SFieldFlags.SDESCRIPTIVE;
import static fenmevik.dataset.SFieldFlags.SMANDATORY;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

/**
 * <p>A record representing an Alarm Notification Profile in the database.</p>
 */
public class AlarmNotificationProfileRecord extends PersistentRecord {

    /**
     * Table metadata for "AlarmNotificationProfiles". It must stay above the fields, because
     * static initializers run top to bottom and a field declared earlier would receive a null
     * META.
     */
    public static final RecordMeta<AlarmNotificationProfileRecord> META = new RecordMeta<>(AlarmNotificationProfileRecord.class, "AlarmNotificationProfiles");

    public static final IdentityField Id = new IdentityField(META);
    /**
     * Mandatory and marked unique, so each profile name may appear only once in the table.
     */
    public static final StringField Name = new StringField(META, "Name", SMANDATORY, SDESCRIPTIVE).setUnique(true);
    public static final StringField Description = new StringField(META, "Description", SDESCRIPTIVE).setDefault("");
    public static final BooleanField Enabled = new BooleanField(META, "Enabled", SDESCRIPTIVE).setDefault(true);
    public static final StringField Type = new StringField(META, "Type", SMANDATORY, SDESCRIPTIVE);

    /**
     * New rows start as false, and like Type it is kept out of the Main category.
     */
    public static final BooleanField Migrated = new BooleanField(META, "Migrated")
        .setDefault(false);

    /**
     * Groups Name, Description and Enabled for editing, leaving out Type and Migrated.
     */
    static final Category Main = new Category("AlarmNotificationProfileRecord.Category.Main", 0).include(Name, Description, Enabled);

    static {
        // Runs after Type is initialized, since static blocks follow declaration order. It hides
        // Type on the form while the field stays mandatory.
        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        // Uses the boxed getter, so the id comes back as a Long rather than a primitive long.
        return getLongObj(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getType() {
        return getString(Type);
    }


    public boolean isEnabled() {
        return getBoolean(Enabled);
    }

}
