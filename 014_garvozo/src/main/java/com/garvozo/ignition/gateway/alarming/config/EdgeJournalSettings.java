/*
 * Defines a persisted settings record for an alarm journal. Its columns are static field
 * descriptors, all bound to one shared META, and several carry defaults for new records. Typed
 * getters read the current record's values through the PersistentRecord base class.
 * getEventTypesToStore folds the four event-data flags into a set of event property types. The
 * three filter strings are returned as stored, with no default set here.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.EnumSet;

import fenmevik.dataset.SFieldFlags;

public class EdgeJournalSettings extends PersistentRecord {
    
    /**
     * META must be declared before the fields below because each field constructor receives it,
     * and static initialisers run in textual order; moved below them, those constructors would get
     * null.
     */
    public static final RecordMeta<EdgeJournalSettings> META = new RecordMeta<>(EdgeJournalSettings.class, "EdgeJournalSettings")
            .setNounKey("JournalSettings.Journal.Noun")
            .setNounPluralKey("JournalSettings.Journal.Noun.Plural");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * A new record starts with the journal enabled.
     */
    public static final BooleanField Enabled = new BooleanField(META, "Enabled", new SFieldFlags[0]).setDefault(true);

    /**
     * The priority is stored as an enum constant, and new records default to Low.
     */
    public static final EnumField<AlarmPriority> MinPriority = new EnumField<>(META, "MinPriority", AlarmPriority.class, new SFieldFlags[0]).setDefault(AlarmPriority.Low);

    public static final BooleanField Store_ShelvedEvents = new BooleanField(META, "Store_ShelvedEvents", new SFieldFlags[0]).setDefault(false);

    /**
     * Whether events from alarms whose evaluation gets enabled or disabled are stored; off by
     * default.
     */
    public static final BooleanField Store_FromEnabledChange = new BooleanField(META, "Store_FromEnabledChange", new SFieldFlags[0]).setDefault(false);
    
    /**
     * Of the four event-data flags, only static config is off by default, so a new record yields
     * Dynamic_Config, Static_AssociatedData and Dynamic_AssociatedData from getEventTypesToStore.
     */
    public static final BooleanField EventData_StatConf = new BooleanField(META, "EventData_StatConf", new SFieldFlags[0]).setDefault(false);
    public static final BooleanField EventData_DynConf = new BooleanField(META, "EventData_DynConf", new SFieldFlags[0]).setDefault(true);
    public static final BooleanField EventData_StatAsscData = new BooleanField(META, "EventData_StatAsscData", new SFieldFlags[0]).setDefault(true);
    public static final BooleanField EventData_DynAsscData = new BooleanField(META, "EventData_DynAsscData", new SFieldFlags[0]).setDefault(true);
    
    /**
     * The quoted name, not the Java constant name, is the field's name in the record, so renaming
     * a constant leaves the stored column unchanged.
     */
    public static final StringField SourceFilterName = new StringField(META, "Filter_Source", new SFieldFlags[0]);
    public static final StringField PathFilterName = new StringField(META, "Filter_DisplayPath", new SFieldFlags[0]);
    public static final StringField PathOrSourceFilterName = new StringField(META, "Filter_DisplayPathOrSource", new SFieldFlags[0]);


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        //noinspection ConstantConditions
        return getLong(Id);
    }

    public boolean isEnabled() {
        return getBoolean(Enabled);
    }

    public AlarmPriority getMinimumPriority() {
        return getEnum(MinPriority);
    }
    
    public boolean getStoreShelved() {
        return getBoolean(Store_ShelvedEvents);
    }

    public boolean shouldStoreFromEnabledChange() {
        return getBoolean(Store_FromEnabledChange);
    }
    
    /**
     * A new set is built on every call, with one constant added for each flag that is on. If all
     * four flags are off the result is an empty set, not null, and callers may modify it freely.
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

    /**
     * These three filters have no default, so a record that never set them returns whatever
     * getString gives for an unset field.
     */
    public String getSourceFilter() {
        return getString(SourceFilterName);
    }

    public String getPathFilter() {
        return getString(PathFilterName);
    }

    public String getPathOrSourceFilter() {
        return getString(PathOrSourceFilterName);
    }

    /**
     * These getters read the same four flags that getEventTypesToStore combines, one flag at a
     * time.
     */
    public boolean getStatConf() {
        return getBoolean(EventData_StatConf);
    }

    public boolean getDynConf() {
        return getBoolean(EventData_DynConf);
    }

    public boolean getStatAsscData() {
        return getBoolean(EventData_StatAsscData);
    }

    public boolean getDynAsscData() {
        return getBoolean(EventData_DynAsscData);
    }
}
