/*
 * Declares, as static field descriptors over the shared META, the columns of one settings row per
 * database alarm journal, with the default each column takes when a row leaves it unset. Each
 * LongField paired with a ReferenceField stores a foreign id and lets the related record be
 * resolved through it: ProfileId leads to the journal's AlarmJournalRecord and DatasourceId to its
 * DatasourceRecord.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * The settings of a journal that stores events in a database, table "DatabaseJournalSettings",
 * keyed by the id of its {@link AlarmJournalRecord}. Read only to migrate journals into resources.
 */
@Deprecated(since = "8.3")
public class DatabaseJournalRecord extends PersistentRecord {

    /**
     * Declared before the fields because each field is built against it, and static fields
     * initialise in textual order.
     */
    public static final RecordMeta<DatabaseJournalRecord> META =
        new RecordMeta<>(DatabaseJournalRecord.class, "DatabaseJournalSettings");

    /**
     * The primary key flag allows one settings row per journal; Profile resolves the same id to
     * the journal's record.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<AlarmJournalRecord> Profile =
        new ReferenceField<>(META, AlarmJournalRecord.META, "Profile", ProfileId);

    /**
     * Flagged mandatory, unlike the other columns, so a row must name its datasource; Datasource
     * resolves the id to its record.
     */
    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY);
    public static final ReferenceField<DatasourceRecord> Datasource =
        new ReferenceField<>(META, DatasourceRecord.META, "Datasource", DatasourceId);

    public static final EnumField<AlarmPriority> MinPriority =
        new EnumField<>(META, "MinPriority", AlarmPriority.class).setDefault(AlarmPriority.Low);

    public static final BooleanField Store_ShelvedEvents = new BooleanField(META, "Store_ShelvedEvents").setDefault(false);
    public static final BooleanField Store_FromEnabledChange = new BooleanField(META, "Store_FromEnabledChange").setDefault(false);

    /**
     * Four flags for which kinds of event property data are kept; by default only
     * EventData_StatConf is off.
     */
    public static final BooleanField EventData_StatConf = new BooleanField(META, "EventData_StatConf").setDefault(false);
    public static final BooleanField EventData_DynConf = new BooleanField(META, "EventData_DynConf").setDefault(true);
    public static final BooleanField EventData_StatAsscData = new BooleanField(META, "EventData_StatAsscData").setDefault(true);
    public static final BooleanField EventData_DynAsscData = new BooleanField(META, "EventData_DynAsscData").setDefault(true);

    public static final StringField TableName = new StringField(META, "TableName").setDefault("alarm_events");
    public static final StringField DataTableName = new StringField(META, "DataTableName").setDefault("alarm_event_data");

    /**
     * No defaults, so these may be unset and hold raw text; AlarmJournalSettings.Builder's string
     * filter methods turn null or blank text into no patterns, and otherwise split it on commas.
     */
    public static final StringField SourceFilterName = new StringField(META, "Filter_Source");
    public static final StringField PathFilterName = new StringField(META, "Filter_DisplayPath");
    public static final StringField PathOrSourceFilterName = new StringField(META, "Filter_DisplayPathOrSource");

    /**
     * PruneAge counts in PruneAgeUnits, so the defaults 1 and YEAR describe an age of one year;
     * PruningEnabled is a separate flag and is off by default.
     */
    public static final BooleanField PruningEnabled = new BooleanField(META, "PruningEnabled").setDefault(false);
    public static final IntField PruneAge = new IntField(META, "PruneAge").setDefault(1);
    public static final EnumField<TimeUnits> PruneAgeUnits =
        new EnumField<>(META, "PruneAgeUnits", TimeUnits.class).setDefault(TimeUnits.YEAR);

    public static final BooleanField UseStoreAndForward = new BooleanField(META, "UseStoreAndForward").setDefault(true);

    /**
     * Returns the shared static META, so every instance reports the same table and fields.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
