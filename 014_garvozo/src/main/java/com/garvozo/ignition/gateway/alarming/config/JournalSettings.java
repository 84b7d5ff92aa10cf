/*
 * Persistent record for one alarm journal: a unique name, an enabled flag, a required datasource,
 * the minimum priority, shelving, four event data flags, two table names, three filter strings and
 * pruning options. Each column is a static descriptor bound to META, and the getters read the
 * current row through PersistentRecord's typed accessors using those descriptors. The descriptors
 * are grouped into five categories for the settings form. Only getEventTypesToStore and
 * getPrunePeriodMS compute a value instead of returning a single column.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import java.util.EnumSet;

import fenmevik.dataset.SFieldFlags;

/**
 * Marked deprecated. LocalJournalRecord declares the same priority, shelving, event data, filter
 * and pruning columns with matching names and defaults, but keys them by a journal profile rather
 * than by its own id and name.
 */
@Deprecated(since = "8.0.4")
public class JournalSettings extends PersistentRecord {

    public static final RecordMeta<JournalSettings> META =
        new RecordMeta<>(JournalSettings.class, "AlarmJournalSettings").setNounKey("JournalSettings.Journal.Noun")
            .setNounPluralKey("JournalSettings.Journal.Noun.Plural");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory, descriptive and unique, and checked by the same STRICT validator as both table
     * names; a new record starts with the name "Journal".
     */
    public static final StringField Name =
        new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true)
            .addValidator(CharValidator.STRICT)
            .setDefault("Journal");

    public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);

    /**
     * Mandatory key column for the Datasource reference below. That reference is built from this
     * descriptor, so the two must stay paired, with this one declared first.
     */
    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY);

    public static final ReferenceField<DatasourceRecord> Datasource =
        new ReferenceField<>(META, DatasourceRecord.META, "Datasource", DatasourceId);

    public static final EnumField<AlarmPriority> MinPriority =
        new EnumField<>(META, "MinPriority", AlarmPriority.class).setDefault(AlarmPriority.Low);

    public static final BooleanField Store_ShelvedEvents = new BooleanField(META, "Store_ShelvedEvents").setDefault(false);

    /**
     * Each of these four flags adds one EventPropertyType in getEventTypesToStore; only
     * EventData_StatConf defaults to false.
     */
    public static final BooleanField EventData_StatConf = new BooleanField(META, "EventData_StatConf").setDefault(false);

    public static final BooleanField EventData_DynConf = new BooleanField(META, "EventData_DynConf").setDefault(true);

    public static final BooleanField EventData_StatAsscData = new BooleanField(META, "EventData_StatAsscData").setDefault(true);

    public static final BooleanField EventData_DynAsscData = new BooleanField(META, "EventData_DynAsscData").setDefault(true);

    public static final BooleanField UseStoreAndForward =
        new BooleanField(META, "UseStoreAndForward").setDefault(true);

    public static final StringField TableName = new StringField(META, "TableName").setDefault("alarm_events")
        .addValidator(CharValidator.STRICT);

    public static final StringField DataTableName = new StringField(META, "DataTableName")
        .setDefault("alarm_event_data").addValidator(CharValidator.STRICT);

    /**
     * The three filter strings have no default, and their getters return them as stored; this
     * class does no matching with them.
     */
    public static final StringField SourceFilterName =
        new StringField(META, "Filter_Source");

    public static final StringField PathFilterName =
        new StringField(META, "Filter_DisplayPath");

    public static final StringField PathOrSourceFilterName =
        new StringField(META, "Filter_DisplayPathOrSource");

    /**
     * Off by default; PruneAge and PruneAgeUnits default to 1 YEAR, but getPrunePeriodMS ignores
     * them until this flag is set.
     */
    public static final BooleanField PruningEnabled =
        new BooleanField(META, "PruningEnabled").setDefault(false);

    public static final IntField PruneAge =
        new IntField(META, "PruneAge").setDefault(1);

    public static final EnumField<TimeUnits> PruneAgeUnits =
        new EnumField<>(META, "PruneAgeUnits", TimeUnits.class)
            .setDefault(TimeUnits.YEAR);

    // **************************
    // Categories
    public static final Category Main = new Category("JournalSettings.Category.Main", 0).include(
        Name, Enabled, Datasource, MinPriority, Store_ShelvedEvents, UseStoreAndForward);

    /**
     * Categories include descriptors declared above them, so they must stay below those fields,
     * because Java rejects a simple-name forward reference in a static initializer.
     */
    public static final Category EventDataTypes =
        new Category("JournalSettings.Category.EventDataTypes", 100).include(EventData_StatConf,
            EventData_DynConf, EventData_StatAsscData, EventData_DynAsscData);

    public static final Category DataFiltering =
        new Category("JournalSettings.Category.Filters", 125).include(SourceFilterName,
            PathFilterName, PathOrSourceFilterName);

    static final Category DataPruning =
        new Category("JournalSettings.Category.DataPruning", 150).include(PruningEnabled, PruneAge,
            PruneAgeUnits);

    public static final Category Advanced =
        new Category("JournalSettings.Category.Advanced", 200, true)
            .include(TableName, DataTableName);

    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public boolean isEnabled() {
        return getBoolean(Enabled);
    }

    public AlarmPriority getMinimumPriority() {
        return getEnum(MinPriority);
    }

    public boolean getUseStoreAndForward() {
        return getBoolean(UseStoreAndForward);
    }

    public boolean getStoreShelved() {
        return getBoolean(Store_ShelvedEvents);
    }

    /**
     * Builds a new set from the four EventData flags. With default values it holds Dynamic_Config,
     * Static_AssociatedData and Dynamic_AssociatedData, and with every flag off it is empty, not
     * null.
     */
    public EnumSet<EventPropertyType> getEventTypesToStore() {
        EnumSet<EventPropertyType> ret = EnumSet.noneOf(EventPropertyType.class);
        if (getBoolean(EventData_StatConf))
            ret.add(EventPropertyType.Static_Config);
        if (getBoolean(EventData_DynConf))
            ret.add(EventPropertyType.Dynamic_Config);
        if (getBoolean(EventData_StatAsscData))
            ret.add(EventPropertyType.Static_AssociatedData);
        if (getBoolean(EventData_DynAsscData))
            ret.add(EventPropertyType.Dynamic_AssociatedData);
        return ret;
    }

    public String getTableName() {
        return getString(TableName);
    }

    public String getDataTableName() {
        return getString(DataTableName);
    }

    public String getSourceFilter() {
        return getString(SourceFilterName);
    }

    public String getPathFilter() {
        return getString(PathFilterName);
    }

    public String getPathOrSourceFilter() {
        return getString(PathOrSourceFilterName);
    }

    public boolean isPruningEnabled() {
        return getBoolean(PruningEnabled);
    }

    /**
     * Yields 0 when pruning is off, PruneAge is zero or negative, or no unit is stored, so 0
     * covers every case without a valid period; otherwise TimeUnits converts the pair. For
     * example, pruning on with PruneAge -3 and YEAR gives 0, while pruning on with the defaults
     * gives one YEAR in milliseconds.
     */
    public long getPrunePeriodMS() {
        if (!isPruningEnabled())
            return 0;

        int period = getInt(PruneAge);
        TimeUnits units = getEnum(PruneAgeUnits);

        if (period <= 0 || units == null)
            return 0;

        return TimeUnits.toMillis(period, units);
    }
}
