/*
 * Persistent settings record for one tag provider. Static field descriptors bound to META define
 * the stored values, their defaults and their validation. Two categories group the fields a form
 * shows, and the static block adjusts their form metadata. The getters read values through the
 * PersistentRecord accessors, and getNamedId combines the stored provider UUID string with the
 * name.
 */
package com.garvozo.ignition.gateway.tags.api;

import static fenmevik.dataset.SFieldFlags.SDESCRIPTIVE;
import static fenmevik.dataset.SFieldFlags.SMANDATORY;

import com.garvozo.ignition.common.NamedId;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.editors.ProviderTextFieldEditorSource;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class TagProviderSettingsRecord extends PersistentRecord {

    public static final RecordMeta<TagProviderSettingsRecord> META = new RecordMeta<>(
        TagProviderSettingsRecord.class, "TagProviderSettings");

    public static final IdentityField ID = new IdentityField(META);

    public static final StringField NAME = new StringField(META, "Name", SMANDATORY, SDESCRIPTIVE)
        .setUnique(true)
        .setDefault("NewProvider")
        .addValidator(new CharValidator(false, "@\\-"));

    /**
     * Each new record defaults to a random UUID string, which getNamedId later parses back into a
     * UUID.
     */
    public static final StringField PROVIDER_ID = new StringField(META, "ProviderId", SMANDATORY)
        .setDefaultSupplier(() -> UUID.randomUUID().toString());

    public static final StringField DESCRIPTION = new StringField(META, "Description", SDESCRIPTIVE)
        .setDefault("")
        .setMultiLine();

    public static final BooleanField ENABLED = new BooleanField(META, "Enabled", SDESCRIPTIVE)
        .setDefault(true);

    /**
     * Mandatory but with no default, and hidden in the form below, so whatever creates the record
     * has to fill it.
     */
    public static final StringField TYPE_ID = new StringField(META, "TypeId", SMANDATORY, SDESCRIPTIVE);

    public static final BooleanField ALLOW_BACKFILL = new BooleanField(META, "AllowBackfill").setDefault(false);

    /**
     * Main holds NAME, DESCRIPTION and ENABLED, and Advanced holds ALLOW_BACKFILL. PROVIDER_ID and
     * TYPE_ID belong to neither category and are made invisible in the static block.
     */
    static final Category Main = new Category("TagProviderSettingsRecord.Category.Main", 0)
        .include(NAME, DESCRIPTION, ENABLED);

    static final Category Advanced = new Category("TagProviderSettingsRecord.Category.Advanced", 1, true)
        .include(ALLOW_BACKFILL);

    static {
        // Static initializers run in textual order, so the fields above already exist when this
        // block adjusts their form metadata.
        NAME.getFormMeta().setShowDefault(false);
        NAME.getFormMeta().setEditorSource(ProviderTextFieldEditorSource.getSharedInstance());
        PROVIDER_ID.getFormMeta().setVisible(false);
        TYPE_ID.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(ID);
    }

    public NamedId getNamedId() {
        String idStr = getString(PROVIDER_ID);

        // A blank id, meaning null, empty or whitespace, is treated as absent. NamedId.from then
        // gets a null UUID instead of UUID.fromString failing on it.
        if (StringUtils.isBlank(idStr)) {
            idStr = null;
        }

        UUID id = null;
        if (idStr != null) {
            // A non-blank value that is not a valid UUID makes UUID.fromString throw
            // IllegalArgumentException.
            id = UUID.fromString(idStr);
        }

        return NamedId.from(id, getString(NAME));
    }

    public String getName() {
        return getString(NAME);
    }

    public String getDescription() {
        return getString(DESCRIPTION);
    }

    public boolean isEnabled() {
        return getBoolean(ENABLED);
    }

    public String getTypeId() {
        return getString(TYPE_ID);
    }

    public boolean getAllowBackfill() {
        return getBoolean(ALLOW_BACKFILL);
    }
}
