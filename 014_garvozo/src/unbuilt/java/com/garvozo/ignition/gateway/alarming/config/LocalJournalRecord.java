/*
 * Persistent settings attached to one AlarmJournalRecord profile and exposed through
 * LocalJournalConfig. It declares the priority, shelving, event data, filter and pruning columns
 * of JournalSettings with the same names and defaults, and computes the event type set and prune
 * period the same way. The four boolean getters expose the event data flags one by one. Its static
 * block ties it to AlarmJournalRecord by editing that class's Main category.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.EnumSet;

import fenmevik.dataset.SFieldFlags;

public class LocalJournalRecord extends PersistentRecord implements LocalJournalConfig {

    /**
     * The noun keys reuse the JournalSettings ones, while the category keys below use a
     * LocalJournalRecord prefix.
     */
    public final static RecordMeta<LocalJournalRecord> META =
        new RecordMeta<>(LocalJournalRecord.class, "LocalJournalSettings").setNounKey("JournalSettings.Journal.Noun")
            .setNounPluralKey("JournalSettings.Journal.Noun.Plural");

    /**
     * Primary key and also the key column of the Profile reference, so each profile has at most
     * one of these records.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<AlarmJournalRecord> Profile =
        new ReferenceField<>(META, AlarmJournalRecord.META, "Profile", ProfileId);

    /**
     * MinPriority and Store_ShelvedEvents are placed in no category of this class; the static
     * block adds them to AlarmJournalRecord.Main instead.
     */
    public static final EnumField<AlarmPriority> MinPriority =
        new EnumField<>(META, "MinPriority", AlarmPriority.class).setDefault(AlarmPriority.Low);

    public static final BooleanField Store_ShelvedEvents = new BooleanField(META, "Store_ShelvedEvents").setDefault(
        false);

    /**
     * Each flag adds one EventPropertyType in getEventTypesToStore and is also returned alone by
     * its own getter; only this one defaults to false.
     */
    public static final BooleanField EventData_StatConf = new BooleanField(META, "EventData_StatConf").setDefault(false);

    public static final BooleanField EventData_DynConf = new BooleanField(META, "EventData_DynConf").setDefault(true);

    public static final BooleanField EventData_StatAsscData =
        new BooleanField(META, "EventData_StatAsscData").setDefault(true);

    public static final BooleanField EventData_DynAsscData =
        new BooleanField(META, "EventData_DynAsscData").setDefault(true);

    /**
     * No default is set on the filter strings; the getters return them as stored.
     */
    public static final StringField SourceFilterName = new StringField(META, "Filter_Source");

    public static final StringField PathFilterName = new StringField(META, "Filter_DisplayPath");

    public static final StringField PathOrSourceFilterName = new StringField(META, "Filter_DisplayPathOrSource");

    /**
     * Off by default; the 1 YEAR default for age and unit only takes effect in getPrunePeriodMS
     * once this flag is set.
     */
    public static final BooleanField PruningEnabled = new BooleanField(META, "PruningEnabled")
        .setDefault(false);

    public static final IntField PruneAge = new IntField(META, "PruneAge")
        .setDefault(1);

    public static final EnumField<TimeUnits> PruneAgeUnits = new EnumField<>(META, "PruneAgeUnits", TimeUnits.class)
        .setDefault(TimeUnits.YEAR);

    // **************************
    // Categories
    public static final Category EventDataTypes =
        new Category("LocalJournalRecord.Category.EventDataTypes", 100)
            .include(EventData_StatConf, EventData_DynConf, EventData_StatAsscData, EventData_DynAsscData);

    public static final Category DataFiltering =
        new Category("LocalJournalRecord.Category.Filters", 125)
            .include(SourceFilterName, PathFilterName, PathOrSourceFilterName);

    static final Category DataPruning =
        new Category("LocalJournalRecord.Category.DataPruning", 150)
            .include(PruningEnabled, PruneAge, PruneAgeUnits);
    static {
        // Runs once at class initialization, after every field above exists. It hides the Profile
        // reference on this record's form, and the include below changes AlarmJournalRecord.Main
        // only once this class has been loaded.
        Profile.getFormMeta().setVisible(false);
        // show priority and shelved settings in the profile's main category
        AlarmJournalRecord.Main.include(MinPriority, Store_ShelvedEvents);
    }


    public RecordMeta<?> getMeta() {
        return META;
    }

    public AlarmPriority getMinimumPriority() {
        return getEnum(MinPriority);
    }

    public boolean getStoreShelved() {
        return getBoolean(Store_ShelvedEvents);
    }

    /**
     * Reads the same four fields as getStatConf, getDynConf, getStatAsscData and getDynAsscData,
     * so the set and those getters agree for a given row; with every flag off the set is empty,
     * not null.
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

    @Override
    public String getSourceFilter() {
        return getString(SourceFilterName);
    }

    @Override
    public String getPathFilter() {
        return getString(PathFilterName);
    }

    @Override
    public String getPathOrSourceFilter() {
        return getString(PathOrSourceFilterName);
    }

    @Override
    public boolean getStatConf() {
        return getBoolean(EventData_StatConf);
    }
    @Override
    public boolean getDynConf() {
        return getBoolean(EventData_DynConf);
    }
    @Override
    public boolean getStatAsscData() {
        return getBoolean(EventData_StatAsscData);
    }
    @Override
    public boolean getDynAsscData() {
        return getBoolean(EventData_DynAsscData);
    }
    @Override
    public long getPrunePeriodMS() {
        if (!getBoolean(PruningEnabled))
            return 0;

        int period = getInt(PruneAge);
        TimeUnits units = getEnum(PruneAgeUnits);

        if (period <= 0 || units == null)
            return 0;

        return TimeUnits.toMillis(period, units);
    }
}
