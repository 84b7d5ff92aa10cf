/*
 * Maps one row of the AlertStorageProfiles table to typed field descriptors registered against
 * META. Unlike the notification record, it carries a Retention integer and has a setter for every
 * field, so code can fill a record before storing it. Getters read the same fields back through
 * the PersistentRecord accessors, and the static block hides Type from forms.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class AlertStorageProfileRecord extends PersistentRecord {

    /**
     * META must stay first among the statics, because each field constructor below receives it and
     * would see null if it were declared ahead of it.
     */
    public static final RecordMeta<AlertStorageProfileRecord> META =
        new RecordMeta<>(AlertStorageProfileRecord.class, "AlertStorageProfiles");

    public static final IdentityField Id = new IdentityField(META);


    public static final StringField Name = new StringField(META, "Name",
        new SFieldFlags[]{SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE});
    public static final StringField Description = new StringField(META, "Description",
        new SFieldFlags[]{SFieldFlags.SDESCRIPTIVE});

    /**
     * Type is mandatory yet belongs to no category and is hidden from forms, so it is filled in
     * code through setType.
     */
    public static final StringField Type = new StringField(META, "Type",
        new SFieldFlags[]{SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE});

    /**
     * Retention has no flags and no default here; the Main category groups it beside the name and
     * description.
     */
    public static final IntField Retention = new IntField(META, "Retention");

    public static final StringField System = new StringField(META, "System");
    public static final StringField Path = new StringField(META, "Path");
    public static final StringField StateName = new StringField(META, "StateName");
    public static final EnumField<AlertSeverity> MinSeverity = new EnumField<>(META, "MinSeverity", AlertSeverity.class);
    public static final EnumField<AlertSeverity> MaxSeverity = new EnumField<>(META, "MaxSeverity", AlertSeverity.class);

    static final Category Main = new Category("AlertStorageProfileRecord.Category.Main", 0)
        .include(Name, Description, Retention);

    /**
     * Groups the three match strings and both severity bounds.
     */
    static final Category Filter = new Category("AlertStorageProfileRecord.Category.Filter", 1)
        .include(System, Path, StateName, MinSeverity, MaxSeverity);

    static {
        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Takes a boxed Long, while getId reads the value back as a primitive long.
     */
    public void setId(Long id) {
        setLong(Id, id);
    }

    public void setName(String name) {
        setString(Name, name);
    }

    public void setDescription(String description) {
        setString(Description, description);
    }

    public void setSystem(String system) {
        setString(System, system);
    }

    public void setPath(String path) {
        setString(Path, path);
    }

    public void setStateName(String stateName) {
        setString(StateName, stateName);
    }

    public void setMinSeverity(AlertSeverity minSeverity) {
        setEnum(MinSeverity, minSeverity);
    }

    public void setMaxSeverity(AlertSeverity maxSeverity) {
        setEnum(MaxSeverity, maxSeverity);
    }

    /**
     * Takes a primitive int, while getRetention returns a boxed Integer read through getIntObj.
     */
    public void setRetention(int retention) {
        setInt(Retention, retention);
    }

    /**
     * Fills the mandatory Type field, which forms do not show.
     */
    public void setType(String type) {
        setString(Type, type);
    }

    public long getId() {
        return getLong(Id);
    }

    public String getType() {
        return getString(Type);
    }

    public String getName() {
        return getString(Name);
    }

    public String getDescription() {
        return getString(Description);
    }

    public Integer getRetention() {
        return getIntObj(Retention);
    }

    public String getSystem() {
        return getString(System);
    }

    public String getPath() {
        return getString(Path);
    }

    public String getStateName() {
        return getString(StateName);
    }

    /**
     * An unset field gives null.
     */
    public AlertSeverity getMinSeverity() {
        return getEnum(MinSeverity);
    }

    /**
     * Like getMinSeverity, this gives null when the field is unset, so callers must check for null
     * before comparing severities.
     */
    public AlertSeverity getMaxSeverity() {
        return getEnum(MaxSeverity);
    }

}
