/*
 * Persistent record holding the configuration of one tag provider, the value passed to
 * SQLTagProviderType.createNewProvider. It mirrors the history provider record, with three
 * differences: Name is marked unique, Type is flagged descriptive, and the Name editor gets a
 * shared editor source. Fields are static and bound to META. The static block changes their form
 * settings once, at class load, and the getters read values through the base record.
 */
package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.editors.ProviderTextFieldEditorSource;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import fenmevik.dataset.SFieldFlags;

public class SQLTagProviderRecord extends PersistentRecord {
    public static final RecordMeta<SQLTagProviderRecord> META = new RecordMeta<>(SQLTagProviderRecord.class, "SQLTagProvider");

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField Name =
            new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
                    .setUnique(true).setDefault("NewProvider")
                    .addValidator(new CharValidator(false, "@\\-"));

    public static final StringField Type =
            new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    public static final StringField Description =
            new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
                    .setDefault("").setMultiLine();


    /**
     * Only Name and Description appear in the main category; the static block below also hides
     * Type from the form.
     */
    static final Category Main = new Category("SQLTagProviderRecord.Category.Main", 0)
            .include(Name, Description);

    static {
        Name.getFormMeta().setShowDefault(false);
        // Every record's Name editor uses the one instance returned by getSharedInstance rather
        // than its own.
        Name.getFormMeta().setEditorSource(ProviderTextFieldEditorSource.getSharedInstance());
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

    public String getType() {
        return getString(Type);
    }
}
