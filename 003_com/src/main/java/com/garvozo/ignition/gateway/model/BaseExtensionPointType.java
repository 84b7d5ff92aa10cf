/*
 * Default base for extension point types. It holds a type id plus name and description resource
 * keys, reports itself enabled, and supplies empty hooks for config panels, per-row actions and
 * record destruction. Subclasses supply the settings record type. From that type the base finds
 * the foreign key to the profile record, and it fetches a profile's settings record in a
 * persistence session that it opens and closes itself.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.repeater.RepeatingView;

import fenmevik.dataset.SQuery;

public abstract class BaseExtensionPointType implements ExtensionPointType {
    protected String typeId;
    protected String name;
    protected String description;

    /**
     * Name and description receive resource keys, so their getters return keys, not display text.
     */
    public BaseExtensionPointType(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
        this.name = nameKey;
        this.description = descriptionKey;
    }

    public String getTypeId() {
        return this.typeId;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Looks up the settings record's field named "Profile" and casts it to a reference field
     * without a check; a field of another kind throws ClassCastException here. Null is returned
     * directly when the subclass gives no settings record type.
     */
    public ReferenceField<?> getSettingsRecordForeignKey() {
        RecordMeta<?> meta = this.getSettingsRecordType();
        if (meta != null) {
            ReferenceField<? extends PersistentRecord> field = (ReferenceField)meta.getField("Profile");
            return field;
        } else {
            return null;
        }
    }

    public ConfigPanel newRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {
        return null;
    }

    public void addRecordInstanceActions(RepeatingView cellItem, IConfigPage configPage, ConfigPanel parentPanel, PersistentRecord mainRecord, PersistentRecord settingsRecord) {
    }

    public void onRecordDestroyed(PersistenceSession session, PersistentRecord mainRecord, PersistentRecord settingsRecord) {
    }

    /**
     * Returns 0 for every pair, so all types rank equal and a stable sort keeps them in their
     * incoming order.
     */
    public int compareTo(ExtensionPointType o) {
        return 0;
    }

    /**
     * Returns null when there is no settings type or no foreign key. Otherwise it opens a session
     * on the profile's own data set and queries the single settings record whose foreign key
     * equals the given profile. The result is cast to the caller's T without a check.
     */
    protected <T> T findProfileSettingsRecord(GatewayContext context, PersistentRecord profile) {
        if (this.getSettingsRecordType() != null && this.getSettingsRecordForeignKey() != null) {
            PersistenceSession session = context.getPersistenceInterface().getSession(profile.getDataSet());

            try {
                return (T) session.queryOne(new SQuery(this.getSettingsRecordType()).eq(this.getSettingsRecordForeignKey(), profile));
            } finally {
                session.commitAndDetachDataSet();
                session.close();
            }
        } else {
            return null;
        }
    }
}
