/*
 * Maps the Edge system settings to a persistent record. The static fields define its columns
 * against META, and the instance getters read the current record's values through the inherited
 * PersistentRecord accessors. TagProviderId holds the raw provider id, while the TagProvider
 * reference field uses that id to reach the linked TagProviderSettingsRecord.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SQueryMode;

public class EdgeSystemPropertiesRecord extends PersistentRecord {

    /**
     * Stored through the VisualizationName EnumField. It is a distinct type from
     * EdgeSystemProperties.Visualization even though the constants match, so values must be mapped
     * by name between them.
     */
    public enum Visualization {
        VISION,
        PERSPECTIVE
    }

    /**
     * Every field below is built with this META as its owner, and getMeta returns it, so all
     * instances describe the same record named EdgeSystemProps.
     */
    public static final RecordMeta<EdgeSystemPropertiesRecord> META =
        new RecordMeta<>(EdgeSystemPropertiesRecord.class, "EdgeSystemProps");



    public static final LongField Id = new LongField(META, "Id", SFieldFlags.SPRIMARY_KEY);
    public static final StringField ProjectName = new StringField(META, "ProjectName", SFieldFlags.SMANDATORY)
        .setDefault("Edge");

    public static final LongField TagProviderId = new LongField(META, "TagProviderId", SFieldFlags.SMANDATORY)
        .setDefault(1000002L);

    /**
     * Ties the TagProviderId column to TagProviderSettingsRecord, so the stored id can be followed
     * to the provider's settings.
     */
    public static final ReferenceField<TagProviderSettingsRecord> TagProvider =
        new ReferenceField<>(META, TagProviderSettingsRecord.META, "TagProvider", TagProviderId);

    public static final BlobField ReadPermissions = new BlobField(META, "ReadPermissions");

    public static final BlobField WritePermissions = new BlobField(META, "WritePermissions");

    public static final BooleanField ReadOnly = new BooleanField(META, "ReadOnly");

    public static final BlobField EditPermissions = new BlobField(META, "EditPermissions");

    public static final StringField HistorianName = new StringField(META, "HistorianName", SFieldFlags.SMANDATORY)
        .setDefault("Edge Historian");

    public static final EnumField<Visualization> VisualizationName = new EnumField<>(META, "VisualizationName", Visualization.class, SFieldFlags.SMANDATORY)
        .setDefault(Visualization.VISION);


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getEdgeTagProviderName() {
        // Follows the TagProvider reference in read-only query mode. When no matching provider
        // record is found, the method returns null instead of throwing.
        TagProviderSettingsRecord rec = findReference(TagProvider, SQueryMode.SREAD_ONLY);
        return rec == null ? null : rec.getName();
    }

    /**
     * Returns the stored id directly, without the lookup that getEdgeTagProviderName performs.
     */
    public Long getEdgeTagProviderId() {
        return getLong(TagProviderId);
    }

    public String getEdgeProjectName() {
        return getString(ProjectName);
    }

    public String getEdgeHistorianName() {
        return getString(HistorianName);
    }

    public Visualization getVisualizationName() {
        return getEnum(VisualizationName);
    }
}
