/*
 * Declares, as static descriptors over META, one settings row per database audit profile. The row
 * holds the profile it belongs to, the datasource that holds the events, whether pruning and table
 * creation are on, and the name of the table and of each of its columns. Every name column has a
 * default, so a row that leaves one unset gets the name passed to its setDefault call.
 */
package com.garvozo.ignition.gateway.audit.records;

import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * The settings row of an audit profile that stores its events in a database table, keyed by the id
 * of its {@link AuditProfileRecord}: the datasource, the table and its columns. Read only to
 * migrate the profile into a resource, where each field keeps its name.
 */
@Deprecated(since = "8.3.0")
public class DatasourceAuditProfileProperties extends PersistentRecord {

    /**
     * Declared first because each field below is built against it, and static fields initialise in
     * textual order.
     */
    public static final RecordMeta<DatasourceAuditProfileProperties> META =
        new RecordMeta<>(DatasourceAuditProfileProperties.class, "DatasourceAuditProfileProperties");

    /**
     * The primary key flag allows one row per profile; Profile resolves this id to the
     * AuditProfileRecord.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<AuditProfileRecord> Profile =
        new ReferenceField<>(META, AuditProfileRecord.META, "Profile", ProfileId);

    /**
     * Mandatory, so a row must name a datasource; Datasource resolves the id to its
     * DatasourceRecord.
     */
    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY);
    public static final ReferenceField<DatasourceRecord> Datasource =
        new ReferenceField<>(META, DatasourceRecord.META, "Datasource", DatasourceId);

    /**
     * When a row leaves them unset, PruneEnabled reads as off and AutoCreate as on.
     */
    public static final BooleanField PruneEnabled = new BooleanField(META, "PruneEnabled").setDefault(false);
    public static final BooleanField AutoCreate = new BooleanField(META, "AutoCreate").setDefault(true);
    /**
     * The table and column names are plain text and are not checked here; for example, an unset
     * KeyColumn reads as audit_events_id and an unset ActorHostColumn as actor_host.
     */
    public static final StringField TableName = new StringField(META, "TableName").setDefault("audit_events");
    public static final StringField KeyColumn = new StringField(META, "KeyColumn").setDefault("audit_events_id");
    public static final StringField TimestampColumn = new StringField(META, "TimestampColumn").setDefault("event_timestamp");
    public static final StringField ActorColumn = new StringField(META, "ActorColumn").setDefault("actor");
    public static final StringField ActorHostColumn = new StringField(META, "ActorHostColumn").setDefault("actor_host");
    public static final StringField ActionColumn = new StringField(META, "ActionColumn").setDefault("action");
    public static final StringField ActionTargetColumn = new StringField(META, "ActionTargetColumn").setDefault("action_target");
    public static final StringField ActionValueColumn = new StringField(META, "ActionValueColumn").setDefault("action_value");
    public static final StringField StatusCodeColumn = new StringField(META, "StatusCodeColumn").setDefault("status_code");
    public static final StringField OriginatingSystemColumn =
        new StringField(META, "OriginatingSystemColumn").setDefault("originating_system");
    public static final StringField OriginatingContextColumn =
        new StringField(META, "OriginatingContextColumn").setDefault("originating_context");

    /**
     * Returns the shared static META, so every instance reports the same table and fields.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
