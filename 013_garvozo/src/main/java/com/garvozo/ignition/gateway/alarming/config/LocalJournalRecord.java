/*
 * Defines the stored settings for a local alarm journal: one row per journal profile, keyed by the
 * id of an AlarmJournalRecord. Each static field descriptor registers one column and its default
 * against META, and the LocalJournalConfig getters read the current row by passing those
 * descriptors to the inherited accessors. Two getters compute their values instead of returning a
 * single column. The event-type set is built from four flags, and the prune period combines an
 * enable flag, an age and a unit.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.EnumSet;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3")
@SuppressWarnings("unused")
public class LocalJournalRecord extends PersistentRecord implements LocalJournalConfig {

    /**
     * Java initializes static fields in the order they are written. META must therefore come
     * before every field below, because each field registers itself against it.
     */
    public static final RecordMeta<LocalJournalRecord> META = new RecordMeta<>(LocalJournalRecord.class, "LocalJournalSettings");
    static {
        // These set the keys that the meta uses for the singular and plural noun of this record
        // type.
        META.setNounKey("JournalSettings.Journal.Noun");
        META.setNounPluralKey("JournalSettings.Journal.Noun.Plural");
    }

    /**
     * The primary key also backs the Profile reference, so each settings row is tied to exactly
     * one AlarmJournalRecord profile.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId",
            SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<AlarmJournalRecord> Profile = new ReferenceField<>(META, AlarmJournalRecord.META, "Profile",
            ProfileId);

    public static final EnumField<AlarmPriority> MinPriority = new EnumField<>(META, "MinPriority",
            AlarmPriority.class).setDefault(AlarmPriority.Low);

    public static final BooleanField Store_ShelvedEvents = new BooleanField(META, "Store_ShelvedEvents")
            .setDefault(false);

    public static final BooleanField Store_FromEnabledChange = new BooleanField(META, "Store_FromEnabledChange")
            .setDefault(false);

    /**
     * These four flags feed getEventTypesToStore. With the defaults, static config is left out and
     * the other three property types are stored.
     */
    public static final BooleanField EventData_StatConf = new BooleanField(META, "EventData_StatConf")
            .setDefault(false);
    public static final BooleanField EventData_DynConf = new BooleanField(META, "EventData_DynConf")
            .setDefault(true);
    public static final BooleanField EventData_StatAsscData = new BooleanField(META, "EventData_StatAsscData")
            .setDefault(true);
    public static final BooleanField EventData_DynAsscData = new BooleanField(META, "EventData_DynAsscData")
            .setDefault(true);

    /**
     * The Java names differ from the stored column names; for example, PathFilterName is saved as
     * "Filter_DisplayPath". None of these columns declares a default.
     */
    public static final StringField SourceFilterName = new StringField(META, "Filter_Source");
    public static final StringField PathFilterName = new StringField(META, "Filter_DisplayPath");
    public static final StringField PathOrSourceFilterName = new StringField(META, "Filter_DisplayPathOrSource");

    public static final BooleanField PruningEnabled = new BooleanField(META, "PruningEnabled")
            .setDefault(false);
    /**
     * Together with the YEAR default below, a record that only turns on pruning keeps entries for
     * one year.
     */
    public static final IntField PruneAge = new IntField(META, "PruneAge")
            .setDefault(1);
    public static final EnumField<TimeUnits> PruneAgeUnits = new EnumField<>(META, "PruneAgeUnits",
            TimeUnits.class).setDefault(TimeUnits.YEAR);


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    @Override
    public AlarmPriority getMinimumPriority() {
        return getEnum(MinPriority);
    }

    @Override
    public boolean getStoreShelved() {
        return getBoolean(Store_ShelvedEvents);
    }

    @Override
    public EnumSet<EventPropertyType> getEventTypesToStore() {
        // Each flag that is set adds one property type. With the defaults this gives
        // {Dynamic_Config, Static_AssociatedData, Dynamic_AssociatedData}.
        EnumSet<EventPropertyType> ret = EnumSet.noneOf(EventPropertyType.class);

        if (getBoolean(EventData_StatConf)) {
            ret.add(EventPropertyType.Static_Config);
        }
        if (getBoolean(EventData_DynConf)) {
            ret.add(EventPropertyType.Dynamic_Config);
        }
        if (getBoolean(EventData_StatAsscData)) {
            ret.add(EventPropertyType.Static_AssociatedData);
        }
        if (getBoolean(EventData_DynAsscData)) {
            ret.add(EventPropertyType.Dynamic_AssociatedData);
        }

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
        // A return of 0 stands for "no pruning". It is also returned below when the age is zero or
        // negative, or when no unit is stored.
        if (!getBoolean(PruningEnabled)) {
            return 0;
        }

        int period = getInt(PruneAge);
        TimeUnits units = getEnum(PruneAgeUnits);
        // Example: PruneAge 3 with PruneAgeUnits MONTH gives TimeUnits.toMillis(3, MONTH). A
        // PruneAge of 0 falls through to 0.
        if (period > 0 && units != null) {
            return TimeUnits.toMillis(period, units);
        } else {
            return 0;
        }
    }
    
    @Override
    public boolean shouldStoreFromEnabledChange() {
        return getBoolean(Store_FromEnabledChange);
    }
}
