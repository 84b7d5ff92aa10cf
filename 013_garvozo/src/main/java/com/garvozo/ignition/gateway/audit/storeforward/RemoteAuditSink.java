/*
 * Forwards batches of persistent audit records to the audit service on a remote gateway, and waits
 * until that gateway answers. storeData first runs the base sink's compliance check. It then packs
 * every record into one protobuf message tagged with the remote profile and this gateway's system
 * name, and sends it. The calling thread then waits on a future that the send callback completes.
 * getServiceClass and isRemoteStorageAllowed tell the base sink which service to look up and
 * whether it accepts the target profile.
 */
package com.garvozo.ignition.gateway.audit.storeforward;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.ignition.gateway.audit.AuditStorageIntent;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.serialization.util.AuditSerializerHelper;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractRemoteSink;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.jspecify.annotations.NonNull;

/**
 * Persistent audit records sink for remote storage (send audit records to remote 'gan' servers)
 */
public class RemoteAuditSink extends AbstractRemoteSink<PersistentAuditRecord, AuditService> {

    /**
     * Localized key returned by getTypeDescription as the label of this sink type.
     */
    private static final LocalizedString DESCRIPTION = new LocalizedString(
            "StoreAndForward.DataSinks.Remote.AuditProfileSink"
    );
    /**
     * Parsed once at class load and handed to the base sink as its compatible version.
     */
    private static final Version COMPATIBLE_VERSION = Version.parse("8.3.0");

    public RemoteAuditSink(GatewayContext context, StorageKey storageKey, ServerId remoteServer, String remoteProfile, int batchSize) {
        // PersistentAuditRecord.FLAVOR ties this sink to persistent audit records; the server,
        // profile, batch size and version are held by the base sink.
        super(context, storageKey, remoteServer, PersistentAuditRecord.FLAVOR, remoteProfile, batchSize, COMPATIBLE_VERSION);
    }

    /**
     * Sends the whole list as a single message and returns only after the remote side replies or
     * fails, so the caller's thread is held for the full round trip.
     */
    public void storeData(List<PersistentAuditRecord> data) throws DataStorageException {
        // Runs before the empty check, so the compliance check happens even when there is nothing
        // to send.
        ensureRemoteServiceCompliance();
        // Adds target server, target profile and profile name to the logging context for every log
        // line written inside this block.
        try (var ignored = getLogDetails().put()) {
            // A null or empty list is a no-op: nothing is sent and no store metric is marked.
            if (data == null || data.isEmpty()) {
                getLogger().debug("No data to forward to remote audit log, ignoring.");
                return;
            }
            getLogger().debugf("Sending audit events to remote server: %s", data);

            // This one count feeds both the store metric and the success log line.
            int totalCount = PersistentDataUtil.size(data);

            // Start time for the elapsed duration shown in the success log.
            long start = System.currentTimeMillis();
            var systemName = getContext().getSystemPropertiesManager().getSystemName();

            var server = getServer();
            // Turns the callback-style send into a blocking wait further down.
            var cfResult = new CompletableFuture<Boolean>();

            // A null throwable means success: the metric is marked with totalCount and the future
            // completes with the reply. Otherwise the future fails with that throwable.
            BiConsumer<Boolean, Throwable> resultHandler = (r, t) -> {
                if (t == null) {
                    markStoreMetric(totalCount);
                    getLogger().debugf("Forwarded %d audit events to '%s/%s' in %s'", totalCount, server, remoteProfile, FormatUtil.formatDurationSince(start));
                    cfResult.complete(r);
                } else {
                    getLogger().debug("Failed to send audit events to remote server.", t);
                    cfResult.completeExceptionally(t);
                }
            };

            // The diagnostic name evaluates to "AUDIT_STORE|2". The payload is one AuditRecordsPB
            // holding all records.
            server.send(
                    Message.buildWithDiagnosticMsg("AUDIT_STORE|" + 2, AuditStorageIntent.class, toAuditRecordsPB(remoteProfile, systemName, data)),
                    resultHandler
            );
            try {
                // Waits with no timeout until resultHandler completes the future.
                cfResult.get();
            } catch (Exception e) {
                // get wraps a handler failure in ExecutionException, so getCause is the throwable
                // the handler received. An interrupted wait has no cause, so only its message is
                // kept.
                throw new DataStorageException(e.getMessage(), e.getCause());
            }
        }
    }

    @Override
    protected Class<AuditService> getServiceClass() {
        return AuditService.class;
    }

    @Override
    protected boolean isRemoteStorageAllowed() {
        // True only when the service is present and its canStore accepts remoteProfile; an absent
        // service yields false.
        return getService().filter(s -> s.get().canStore(remoteProfile)).isPresent();
    }

    @Override
    protected String getLocalizedServiceUnavailableKey() {
        return "RemoteAuditSink.ServiceUnavailable";
    }

    @Override
    protected @NonNull LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    /**
     * Logging context used by storeData: the remote server id, the remote profile and this sink's
     * own id.
     */
    private MDCUtils.MDCDetails getLogDetails() {
        return MDCUtils.createDetails(
                "target-server", serverId.toString(),
                "target-profile", remoteProfile,
                "profile-name", id
        );
    }

    /**
     * Converts each record with the given system name and wraps them under the profile; the stream
     * keeps the list's record order.
     */
    private static AuditRecordProto.AuditRecordsPB toAuditRecordsPB(String profile, String systemName, List<PersistentAuditRecord> records) {
        return AuditRecordProto.AuditRecordsPB.newBuilder()
                .setProfile(profile)
                .addAllRecords(records.stream().map(ar -> AuditSerializerHelper.fromAuditRecordToProto(ar, systemName)).toList())
                .build();
    }
}
