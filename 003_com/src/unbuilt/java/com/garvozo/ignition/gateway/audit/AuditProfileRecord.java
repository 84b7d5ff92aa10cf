/*
 * Persistent record for one audit profile, whose schema is built from the static field descriptors
 * below, all registered on META. The getters read this row's values through those shared
 * descriptors. The settings form shows Name, Description and Retention through the Main category,
 * while Type stays hidden.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import fenmevik.dataset.SFieldFlags;

public class AuditProfileRecord extends PersistentRecord {
    /**
     * Record metadata, stored in the "AuditProfiles" table.
     */
    public static final RecordMeta<AuditProfileRecord> META = new RecordMeta<>(AuditProfileRecord.class, "AuditProfiles");

    public static final IdentityField Id = new IdentityField(META);
    /**
     * Required, unique across profiles, and restricted by CharValidator.STRICT.
     */
    public static final StringField Name = new StringField(META, "Name",
                                                          SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true)
                                                                                                           .addValidator(CharValidator.STRICT);

    /**
     * Required, yet hidden and left out of Main, so its value has to be set by code rather than
     * through the settings form.
     */
    public static final StringField Type = new StringField(META, "Type",
                                                          SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    public static final StringField Description = new StringField(META, "Description",
                                                          SFieldFlags.SDESCRIPTIVE).setWide();

    /**
     * Required; a new record starts at 90.
     */
    public static final IntField Retention  = new IntField(META, "Retention", SFieldFlags.SMANDATORY).setDefault(90);

    /**
     * Fields shown in the main category of the settings form.
     */
    static final Category Main = new Category("AuditProfileRecord.Category.Main", 0)
        .include(Name, Description, Retention);

    static {
        // Static initializers run in textual order, so Type has already been constructed when this
        // block runs once at class load.
        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta()
    {
        return META;
    }


    public Long getId ()
    {
        return getLong(Id);
    }

    public String getName ()
    {
        return getString(Name);
    }

    public String getDescription ()
    {
        return getString(Description);
    }

    public String getType ()
    {
        return getString(Type);
    }

    /**
     * Returns a primitive int, unlike the boxed Long that getId returns.
     */
    public int getRetention () { return getInt(Retention); }



}
