/*
 * Persistent settings for forwarding three streams to a remote server: tag history, alarm journal
 * and audit. Each stream has its own group of fields: target name, enabled flag, send frequency
 * with units, schedule flag and schedule text. getSyncSettings turns any one group into a
 * SyncSettings view that reads the record on each call. The EdgeSyncSettings and
 * TagHistorySyncSettings methods near the top read the history group directly, and the Category
 * constants gather the fields into sections.
 */
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.sync.EdgeSyncSettings;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

import fenmevik.dataset.SFieldFlags;

public class EdgeSyncSettingsRecord extends PersistentRecord implements EdgeSyncSettings, TagHistorySyncSettings {

    public static final RecordMeta<EdgeSyncSettingsRecord> META = new RecordMeta<>(EdgeSyncSettingsRecord.class, "EdgeSyncSettings");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public static final IdentityField Id = new IdentityField(META);

    @Override
    public String getRemoteServer() {
        return getString(RemoteServerName);
    }

    /**
     * getRemoteProvider returns this same RemoteProviderName value.
     */
    public String getRemoteHistorian() {
        return getString(RemoteProviderName);
    }

    /**
     * Arguments must follow getSyncSettings' parameter order: enabled flag, frequency, units,
     * schedule text, schedule flag. Swapping the two boolean fields would still compile.
     */
    public SyncSettings getHistorianSyncSettings() {
        return getSyncSettings(RemoteHistoryEnabled, HistorySendFrequency,
                HistorySendFrequencyUnits, HistoryForwardSchedule, HistoryEnableSchedule);
    }

    public String getRemoteAuditProfile() {
        return getString(RemoteAuditName);
    }

    public SyncSettings getAuditSyncSettings() {
        return getSyncSettings(RemoteAuditEnabled, AuditSendFrequency,
                AuditSendFrequencyUnits, AuditForwardSchedule, AuditEnableSchedule);
    }

    @Override
    public String getRemoteAlarmJournal() {
        return getString(RemoteJournalName);
    }

    @Override
    public SyncSettings getJournalSyncSettings() {
        return getSyncSettings(RemoteJournalEnabled, JournalSendFrequency,
                JournalSendFrequencyUnits, JournalForwardSchedule, JournalEnableSchedule);
    }

    /**
     * Builds an anonymous view over the given fields that reads this record at each call instead
     * of copying the values, so later edits to the record show through. The parameter names say
     * history, but the journal and audit groups use this method too.
     */
    @Nonnull
    private SyncSettings getSyncSettings(BooleanField remoteHistoryEnabled, IntField historySendFrequency, EnumField<TimeUnits> historySendFrequencyUnits,
                                         StringField historyForwardSchedule, BooleanField historyEnableSchedule)
    {
        return new SyncSettings() {
            @Override
            public boolean isEnabled() {
                return getBoolean(remoteHistoryEnabled);
            }

            @Override
            public long getExecutionDelayMS() {
                // Frequency and units are combined at call time; with the defaults, 10 and
                // TimeUnits.SEC are handed to TimeUnits.toMillis.
                return TimeUnits.toMillis(
                        getInt(historySendFrequency),
                        getEnum(historySendFrequencyUnits)
                );
            }

            @Override
            public @Nullable Timeline getSchedule() {
                // Blank or unparseable schedule text yields null here rather than an exception.
                return parseSchedule(getString(historyForwardSchedule));
            }

            @Override
            public boolean isScheduleEnabled() {
                return getBoolean(historyEnableSchedule);
            }
        };
    }


    /**
     * Whether remote sync is enabled.
     * @return If remote sync is turned on.
     */
    @Override
    public boolean isRemoteSyncEnabled() {
        // Reads only the history enabled flag; the journal and audit flags do not affect this
        // result.
        return getBoolean(RemoteHistoryEnabled);
    }

    /**
     * The name of the remote historian/provider to which data will be synced.
     *
     * @return The remote historian.
     */
    @Override
    public String getRemoteProvider() {
        return getRemoteHistorian();
    }

    /**
     * How often sync activity should be performed.
     *
     * @return How often to sync, in milliseconds
     */
    @Override
    public long getSyncFrequencyMS() {
        // Same computation as getExecutionDelayMS on the history view, taken from
        // HistorySendFrequency and its units.
        return TimeUnits.toMillis(
                getInt(HistorySendFrequency),
                getEnum(HistorySendFrequencyUnits)
        );
    }

    /**
     * The max size of a batch of data to send to the remote server.
     *
     * @return The max size of a batch of data to sync
     */
    @Override
    public int getMaxBatchSize() {
        return getInt(HistoryMaxBatchSize);
    }

    /**
     * Whether to only allow tag data to be synced at certain times.
     * @return If the schedule is enabled
     */
    @Override
    public boolean isScheduleEnabled() {
        return getBoolean(HistoryEnableSchedule);
    }

    /**
     * Times when history should be synced to the remote historian.
     *
     * @return The schedule to use for remote sync.
     */
    @Override
    public String getSchedule() {
        // Returns the raw schedule text, unlike the parsed Timeline from the SyncSettings views;
        // no parsing happens here.
        return getString(HistoryForwardSchedule);
    }

    /////////////
    // Fields, etc
    /////////////

    private static final StringField RemoteServerName = new StringField(META, "RemoteServerName", SFieldFlags.SDESCRIPTIVE);

    /**
     * Each Category must stay below the fields it includes, because Java rejects a forward
     * reference to a static field in a static initializer.
     */
    public static final Category MAIN = new Category("EdgeSyncSettingsRecord.Category.Main", 1)
        .include(RemoteServerName);

    // History section
    private static final StringField RemoteProviderName = new StringField(META, "RemoteProviderName", SFieldFlags.SDESCRIPTIVE);
    private static final BooleanField RemoteHistoryEnabled = new BooleanField(META, "RemoteHistoryEnabled").setDefault(false);
    /**
     * By default a batch holds at most 10000 and history is sent every 10 units of
     * HistorySendFrequencyUnits, which defaults to seconds.
     */
    private static final IntField HistoryMaxBatchSize = new IntField(META, "HistoryMaxBatchSize", SFieldFlags.SMANDATORY).setDefault(10000);
    private static final IntField HistorySendFrequency = new IntField(META, "HistorySendFrequency", SFieldFlags.SMANDATORY).setDefault(10);
    private static final EnumField<TimeUnits> HistorySendFrequencyUnits = new EnumField<>(META, "HistorySendFrequencyUnits", TimeUnits.class).setDefault(TimeUnits.SEC);
    private static final BooleanField HistoryEnableSchedule = new BooleanField(META, "HistoryEnableSchedule");
    /**
     * The intersection cast makes the method reference both an IValidator and Serializable.
     */
    private static final StringField HistoryForwardSchedule = (StringField) new StringField(META, "HistoryForwardSchedule")
        .addValidator((IValidator<String> & Serializable) EdgeSyncSettingsRecord::validateSchedule);

    /**
     * Flags, under the ParseError message key, any value for which parseSchedule returns null,
     * which covers unparseable text as well as blank text.
     */
    private static void validateSchedule(IValidatable<String> val) {
        String value = val.getValue();

        if (parseSchedule(value) == null) {
            ValidationError err = new ValidationError();
            err.addKey("EdgeSyncSettingsRecord.ForwardSchedule.ParseError");
            val.error(err);
        }
    }

    @Nullable
    private static Timeline parseSchedule(String value) {
        // Any exception from the parser is turned into null, so callers cannot tell a parse
        // failure from an empty schedule.
        try {
            return StringUtils.isNotBlank(value) ? PARSER.parse(value) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses schedules in the TimeOfDay style. It is declared below the field whose validator uses
     * it, yet no null is read, because parseSchedule reads it only when called, after static
     * initialization has finished.
     */
    public static final Timeline.TimelineParser PARSER = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay);

    public static final Category HISTORY = new Category("EdgeSyncSettingsRecord.Category.History", 3)
        .include(RemoteProviderName,
            RemoteHistoryEnabled,
            HistoryMaxBatchSize,
            HistorySendFrequency, HistorySendFrequencyUnits,
            HistoryEnableSchedule, HistoryForwardSchedule);

    // Alarms section
    private static final StringField RemoteJournalName = new StringField(META, "RemoteJournalName", SFieldFlags.SDESCRIPTIVE);
    /**
     * The journal group mirrors the history group without a batch size, with the same defaults of
     * disabled, 10 and seconds.
     */
    private static final BooleanField RemoteJournalEnabled = new BooleanField(META, "RemoteJournalEnabled").setDefault(false);
    private static final IntField JournalSendFrequency = new IntField(META, "JournalSendFrequency", SFieldFlags.SMANDATORY).setDefault(10);
    private static final EnumField<TimeUnits> JournalSendFrequencyUnits = new EnumField<>(META, "JournalSendFrequencyUnits", TimeUnits.class).setDefault(TimeUnits.SEC);
    private static final BooleanField JournalEnableSchedule = new BooleanField(META, "JournalEnableSchedule");
    private static final StringField JournalForwardSchedule = new StringField(META, "JournalForwardSchedule");

    public static final Category ALARM = new Category("EdgeSyncSettingsRecord.Category.Alarm", 5)
        .include(RemoteJournalName,
            RemoteJournalEnabled,
            JournalSendFrequency, JournalSendFrequencyUnits,
            JournalEnableSchedule, JournalForwardSchedule);

    // Audit section
    private static final StringField RemoteAuditName = new StringField(META, "RemoteAuditName", SFieldFlags.SDESCRIPTIVE);
    /**
     * The audit group follows the same pattern and defaults, and is read through
     * getAuditSyncSettings.
     */
    private static final BooleanField RemoteAuditEnabled = new BooleanField(META, "RemoteAuditEnabled").setDefault(false);
    private static final IntField AuditSendFrequency = new IntField(META, "AuditSendFrequency", SFieldFlags.SMANDATORY).setDefault(10);
    private static final EnumField<TimeUnits> AuditSendFrequencyUnits = new EnumField<>(META, "AuditSendFrequencyUnits", TimeUnits.class).setDefault(TimeUnits.SEC);
    private static final BooleanField AuditEnableSchedule = new BooleanField(META, "AuditEnableSchedule");
    private static final StringField AuditForwardSchedule = new StringField(META, "AuditForwardSchedule");

    public static final Category AUDIT = new Category("EdgeSyncSettingsRecord.Category.Audit", 4)
            .include(RemoteAuditName,
            RemoteAuditEnabled,
            AuditSendFrequency, AuditSendFrequencyUnits,
            AuditEnableSchedule, AuditForwardSchedule);
}
