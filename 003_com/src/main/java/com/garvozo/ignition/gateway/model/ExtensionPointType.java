/*
 * Contract for a pluggable type of configuration record. It covers identity and display keys, an
 * enabled flag, an optional settings record type with its foreign key, and hooks to build a config
 * panel, add actions to a record's row and react when a record is destroyed. Types are comparable
 * for ordering and serializable.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.wicket.markup.repeater.RepeatingView;

public interface ExtensionPointType extends Comparable<ExtensionPointType>, Serializable {
    String getTypeId();

    String getName();

    String getDescription();

    boolean isEnabled();

    /**
     * Null when the type has no separate settings record; BaseExtensionPointType then returns null
     * for both the foreign key and the profile settings lookup.
     */
    @Nullable
    RecordMeta<? extends PersistentRecord> getSettingsRecordType();

    /**
     * BaseExtensionPointType finds this key as the settings record's "Profile" field and matches
     * it against the profile record.
     */
    ReferenceField<?> getSettingsRecordForeignKey();

    ConfigPanel newRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel);

    void addRecordInstanceActions(RepeatingView view, IConfigPage configPage, ConfigPanel parentPanel, PersistentRecord mainRecord, PersistentRecord subRecord);

    void onRecordDestroyed(PersistenceSession session, PersistentRecord mainRecord, PersistentRecord subRecord);
}
