/*
 * Sends audit events to a named profile on another gateway and queries that profile remotely. The
 * constructor resolves the target server id and builds a RemoteAuditSink keyed by this profile's
 * name. startup must run before query can succeed: it looks up the server interface and registers
 * the sink with the store-and-forward manager. audit copies each record and hands it either to
 * that manager or straight to the sink. query checks connectivity and permission through the
 * remote AuditService, sends the filters as a protobuf message and waits up to 60 seconds for
 * decoded records.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.audit.DefaultAuditRecord;
import com.garvozo.ignition.common.audit.rpc.AuditProfileProtoSerializer;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.remote.AuditProfileSecurityMarker;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.audit.settings.RemoteAuditProfileSettings;
import com.garvozo.ignition.gateway.audit.storeforward.PersistentAuditRecord;
import com.garvozo.ignition.gateway.audit.storeforward.RemoteAuditSink;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.SinkLifecycleEvent;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

/**
 * RemoteAuditProfile - sends audit records to an audit profile on a remote gateway
 */
public class RemoteAuditProfile implements AuditProfile, AuditProfileSecurityMarker {

    /**
     * Protobuf int64 fields cannot hold null, so Long.MIN_VALUE stands for an absent start or end
     * time in the query message.
     */
    public static final long NULL_LONG_MARKER = Long.MIN_VALUE;
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("audit.RemoteAuditProfile");
    private static final AuditProfileProtoSerializer AUDIT_PROFILE_SERIALIZER = new AuditProfileProtoSerializer();

    private final GatewayContext context;
    private final ServerId targetServer;
    private final String targetProfile;
    private final GatewayNetworkManager mgr;
    private final String profileName;

    /**
     * Set by startup; while it is null, query logs a warning and returns an empty list.
     */
    private ServerInterface server;
    /**
     * Created in the constructor and set to null by shutdown; handleNameChange and
     * handleResourceDeleted skip their work when it is null.
     */
    private RemoteAuditSink sink;
    /**
     * When true, records are queued with the store-and-forward manager under the sink's key. When
     * false, records go to the sink only while it is accepting and are otherwise dropped with a
     * warning.
     */
    private final boolean useSf;

    public RemoteAuditProfile(
        GatewayContext context,
        String profileName,
        RemoteAuditProfileSettings props
    ) {
        this.context = context;
        this.profileName = profileName;
        this.targetProfile = props.targetProfile();
        this.mgr = context.getGatewayNetworkManager();
        this.useSf = props.useStoreAndForward();
        // A target system that parses to null makes the constructor throw NullPointerException
        // with this message.
        this.targetServer = Objects.requireNonNull(
            ServerId.fromString(props.targetSystem()),
            "Target system id cannot be null"
        );

        sink = new RemoteAuditSink(
            context,
            StorageKey.repeated(profileName),
            targetServer,
            targetProfile,
            props.maxGroupSize()
        );
    }

    /**
     * MDC entries for this profile's log lines, put only inside the try-with-resources blocks that
     * log warnings.
     */
    private MDCUtils.MDCDetails getLogDetails() {
        return MDCUtils.createDetails(
            "target-server", targetServer.getServerName(),
            "target-profile", targetProfile,
            "profile-name", profileName
        );
    }

    @Override
    public void startup() {
        server = mgr.getServer(targetServer);

        // Pairs with unregisterSink in shutdown.
        context.getStoreAndForwardManager().registerSink(sink);
    }

    @Override
    public void shutdown() {
        if (sink != null) {
            context.getStoreAndForwardManager().unregisterSink(sink);
            sink = null;
        }
        LOG.infof("Shutting down remote audit profile '%s'", profileName);
    }

    @Override
    public boolean handleNameChange(String newName) {
        // The rename reaches the store-and-forward manager only while the sink exists; the method
        // returns false in every case.
        if (sink != null) {
            context.getStoreAndForwardManager()
                .handleSinkLifecycleEvent(SinkLifecycleEvent.sinkRenamed(sink, newName));
        }
        return false;
    }

    @Override
    public void handleResourceDeleted() {
        if (sink != null) {
            context.getStoreAndForwardManager()
                .handleSinkLifecycleEvent(SinkLifecycleEvent.sinkDeleted(sink));
        }
    }

    @Override
    public void audit(AuditRecord record) {
        // Copies every field into a new DefaultAuditRecord, so the wrapped record has that type
        // whatever AuditRecord implementation the caller passed.
        DefaultAuditRecord auditRecord = DefaultAuditRecord.newBuilder()
            .action(record.getAction())
            .actionTarget(record.getActionTarget())
            .actionValue(record.getActionValue())
            .actor(record.getActor())
            .actorHost(record.getActorHost())
            .originatingContext(record.getOriginatingContext())
            .originatingSystem(record.getOriginatingSystem())
            .statusCode(record.getStatusCode())
            .timestamp(record.getTimestamp())
            .build();

        PersistentAuditRecord persistentRecord = PersistentAuditRecord.wrap(auditRecord);

        try {
            if (useSf) {
                context.getStoreAndForwardManager().storeData(sink.getStorageKey(), persistentRecord);
            } else if (sink.isAccepting()) {
                sink.storeData(persistentRecord);
            } else { // sink isn't accepting data
                try (MDCUtils.MDCCloseable mdc = getLogDetails().put()) {
                    LOG.warnf(
                        "Unable to send audit event %s to unavailable remote server '%s'.",
                        record,
                        targetServer.getServerName()
                    );
                }
            }
        } catch (Exception e) {
            // Exceptions never reach the caller; they go to LogUtil.logOncePerMinute with the
            // ERROR and TRACE levels.
            LogUtil.logOncePerMinute(
                LOG,
                Level.ERROR,
                Level.TRACE,
                "Error storing audit event to remote audit sink.",
                e
            );
        }
    }

    @Override
    public List<AuditRecord> query(
        @Nullable String actorFilter,
        @Nullable String actionFilter,
        @Nullable String actionTargetFilter,
        @Nullable String actionValueFilter,
        @Nullable Date startTime,
        @Nullable Date endTime,
        @Nullable String systemFilter,
        @Nullable Integer contextFilter
    ) throws Exception {
        // Requires both that startup has run and that the network manager reports the target as
        // connected; either failing gives an empty list rather than an exception.
        if (server == null || mgr.getServerState(targetServer) != ServerState.Connected) {
            try (MDCUtils.MDCCloseable mdc = getLogDetails().put()) {
                LOG.warnf(
                    "Unable to query remote audit profile '%s' on server '%s' - connection to server unavailable",
                    targetProfile,
                    targetServer
                );
            }
            return Collections.emptyList();
        }

        AuditService auditService = mgr.getServiceManager()
            .getService(targetServer, AuditService.class)
            .getChecked();

        // Unlike connection problems, a permission denial is thrown to the caller.
        if (!auditService.canQuery(targetProfile)) {
            throw new SecurityException(
                "Not allowed to query remote audit profile " + targetProfile
            );
        }

        // Null strings become "", missing times become NULL_LONG_MARKER, and a null context filter
        // becomes 7 (4 | 2 | 1), the three bits LocalAuditProfile.query tests, so all contexts
        // match.
        AuditRecordProto.AuditQueryPropsPB queryPB = AuditRecordProto.AuditQueryPropsPB.newBuilder()
            .setTargetProfile(Objects.toString(targetProfile, ""))
            .setActorFilter(Objects.toString(actorFilter, ""))
            .setActionFilter(Objects.toString(actionFilter, ""))
            .setActionTargetFilter(Objects.toString(actionTargetFilter, ""))
            .setActionValueFilter(Objects.toString(actionValueFilter, ""))
            .setStartTime(startTime != null ? startTime.getTime() : RemoteAuditProfile.NULL_LONG_MARKER)
            .setEndTime(endTime != null ? endTime.getTime() : RemoteAuditProfile.NULL_LONG_MARKER)
            .setSystemFilter(Objects.toString(systemFilter, ""))
            .setContextFilter(contextFilter == null ? 7 : contextFilter)
            .build();

        // Runs the blocking remote call on the gateway executor so the wait below can be bounded;
        // an exception inside it is logged and replaced by an empty AuditRecordsPB.
        CompletableFuture<AuditRecordProto.AuditRecordsPB> serviceQuery = CompletableFuture.supplyAsync(
            () -> {
                try {
                    return auditService.query(queryPB);
                } catch (Exception e) {
                    LOG.error("Unhandled exception querying remote audit service", e);
                    return AuditRecordProto.AuditRecordsPB.newBuilder().build();
                }
            },
            context.getExecutorService()
        );

        try {
            // Waits at most 60 seconds; a timeout or interrupt is logged and yields an empty list.
            AuditRecordProto.AuditRecordsPB eventPB = serviceQuery.get(60L, TimeUnit.SECONDS);
            // Only the right-hand part of the decoded result is returned as the record list.
            return AUDIT_PROFILE_SERIALIZER.decode(eventPB).getRight();
        } catch (InterruptedException | TimeoutException fe) {
            LOG.errorf(
                "Query of remote audit profile '%s' on server '%s' timed out",
                targetProfile,
                targetServer,
                fe
            );
            return Collections.emptyList();
        }
    }

}
