/*
 * Holds the single stored configuration for forwarding three data streams to a remote gateway: tag
 * history, alarm journal events and audit events. Each stream has its own target name, enable
 * flag, send frequency with units, and an optional time-of-day schedule. META registers the class
 * as a singleton resource with a validator and DEFAULT_SETTINGS as its starting value. Callers
 * read each stream through getHistorySyncSettings, getJournalSyncSettings or getAuditSyncSettings,
 * which all go through one shared factory. Schedule text stays a plain string until a SyncSettings
 * view parses it.
 */
package com.garvozo.ignition.gateway.edgesync.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.gan.sync.SyncSettings;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Settings of an Edge gateway that forwards its tag history, alarm journal and audit events to a
 * remote gateway. The field names are those the migration of the former EdgeSyncSettings record
 * writes.
 */
public class EdgeRemoteSyncSettings {

    /**
     * META uses this identifier, and the singleton() call means only one resource of this type is
     * stored.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "edge-remote-sync-settings");

    /**
     * Schedules are time-of-day ranges such as "9:00-15:00" or "9pm-5am".
     */
    private static final Timeline.TimelineParser PARSER = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay);

    /**
     * Comes from the no-arg constructor, so every stream is disabled, names and schedules are
     * null, and each frequency is 10 in seconds. It must stay above META: static fields initialize
     * in textual order, so moving it below would pass null to defaultConfig.
     */
    public static final EdgeRemoteSyncSettings DEFAULT_SETTINGS = new EdgeRemoteSyncSettings();

    public static final ResourceTypeMeta<EdgeRemoteSyncSettings> META = ResourceTypeMeta
        .newBuilder(EdgeRemoteSyncSettings.class)
        .resourceType(RESOURCE_TYPE)
        .singleton()
        .categoryName("Edge Remote Sync Settings")
        .buildRouteDelegate(delegate -> delegate
            .openApiGroupName("Edge")
            .openApiTagName("edge-remote-sync-settings")
            .configSchema(EdgeRemoteSyncSettings.class))
        .withValidator(new EdgeRemoteSyncSettingsValidator())
        .defaultConfig(DEFAULT_SETTINGS)
        .build();

    /**
     * This one server name is shared by all three streams, which differ only in the target
     * provider, journal or profile on that server.
     */
    @Description("The gateway network name of the remote gateway that receives the synchronized data.")
    private String remoteServerName;

    @Description("The tag history provider on the remote gateway that receives the tag history.")
    private String remoteHistoryProviderName;
    @Description("Whether tag history is forwarded to the remote gateway.")
    private boolean remoteHistoryEnabled = false;
    @Description("The largest number of history records sent at once. Default 10000.")
    private int historyMaxBatchSize = 10000;
    @Description("How often tag history is sent, in historySendFrequencyUnits. Default 10.")
    private int historySendFrequency = 10;
    private TimeUnits historySendFrequencyUnits = TimeUnits.SEC;
    @Description("Whether tag history is only sent within historyForwardSchedule.")
    private boolean historyScheduleEnabled = false;
    @Description("The times of day tag history is sent, such as '9:00-15:00' or '9pm-5am'.")
    private String historyForwardSchedule;

    @Description("The alarm journal on the remote gateway that receives the alarm events.")
    private String remoteJournalName;
    @Description("Whether alarm journal events are forwarded to the remote gateway.")
    private boolean remoteJournalEnabled = false;
    @Description("How often alarm events are sent, in journalSendFrequencyUnits. Default 10.")
    private int journalSendFrequency = 10;
    private TimeUnits journalSendFrequencyUnits = TimeUnits.SEC;
    @Description("Whether alarm events are only sent within journalForwardSchedule.")
    private boolean journalScheduleEnabled = false;
    @Description("The times of day alarm events are sent, such as '9:00-15:00' or '9pm-5am'.")
    private String journalForwardSchedule;

    @Description("The audit profile on the remote gateway that receives the audit events.")
    private String remoteAuditProfileName;
    @Description("Whether audit events are forwarded to the remote gateway.")
    private boolean remoteAuditEnabled = false;
    @Description("How often audit events are sent, in auditSendFrequencyUnits. Default 10.")
    private int auditSendFrequency = 10;
    private TimeUnits auditSendFrequencyUnits = TimeUnits.SEC;
    @Description("Whether audit events are only sent within auditForwardSchedule.")
    private boolean auditScheduleEnabled = false;
    @Description("The times of day audit events are sent, such as '9:00-15:00' or '9pm-5am'.")
    private String auditForwardSchedule;

    public EdgeRemoteSyncSettings() {
    }

    /**
     * Parses a schedule pattern; blank or unparseable text gives null.
     */
    public static @Nullable Timeline tryParseSchedule(@Nullable String schedule) {
        // isBlank covers null, empty and whitespace-only text, so none of these reaches the
        // parser.
        if (StringUtils.isBlank(schedule)) {
            return null;
        }
        // Any parse exception is swallowed. An invalid pattern therefore gives the same null as an
        // empty schedule, and the caller cannot tell the two apart.
        try {
            return PARSER.parse(schedule);
        } catch (Exception e) {
            return null;
        }
    }

    public String getRemoteServerName() {
        return remoteServerName;
    }

    public String getRemoteHistoryProviderName() {
        return remoteHistoryProviderName;
    }

    public boolean getRemoteHistoryEnabled() {
        return remoteHistoryEnabled;
    }

    public int getHistoryMaxBatchSize() {
        return historyMaxBatchSize;
    }

    public boolean getHistoryScheduleEnabled() {
        return historyScheduleEnabled;
    }

    public String getHistoryForwardSchedule() {
        return historyForwardSchedule;
    }

    public String getRemoteJournalName() {
        return remoteJournalName;
    }

    public boolean getRemoteJournalEnabled() {
        return remoteJournalEnabled;
    }

    public boolean getJournalScheduleEnabled() {
        return journalScheduleEnabled;
    }

    public String getJournalForwardSchedule() {
        return journalForwardSchedule;
    }

    public String getRemoteAuditProfileName() {
        return remoteAuditProfileName;
    }

    public boolean getRemoteAuditEnabled() {
        return remoteAuditEnabled;
    }

    public boolean getAuditScheduleEnabled() {
        return auditScheduleEnabled;
    }

    public String getAuditForwardSchedule() {
        return auditForwardSchedule;
    }

    /**
     * With the defaults, this yields a view that reports disabled, with a delay of 10 seconds, no
     * schedule and scheduling off.
     */
    public SyncSettings getHistorySyncSettings() {
        return syncSettings(remoteHistoryEnabled, historySendFrequency, historySendFrequencyUnits,
            historyScheduleEnabled, historyForwardSchedule);
    }

    public SyncSettings getJournalSyncSettings() {
        return syncSettings(remoteJournalEnabled, journalSendFrequency, journalSendFrequencyUnits,
            journalScheduleEnabled, journalForwardSchedule);
    }

    public SyncSettings getAuditSyncSettings() {
        return syncSettings(remoteAuditEnabled, auditSendFrequency, auditSendFrequencyUnits,
            auditScheduleEnabled, auditForwardSchedule);
    }

    /**
     * The arguments are copied into the anonymous class when it is created. A view built earlier
     * keeps the old values if fields change later, so callers must request a new view.
     */
    private static SyncSettings syncSettings(boolean enabled, int frequency, TimeUnits units,
                                             boolean scheduleEnabled, String schedule) {
        return new SyncSettings() {
            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public long getExecutionDelayMS() {
                // The conversion runs on every call. A null unit falls back to seconds, so a
                // frequency of 10 with null units means 10 seconds.
                return TimeUnits.toMillis(frequency, units == null ? TimeUnits.SEC : units);
            }

            @Override
            public @Nullable Timeline getSchedule() {
                // Parsing happens on every call and is not cached. Blank or unparseable text
                // returns null even when isScheduleEnabled reports true.
                return tryParseSchedule(schedule);
            }

            @Override
            public boolean isScheduleEnabled() {
                // This flag is returned as stored, whether or not the schedule text parses.
                return scheduleEnabled;
            }
        };
    }
}
