/*
 * Describes the stored settings of one audit profile: a generated id, a unique name, the profile
 * type id, a description and a retention count. Getters read each column back from the record.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import org.apache.wicket.validation.validator.RangeValidator;

import fenmevik.dataset.SFieldFlags;

public class AuditProfileRecord extends PersistentRecord {
    public static final RecordMeta<AuditProfileRecord> META = new RecordMeta<AuditProfileRecord>(
        AuditProfileRecord.class, "AuditProfiles");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * The name must be present, must be unique across all profiles and must pass
     * CharValidator.STRICT.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).
        setUnique(true).addValidator(CharValidator.STRICT);

    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).
        setWide();

    /**
     * Retention is mandatory and defaults to 90. The validator limits it to 1 through
     * Integer.MAX_VALUE, so zero or negative values are refused on input.
     */
    public static final IntField Retention = new IntField(META, "Retention", SFieldFlags.SMANDATORY).
        setDefault(90).addValidator(new RangeValidator<Integer>(1, Integer.MAX_VALUE));

    /**
     * The Main category groups the fields a user edits. Type is left out here, and the static
     * block below also hides it on forms, so the type cannot be chosen on the edit form.
     */
    static final Category Main = new Category("AuditProfileRecord.Category.Main", 0).
        include(Name, Description, Retention);

    /**
     * Hide Type from edit forms.
     */
    static {
        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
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

    public int getRetention() {
        return getInt(Retention);
    }
}
