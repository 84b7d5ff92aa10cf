/*
 * Maps one row of the AlertNotificationProfiles table to typed field descriptors, each declared
 * once as a static field tied to META. Getters read values through the PersistentRecord accessors.
 * The static block sets how the severity and type fields appear in forms, and two categories group
 * the visible fields.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.editors.EnumEditorSource;

import fenmevik.dataset.SFieldFlags;

public class AlertNotificationProfileRecord extends PersistentRecord {

    /**
     * META binds this class to its table name and must stay ahead of the fields below, since each
     * field constructor receives it and would see null if it were declared later.
     */
    public static final RecordMeta<AlertNotificationProfileRecord> META =
        new RecordMeta<>(AlertNotificationProfileRecord.class, "AlertNotificationProfiles");

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField Name = new StringField(META, "Name",
        new SFieldFlags[]{SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE});

    public static final StringField Description = new StringField(META, "Description",
        new SFieldFlags[]{SFieldFlags.SDESCRIPTIVE});

    /**
     * A new record starts enabled unless the flag is set otherwise.
     */
    public static final BooleanField Enabled = new BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE).setDefault(true);

    /**
     * Type is mandatory but belongs to no category, and the static block hides it from forms.
     */
    public static final StringField Type = new StringField(META, "Type",
        new SFieldFlags[]{SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE});

    /**
     * System, Path and StateName carry no flags, so unlike Name and Type they are not mandatory.
     */
    public static final StringField System = new StringField(META, "System");
    public static final StringField Path = new StringField(META, "Path");
    public static final StringField StateName = new StringField(META, "StateName");

    public static final EnumField<AlertSeverity> MinSeverity = new EnumField<>(META, "MinSeverity", AlertSeverity.class);
    public static final EnumField<AlertSeverity> MaxSeverity = new EnumField<>(META, "MaxSeverity", AlertSeverity.class);

    /**
     * Main groups the name, description and enabled flag, while Criteria groups the match fields
     * and the severity bounds.
     */
    static final Category Main = new Category("AlertNotificationProfileRecord.Category.Main", 0)
        .include(Name, Description, Enabled);

    static final Category Criteria = new Category("AlertNotificationProfileRecord.Category.Criteria", 1, true)
        .include(System, Path, StateName, MinSeverity, MaxSeverity);

    static {
        // Both severity fields are given an EnumEditorSource as their form editor.
        MinSeverity.getFormMeta().setEditorSource(new EnumEditorSource());
        MaxSeverity.getFormMeta().setEditorSource(new EnumEditorSource());

        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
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
     * before using the bound.
     */
    public AlertSeverity getMaxSeverity() {
        return getEnum(MaxSeverity);
    }

    public boolean isEnabled() {
        return getBoolean(Enabled);
    }

}
