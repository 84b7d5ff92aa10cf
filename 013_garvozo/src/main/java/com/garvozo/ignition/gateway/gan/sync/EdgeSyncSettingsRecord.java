/*
 * Persistent settings record whose static field objects define the columns of the
 * "EdgeSyncSettings" table and the forwarding of history, alarm journal and audit data to a remote
 * server. Each of the three categories has an enabled flag, a send frequency with units, a
 * schedule-enable flag and a time-of-day schedule string. History also has a maximum batch size.
 * Getters read the record's current values through the inherited getString, getInt, getBoolean and
 * getEnum. getSyncSettings packages one category's five fields as a SyncSettings view, while the
 * TagHistorySyncSettings methods expose the history fields alone.
 */
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.sync.EdgeSyncSettings;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SFieldFlags;

/**
 * A settings record for when this Gateway is acting as a remote (Edge) instance.
 * This is referenced when executing sync operations.
 */
@Deprecated(since = "8.3.0")
public class EdgeSyncSettingsRecord
    extends PersistentRecord
    implements EdgeSyncSettings, TagHistorySyncSettings
{
    /**
     * Every field below passes META to its constructor, and static initializers run in textual
     * order. A field moved above this line would therefore receive a null META.
     */
    public static final RecordMeta<EdgeSyncSettingsRecord> META = new RecordMeta<>(
        EdgeSyncSettingsRecord.class, "EdgeSyncSettings");

    /**
     * A single time-of-day parser is shared by all three categories' schedules through
     * parseSchedule.
     */
    public static final Timeline.TimelineParser PARSER = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay);

    /**
     * StringUtils.isNotBlank is false for null, empty and whitespace-only strings, so a value such
     * as "  " returns null without reaching the parser.
     */
    private static @Nullable Timeline parseSchedule(String value) {
        try {
            if (!StringUtils.isNotBlank(value)) return null;
            return PARSER.parse(value);
        } catch (Exception e) {
            // an unparseable schedule is treated as no schedule
            return null;
        }
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField RemoteServerName = new StringField(META, "RemoteServerName", SFieldFlags.SDESCRIPTIVE);
    public static final StringField RemoteProviderName = new StringField(META, "RemoteProviderName", SFieldFlags.SDESCRIPTIVE);

    public static final BooleanField RemoteHistoryEnabled = new BooleanField(META, "RemoteHistoryEnabled").setDefault(false);
    /**
     * Only history has a batch size. It is mandatory and defaults to 10000, and it is read by
     * getMaxBatchSize and getHistoryMaxBatchSize.
     */
    public static final IntField HistoryMaxBatchSize = new IntField(META, "HistoryMaxBatchSize", SFieldFlags.SMANDATORY).setDefault(10000);

    /**
     * Each category's frequency defaults to 10 with units defaulting to SEC, so an unedited record
     * sends every 10 seconds.
     */
    public static final IntField HistorySendFrequency = new IntField(META, "HistorySendFrequency", SFieldFlags.SMANDATORY).setDefault(10);
    public static final EnumField<TimeUnits> HistorySendFrequencyUnits =
        new EnumField<>(META, "HistorySendFrequencyUnits", TimeUnits.class).setDefault(TimeUnits.SEC);

    /**
     * The schedule-enable flags and schedule strings set no default, unlike the other flags.
     */
    public static final BooleanField HistoryEnableSchedule = new BooleanField(META, "HistoryEnableSchedule");
    public static final StringField HistoryForwardSchedule = new StringField(META, "HistoryForwardSchedule");

    /**
     * The journal fields, and the audit enabled and frequency fields, are private. Outside code
     * can reach them only through this class's getters, while the names and schedule fields stay
     * public.
     */
    private static final StringField RemoteJournalName = new StringField(META, "RemoteJournalName", SFieldFlags.SDESCRIPTIVE);
    private static final BooleanField RemoteJournalEnabled = new BooleanField(META, "RemoteJournalEnabled").setDefault(false);

    private static final IntField JournalSendFrequency = new IntField(META, "JournalSendFrequency", SFieldFlags.SMANDATORY).setDefault(10);
    private static final EnumField<TimeUnits> JournalSendFrequencyUnits =
        new EnumField<>(META, "JournalSendFrequencyUnits", TimeUnits.class).setDefault(TimeUnits.SEC);

    public static final BooleanField JournalEnableSchedule = new BooleanField(META, "JournalEnableSchedule");
    public static final StringField JournalForwardSchedule = new StringField(META, "JournalForwardSchedule");

    public static final StringField RemoteAuditName = new StringField(META, "RemoteAuditName", SFieldFlags.SDESCRIPTIVE);
    private static final BooleanField RemoteAuditEnabled = new BooleanField(META, "RemoteAuditEnabled").setDefault(false);

    private static final IntField AuditSendFrequency = new IntField(META, "AuditSendFrequency", SFieldFlags.SMANDATORY).setDefault(10);
    private static final EnumField<TimeUnits> AuditSendFrequencyUnits =
        new EnumField<>(META, "AuditSendFrequencyUnits", TimeUnits.class).setDefault(TimeUnits.SEC);

    public static final BooleanField AuditEnableSchedule = new BooleanField(META, "AuditEnableSchedule");
    public static final StringField AuditForwardSchedule = new StringField(META, "AuditForwardSchedule");

    @Override
    public String getRemoteServer() {
        return getString(RemoteServerName);
    }

    public String getRemoteHistorian() {
        return getString(RemoteProviderName);
    }

    /**
     * Each category's getter passes its own five fields in the same fixed order that
     * getSyncSettings expects. Swapping two arguments of the same type would still compile.
     */
    public SyncSettings getHistorianSyncSettings() {
        return getSyncSettings(RemoteHistoryEnabled, HistorySendFrequency, HistorySendFrequencyUnits,
            HistoryForwardSchedule, HistoryEnableSchedule);
    }

    public String getRemoteAuditProfile() {
        return getString(RemoteAuditName);
    }

    public SyncSettings getAuditSyncSettings() {
        return getSyncSettings(RemoteAuditEnabled, AuditSendFrequency, AuditSendFrequencyUnits,
            AuditForwardSchedule, AuditEnableSchedule);
    }

    public String getRemoteAlarmJournal() {
        return getString(RemoteJournalName);
    }

    public SyncSettings getJournalSyncSettings() {
        return getSyncSettings(RemoteJournalEnabled, JournalSendFrequency, JournalSendFrequencyUnits,
            JournalForwardSchedule, JournalEnableSchedule);
    }

    /**
     * Although the parameters are named for history, they serve all three categories. The returned
     * object holds the field descriptors and queries this record on every call, so it reflects
     * later edits. For example, with a frequency of 5 and units MIN, getExecutionDelayMS returns
     * TimeUnits.toMillis(5, MIN). The schedule is parsed again on each getSchedule call and comes
     * back null when the string is blank or invalid.
     */
    private @NonNull SyncSettings getSyncSettings(BooleanField remoteHistoryEnabled,
                                                  IntField historySendFrequency,
                                                  EnumField<TimeUnits> historySendFrequencyUnits,
                                                  StringField historyForwardSchedule,
                                                  BooleanField historyEnableSchedule) {
        return new SyncSettings() {
            public boolean isEnabled() {
                return getBoolean(remoteHistoryEnabled);
            }

            @Override
            public long getExecutionDelayMS() {
                return TimeUnits.toMillis(getInt(historySendFrequency), getEnum(historySendFrequencyUnits));
            }

            @Override
            public @Nullable Timeline getSchedule() {
                return parseSchedule(getString(historyForwardSchedule));
            }

            @Override
            public boolean isScheduleEnabled() {
                return getBoolean(historyEnableSchedule);
            }
        };
    }

    /**
     * The TagHistorySyncSettings methods from here on read only the history fields, and
     * isRemoteSyncEnabled returns the same value as isRemoteHistoryEnabled.
     */
    @Override
    public boolean isRemoteSyncEnabled() {
        return getBoolean(RemoteHistoryEnabled);
    }

    @Override
    public String getRemoteProvider() {
        return getRemoteHistorian();
    }

    /**
     * This is the same conversion that the history SyncSettings view uses for getExecutionDelayMS.
     */
    @Override
    public long getSyncFrequencyMS() {
        return TimeUnits.toMillis(getInt(HistorySendFrequency), getEnum(HistorySendFrequencyUnits));
    }

    @Override
    public int getMaxBatchSize() {
        return getInt(HistoryMaxBatchSize);
    }

    @Override
    public boolean isScheduleEnabled() {
        return getBoolean(HistoryEnableSchedule);
    }

    /**
     * Unlike SyncSettings.getSchedule, this returns the raw stored string, unparsed and possibly
     * blank or invalid.
     */
    @Override
    public String getSchedule() {
        return getString(HistoryForwardSchedule);
    }

    public boolean isRemoteAuditEnabled() {
        return getBoolean(RemoteAuditEnabled);
    }

    /**
     * These category getters return the stored frequency number and units separately, without
     * converting them to milliseconds.
     */
    public int getAuditSendFrequency() {
        return getInt(AuditSendFrequency);
    }

    public TimeUnits getAuditSendFrequencyUnits() {
        return getEnum(AuditSendFrequencyUnits);
    }

    public boolean isAuditEnableSchedule() {
        return getBoolean(AuditEnableSchedule);
    }

    public String getAuditForwardSchedule() {
        return getString(AuditForwardSchedule);
    }

    public boolean isRemoteJournalEnabled() {
        return getBoolean(RemoteJournalEnabled);
    }

    public int getJournalSendFrequency() {
        return getInt(JournalSendFrequency);
    }

    public TimeUnits getJournalSendFrequencyUnits() {
        return getEnum(JournalSendFrequencyUnits);
    }

    public boolean isJournalEnableSchedule() {
        return getBoolean(JournalEnableSchedule);
    }

    public String getJournalForwardSchedule() {
        return getString(JournalForwardSchedule);
    }

    public boolean isRemoteHistoryEnabled() {
        return getBoolean(RemoteHistoryEnabled);
    }

    public int getHistoryMaxBatchSize() {
        return getInt(HistoryMaxBatchSize);
    }

    public int getHistorySendFrequency() {
        return getInt(HistorySendFrequency);
    }

    public TimeUnits getHistorySendFrequencyUnits() {
        return getEnum(HistorySendFrequencyUnits);
    }

    public boolean isHistoryEnableSchedule() {
        return getBoolean(HistoryEnableSchedule);
    }

    public String getHistoryForwardSchedule() {
        return getString(HistoryForwardSchedule);
    }

}
