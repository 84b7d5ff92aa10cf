/*
 * Forwards audit records to an audit profile on another gateway across the gateway network, and
 * runs audit queries against that profile. Both audit and query first require the target server to
 * be Connected and then obtain its AuditService. audit checks canStore, rewrites the originating
 * system to name this gateway, encodes the record and sends it as an AUDIT_STORE message without
 * waiting for the result. query checks canQuery, packs its filters into a protobuf request, and
 * waits up to 60 seconds for the reply on the gateway executor. Warnings and errors are logged
 * with MDC details naming the target server, the target profile and the local profile.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.records.RemoteAuditProfileProperties;
import com.garvozo.ignition.gateway.audit.remote.AuditProfileSecurityMarker;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ex.ServiceUnavailableException;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

public class RemoteAuditProfile implements AuditProfile, AuditProfileSecurityMarker {
    private final GatewayContext context;
    private final ServerId targetServer;
    private final String targetProfile;
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("audit.RemoteAuditProfile");

    private final GatewayNetworkManager mgr;
    private final String profileName;

    /**
     * Looked up in the constructor and again in startup; audit sends its messages through this
     * handle.
     */
    private ServerInterface server;

    RemoteAuditProfile(GatewayContext context, String profileName, RemoteAuditProfileProperties props) {
        this.context = context;
        this.profileName = profileName;
        this.targetServer = ServerId.fromString(props.getTargetSystem());
        this.targetProfile = props.getTargetProfile();

        this.mgr = context.getGatewayAreaNetworkManager();

        this.server = mgr.getServer(targetServer);
    }

    /**
     * Flat key/value pairs, put into the logging MDC around each log call so the entries can be
     * traced to this profile.
     */
    private MDCUtils.MDCDetails getLogDetails() {
        return MDCUtils.createDetails(new String[]{
            "target-server", targetServer.getServerName(), "target-profile", targetProfile,
            "profile-name", profileName
        });
    }

    @Override
    public void startup() {
        // Looks up the server handle again, replacing the one fetched in the constructor.
        this.server = this.mgr.getServer(targetServer);
    }

    @Override
    public void audit(AuditRecord record) {
        // The state is checked on every call. While the server is not connected, the record is
        // only warned about and is not stored anywhere.
        if (mgr.getServerState(targetServer) == ServerState.Connected) {
            AuditService auditService;
            try {
                // getChecked throws ServiceUnavailableException when the remote side offers no
                // audit service. The handler logs and returns without sending.
                auditService = mgr.getServiceManager().getService(targetServer, AuditService.class).getChecked();
            }
            catch (ServiceUnavailableException e) {
                try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {
                    LOG.error(
                        "Unable to connect to audit service on remote server - target " +
                            "server must support remote auditing", e
                    );
                    return;
                }
            }

            // The remote service decides whether the target profile accepts stores from this
            // gateway.
            if (!auditService.canStore(targetProfile)) {
                try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {
                    LOG.error("Cannot send audit event to remote server - remote server does not allow storage");
                    return;
                }
            }

            String systemName = context.getSystemProperties().getSystemName();
            // Copies every field unchanged except the originating system, which is qualified with
            // this gateway's system name.
            DefaultAuditRecord sourceAdjustedRecord = new DefaultAuditRecord(
                record.getAction(), record.getActionTarget(),
                record.getActionValue(), record.getActor(),
                record.getActorHost(), record.getOriginatingContext(),
                qualifyOrigin(record.getOriginatingSystem(), systemName),
                record.getStatusCode(),
                record.getTimestamp()
            );

            AuditRecordProto.AuditEventPB arpb =
                AbstractAuditManager.encodeAuditRecords(targetProfile, List.of(sourceAdjustedRecord));
            // send returns before delivery is known. The callback only logs errors, so audit
            // completes even when the remote store later fails.
            server.send(
                Message.buildWithDiagnosticMsg("AUDIT_STORE", AuditStorageIntent.class, arpb),
                (result, error) -> {
                    if (error != null) {
                        try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {
                            LOG.errorf("Error sending audit event %s to remote server", record, error);
                        }

                    }
                }
            );
        } else {
            try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {
                LOG.warnf("Not logging audit event %s to remote server - connection is not available", record);
            }
        }
    }

    /**
     * When the original value parses as a QualifiedPath, a source component carrying systemName is
     * prepended to it. When parsing returns null, text is used instead: originalValue "abc" with
     * systemName "GW1" becomes "source=GW1; abc".
     */
    static String qualifyOrigin(String originalValue, String systemName) {
        QualifiedPath qualifiedPath = QualifiedPath.parseSafe(originalValue);
        if (qualifiedPath != null) {
            return qualifiedPath.prepend("source", systemName).toString();
        } else {
            return "source=" + systemName + "; " + originalValue;
        }
    }

    @Override
    public List<AuditRecord> query(@Nullable String actorFilter, @Nullable String actionFilter,
                                   @Nullable String actionTargetFilter, @Nullable String actionValueFilter,
                                   @Nullable Date startTime, @Nullable Date endTime,
                                   @Nullable String systemFilter, @Nullable Integer contextFilter) throws Exception {
        // Unlike audit, this path lets a ServiceUnavailableException from getChecked and the
        // SecurityException below reach the caller.
        if (mgr.getServerState(targetServer) == ServerState.Connected) {
            AuditService auditService = mgr.getServiceManager().getService(targetServer, AuditService.class)
                .getChecked();

            if (!auditService.canQuery(targetProfile)) {
                throw new SecurityException(String.format("Not allowed to query remote audit profile %s", targetProfile));
            }

            // The protobuf setters accept no nulls, so missing strings become "", missing dates
            // become Long.MIN_VALUE, and a null contextFilter becomes 7. The value 7 sets all
            // three context bits (4|2|1).
            AuditRecordProto.AuditQueryPB queryPB = AuditRecordProto.AuditQueryPB.newBuilder()
                .setTargetProfile(Objects.toString(targetProfile, ""))
                .setActorFilter(Objects.toString(actorFilter, ""))
                .setActionFilter(Objects.toString(actionFilter, ""))
                .setActionTargetFilter(Objects.toString(actionTargetFilter, ""))
                .setActionValueFilter(Objects.toString(actionValueFilter, ""))
                .setStartTime(startTime != null ? startTime.getTime() : Long.MIN_VALUE)
                .setEndTime(endTime != null ? endTime.getTime() : Long.MIN_VALUE)
                .setSystemFilter(Objects.toString(systemFilter, ""))
                .setContextFilter(contextFilter == null ? 7 : contextFilter).build();

            // Any exception inside the remote call is logged and turned into an empty event
            // message, which decodes to an empty list.
            CompletableFuture<AuditRecordProto.AuditEventPB> serviceQuery = CompletableFuture.supplyAsync(() -> {
                try {
                    return auditService.query(queryPB);
                } catch (Exception e) {
                    LOG.error("Unhandled exception querying remote audit service", e);
                    return AuditRecordProto.AuditEventPB.newBuilder().build();
                }
            }, context.getExecutorService());

            try {
                // The wait is capped at 60 seconds. An ExecutionException is not caught here and
                // propagates out of query.
                AuditRecordProto.AuditEventPB eventPB = serviceQuery.get(60, TimeUnit.SECONDS);
                return AbstractAuditManager.decodeAuditRecords(eventPB);
            }
            catch (InterruptedException | TimeoutException fe) {
                LOG.errorf("Query of remote audit profile '%s' on server '%s' timed out",
                           targetProfile, targetServer, fe);
            }

            // Reached only after a timeout or an interrupt.
            return Collections.emptyList();
        } else {
            try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {
                LOG.warnf("Unable to query remote audit profile '%s' on server '%s' - connection to server unavailable",
                          targetProfile, targetServer);
            }

            return Collections.emptyList();
        }
    }

}
