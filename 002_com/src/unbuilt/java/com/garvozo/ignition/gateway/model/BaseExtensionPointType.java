/*
 * Partial ExtensionPointType that stores the id, name key and description key given to its
 * constructor and supplies defaults: always enabled, no config panel, no record actions and no
 * cleanup when a record is destroyed. Subclasses must still supply getSettingsRecordType, from
 * which both the foreign key and the profile settings lookup are derived.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.markup.repeater.RepeatingView;

import fenmevik.dataset.SQuery;

public abstract class BaseExtensionPointType implements ExtensionPointType {
    protected String typeId;
    protected String name;
    protected String description;

    public BaseExtensionPointType(String id, String nameKey, String descriptionKey) {
        typeId = id;
        name = nameKey;
        description = descriptionKey;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Looks up the field named Profile on the settings record type and casts it to ReferenceField;
     * returns null when there is no settings type.
     */
    public ReferenceField<?> getSettingsRecordForeignKey() {
        RecordMeta<?> recordMeta = getSettingsRecordType();
        if (recordMeta != null)
            return (ReferenceField<?>) recordMeta.getField("Profile");
        return null;
    }

    public ConfigPanel newRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {
        return null;
    }

    public List<AbstractRecordInstanceAction<? extends PersistentRecord>> getRecordInstanceActions(RepeatingView repeatingView, IConfigPage page, ConfigPanel parentPanel, PersistentRecord record, PersistentRecord subRecord) {
        return null;
    }

    public void onRecordDestroyed(PersistenceSession session, PersistentRecord mainRecord, PersistentRecord subRecord) {

    }

    /**
     * Returns 0 for every pair, so all types compare as equal under natural ordering.
     */
    public int compareTo(ExtensionPointType other) {
        return 0;
    }

    /**
     * Returns the single settings record whose Profile reference equals profileRecord, or null
     * when there is no settings type or foreign key; the result is cast unchecked to whatever T
     * the caller expects.
     */
    protected <T> T findProfileSettingsRecord(GatewayContext context, PersistentRecord profileRecord) {
        if (getSettingsRecordType() == null || getSettingsRecordForeignKey() == null)
            return null;

        final PersistenceInterface persistence = context.getPersistenceInterface();

        final SQuery q = new SQuery(getSettingsRecordType()).eq(getSettingsRecordForeignKey(), profileRecord);
        return (T) persistence.queryOne(q);
    }
}
