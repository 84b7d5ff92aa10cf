/*
 * Forwards batches of remote journal events from store-and-forward to a journal on another
 * gateway. The constructor hands the remote server, target journal name, batch size and a minimum
 * version to the base sink. storeData checks remote service compliance, then encodes the whole
 * batch into one protobuf message and sends it over the server connection. It then blocks on a
 * future that the send callback completes, so a failed send reaches the caller as a
 * DataStorageException. isRemoteStorageAllowed and getServiceClass tell the base sink which remote
 * service must be present and able to store.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalService;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalStorageIntent;
import com.garvozo.ignition.gateway.alarming.journal.util.AlarmJournalSerializerHelper;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractRemoteSink;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.impl.Server;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.jspecify.annotations.NonNull;

public class RemoteAlarmSink extends AbstractRemoteSink<RemoteJournalEvent, JournalService> {

    private static final LocalizedString DESCRIPTION = new LocalizedString("StoreAndForward.DataSinks.Remote.AlarmJournalSink");
    /**
     * Minimum remote version, passed to the base sink together with the server and journal.
     */
    private static final Version COMPATIBLE_VERSION = Version.parse("8.3.0");

    public RemoteAlarmSink(GatewayContext context, StorageKey storageKey, ServerId remoteServer, String remoteJournal, int batchSize) {
        super(context, storageKey, remoteServer, RemoteJournalEvent.FLAVOR, remoteJournal, batchSize, COMPATIBLE_VERSION);
    }

    public void storeData(List<RemoteJournalEvent> data) throws DataStorageException {
        // check that the version is compatible before we send data
        ensureRemoteServiceCompliance();

        // Adds server, journal and sink id to the logging context for this block;
        // try-with-resources closes it again on every exit, including exceptions.
        try (var ignored = getLogDetails().put()) {
            // A null or empty batch returns normally without contacting the server.
            if (data == null || data.isEmpty()) {
                getLogger().debug("No data to forward to remote alarm journal, ignoring.");
                return;
            }
            getLogger().debugf("Sending alarm journal events to remote server: %s", data);
            // The count is taken before sending and is reused by the success callback for the
            // metric and the log line.
            final int totalCount = PersistentDataUtil.size(data);
            final long start = System.currentTimeMillis();
            Server server = getServer();

            // The send is asynchronous; this future carries the callback's outcome back to the
            // calling thread, so storeData returns only after the remote side has answered.
            CompletableFuture<Boolean> cfResult = new CompletableFuture<>();
            // handle the response of the remote send
            BiConsumer<Boolean, Throwable> resultHandler = (r, t) -> {
                if (t == null) {
                    markStoreMetric(totalCount);
                    getLogger().debugf("Forwarded %d alarm journal events to '%s/%s' in %s'",
                            totalCount, server, remoteProfile, FormatUtil.formatDurationSince(start));
                    cfResult.complete(r);
                } else {
                    getLogger().debug("Failed to send alarm journal events to remote server.", t);
                    cfResult.completeExceptionally(t);
                }
            };
            // One message carries the entire batch, built by encodeEvents, under the intent name
            // "JOURNAL_STORAGE|2".
            server.send(
                    Message.buildWithDiagnosticMsg(
                            "JOURNAL_STORAGE|2", JournalStorageIntent.class, encodeEvents(data)
                    ), resultHandler
            );

            // wait for the send to finish; failures are rethrown as DataStorageException
            try {
                cfResult.get();
            } catch (Exception e) {
                // get wraps a callback failure in ExecutionException, so getCause is the original
                // send error; for an InterruptedException the cause passed on is null.
                throw new DataStorageException(e.getMessage(), e.getCause());
            }
        }
    }

    @Override
    protected @NonNull LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    private MDCUtils.MDCDetails getLogDetails() {
        return MDCUtils.createDetails(
                "target-server", serverId.toString(),
                "target-journal", remoteProfile,
                "journal-name", id
        );
    }

    @Override
    protected Class<JournalService> getServiceClass() {
        return JournalService.class;
    }

    /**
     * @return true if alarm journal service is running and available to accept remote journal storage requests
     */
    @Override
    protected boolean isRemoteStorageAllowed() {
        // Checks that the service can store into the specific remoteProfile journal, not only that
        // the service exists.
        return getService()
                .filter(s -> s.get().canStoreData(remoteProfile))
                .isPresent();
    }

    @Override
    protected String getLocalizedServiceUnavailableKey() {
        return "RemoteAlarmSink.ServiceUnavailable";
    }

    /**
     * Converts each event in list order with the serializer helper and wraps them all in one
     * JournalEventsPB, the batch payload sent by storeData.
     */
    private static AlarmJournalProto.JournalEventsPB encodeEvents(List<RemoteJournalEvent> journalEvents) {
        var pbevents = journalEvents.stream()
                .map(AlarmJournalSerializerHelper::toJournalEventPB)
                .toList();

        return AlarmJournalProto.JournalEventsPB.newBuilder()
                .addAllEvents(pbevents)
                .build();
    }

}
