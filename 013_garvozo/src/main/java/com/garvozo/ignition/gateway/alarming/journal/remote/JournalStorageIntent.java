/*
 * Receives batches of alarm journal events from other gateways and writes each one to the local
 * journal manager, after checking that the security configuration permits storage to that event's
 * target journal. The nested JournalVersionAdapter converts payloads between the protobuf batch
 * format used at version 2 and legacy RemoteEvent objects. adaptIncomingInvocation upgrades legacy
 * payloads from older sources into a JournalEventsPB batch. adaptOutgoingInvocation turns a batch
 * back into a list of legacy events when the target is older.
 */
package com.garvozo.ignition.gateway.alarming.journal.remote;

import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.journal.AbstractAlarmJournalManager;
import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto;
import com.garvozo.ignition.gateway.alarming.journal.util.AlarmJournalSerializerHelper;
import com.garvozo.ignition.gateway.alarming.remote.AlarmJournalSecurityMarker;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.deprecated.RemoteEvent;
import com.garvozo.ignition.gateway.storeforward.deprecated.UnfilteredEvent;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.versioning.VersionAdapter;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.Collection;

import org.apache.log4j.Level;

@TrialPeriodProtected
@IntentInfo(
    system = "AlarmJournal",
    task = "storeJournalData",
    description = "Stores alarm events in a remote journal"
)
@VersionedEntity(
    version = 2,
    adapter = JournalStorageIntent.JournalVersionAdapter.class
)
public class JournalStorageIntent
        implements Intent<AlarmJournalProto.JournalEventsPB, Void>,
        AlarmJournalSecurityMarker {
    public static final String NAME = "JOURNAL_STORAGE|2";

    private static final LoggerEx LOG = AlarmLoggers.Journal.createSubLogger("JournalStorageIntent");

    private final AbstractAlarmJournalManager<?> journalManager;

    public JournalStorageIntent(GatewayContext context) {
        // The cast makes construction fail with a ClassCastException if the gateway's journal
        // manager is not an AbstractAlarmJournalManager.
        this.journalManager = (AbstractAlarmJournalManager<?>) context.getAlarmManager().getJournalManager();
    }

    public String getName() {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, AlarmJournalProto.JournalEventsPB eventsPB) {
        LOG.debugf("Invoked from %s", sourceServerAddr.toDescriptiveString());

        // Events are checked and stored one at a time in list order. When a later event is
        // rejected, the events before it have already been stored and stay stored. An empty batch
        // stores nothing and returns null.
        for (AlarmJournalProto.JournalEventPB eventPB : eventsPB.getEventsList()) {
            // A rejected event is logged through LogUtil.logOncePerMinute, given both an INFO and
            // a DEBUG level. The SecurityException then aborts the rest of the batch and
            // propagates to the caller.
            if (!getClassSecurityConfig().canStore(eventPB.getTargetJournal())) {
                LogUtil.logOncePerMinute(
                    LOG,
                    Level.INFO,
                    Level.DEBUG,
                    String.format(
                        "Rejected event from %s targeting %s due to service security settings",
                        sourceServerAddr.toDescriptiveString(),
                        eventPB.getTargetJournal()
                    )
                );
                throw new SecurityException(
                    String.format(
                        "Security settings do not allow storage to alarm journal '%s'.",
                        eventPB.getTargetJournal()
                    )
                );
            }

            LOG.tracef("Storing remote event %s", eventPB);
            // Each protobuf event is converted back into a journal event and stored under its own
            // target journal, so one batch can write to several journals.
            journalManager.storeJournalEvent(eventPB.getTargetJournal(),
                AlarmJournalSerializerHelper.protoToJournalEvent(eventPB));
        }

        return null;
    }

    public static final class JournalVersionAdapter implements VersionAdapter {
        /**
         * Versions below this value are treated as legacy and go through upgrade or downgrade. For
         * example, a source version of 1 is upgraded, while 2 or higher passes through unchanged.
         */
        static final int CURRENT_VERSION = 2;

        public Object adaptIncomingInvocation(int sourceVersion, Object data) {
            return sourceVersion < CURRENT_VERSION ? upgrade(data) : data;
        }

        public Object adaptOutgoingInvocation(int targetVersion, Object data) {
            return targetVersion < CURRENT_VERSION ? downgrade(data) : data;
        }

        /**
         * A single RemoteEvent becomes a one-event batch. In a collection, elements that are not
         * RemoteEvent instances are silently dropped, so a collection of two RemoteEvents and one
         * String yields a batch of two events. Any other payload is returned untouched.
         */
        private static Object upgrade(Object data) {
            if (data instanceof RemoteEvent remoteEvent) {
                var engineId = getEngineId(remoteEvent);
                return AlarmJournalProto.JournalEventsPB.newBuilder()
                    .addEvents(AlarmJournalSerializerHelper.toJournalEventPB(remoteEvent.upgrade(engineId)))
                    .build();
            }
            else if (data instanceof Collection<?> remoteEvents) {
                return AlarmJournalProto.JournalEventsPB.newBuilder()
                    .addAllEvents(remoteEvents.stream()
                        .filter(RemoteEvent.class::isInstance)
                        .map(RemoteEvent.class::cast)
                        .map(e -> AlarmJournalSerializerHelper.toJournalEventPB(e.upgrade(getEngineId(e))))
                        .toList()
                    )
                    .build();
            }
            else {
                return data;
            }
        }

        /**
         * Only a JournalEventsPB is converted, into a list holding one legacy event per protobuf
         * event in the same order. Other payloads pass through unchanged.
         */
        private static Object downgrade(Object data) {
            if (data instanceof AlarmJournalProto.JournalEventsPB journalEventsPB) {
                return journalEventsPB.getEventsList().stream()
                    .map(JournalVersionAdapter::toLegacyEvent)
                    .toList();
            }
            else {
                return data;
            }
        }

        /**
         * The event's target is what gets passed to RemoteEvent.upgrade as the engine id.
         */
        private static String getEngineId(RemoteEvent remoteEvent) {
            return remoteEvent.getTarget();
        }

        private static RemoteEvent toLegacyEvent(AlarmJournalProto.JournalEventPB journalEventPB) {
            // The useUnfilteredData flag picks UnfilteredEvent over RemoteEvent. Both receive the
            // same eight fields, with the event data map converted back into EventData.
            if (journalEventPB.getUseUnfilteredData()) {
                return new UnfilteredEvent(
                    journalEventPB.getTargetJournal(),
                    journalEventPB.getSource(),
                    journalEventPB.getDisplayPath(),
                    journalEventPB.getUuid(),
                    journalEventPB.getPriority(),
                    journalEventPB.getEventType(),
                    journalEventPB.getEventFlags(),
                    AlarmJournalSerializerHelper.toEventData(journalEventPB.getEventDataMap())
                );
            }
            else {
                return new RemoteEvent(
                    journalEventPB.getTargetJournal(),
                    journalEventPB.getSource(),
                    journalEventPB.getDisplayPath(),
                    journalEventPB.getUuid(),
                    journalEventPB.getPriority(),
                    journalEventPB.getEventType(),
                    journalEventPB.getEventFlags(),
                    AlarmJournalSerializerHelper.toEventData(journalEventPB.getEventDataMap())
                );
            }
        }
    }
}
