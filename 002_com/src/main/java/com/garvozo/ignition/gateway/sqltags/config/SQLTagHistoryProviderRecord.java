/*
 * Persistent record holding the configuration of one tag history provider, the value passed to
 * SQLTagHistoryProviderType.createHistoryProvider. Static field objects describe each column
 * against the shared META. The static block adjusts their form settings once, at class load. The
 * getters read the current values through the base record.
 */
package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import fenmevik.dataset.SFieldFlags;

public class SQLTagHistoryProviderRecord extends PersistentRecord {
    public static final RecordMeta<SQLTagHistoryProviderRecord> META = new RecordMeta<>(SQLTagHistoryProviderRecord.class, "TagHistoryProviderEP");

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField Name =
            new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
                .setDefault("New History Provider")
                .addValidator(new CharValidator(false, "@\\-"));

    public static final StringField Type =
            new StringField(META, "Type", SFieldFlags.SMANDATORY);

    public static final StringField Description =
            new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
                    .setDefault("").setMultiLine();


    /**
     * Groups Name and Description on the main form; Type is left out of this category.
     */
    static final Category Main = new Category("SQLTagHistoryProviderRecord.Category.Main", 0)
            .include(Name, Description);

    static {
        // Runs after the field initializers above, in textual order, so Name and Type are already
        // built when their form settings are changed here.
        Name.getFormMeta().setShowDefault(false);
        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        // Every instance reports the same static META that the fields were bound to.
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
