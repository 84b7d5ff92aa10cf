/*
 * Base lifecycle and context plumbing for the gateway audit manager. setup stores the gateway
 * context and updates the schema of the audit tables. startup registers a storage intent and a
 * remote audit service, schedules a "gateway startup" event 5000 ms later, and adds a hook that
 * records "gateway shutdown"; shutdown unregisters the intent and the service. Static helpers
 * convert audit records to and from a protobuf message. getAuditContext prefers a context set on
 * the current thread and otherwise derives one from whichever session is active.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.records.PersistentAuditRecord;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.Route;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.wicket.Session;

public abstract class AbstractAuditManager implements AuditManager {
    /**
     * Per-thread override written by setAuditContext and removed by clearAuditContext. Because
     * threads keep their ThreadLocal values, a caller that sets it should clear it, or the value
     * carries into later work on the same thread.
     */
    private static final ThreadLocal<AuditContext> AUDIT_CONTEXT_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Assigned in setup, then used by startup, shutdown, audit and getAuditContext, so setup must
     * run before any of them.
     */
    protected IgnitionGateway context;

    public void setup(IgnitionGateway context) throws Exception {
        this.context = context;
        // Both record types are brought up to date before any profile records are read.
        context.getSchemaUpdater()
            .updatePersistentRecords(
                new RecordMeta[]{
                    PersistentAuditRecord.META,
                    AuditProfileRecord.META
                }
            );
    }

    public void startup() throws Exception {
        // shutdown later unregisters the intent by the string id "AUDIT_STORE" rather than by this
        // object.
        context.getGatewayAreaNetworkManager().registerIntent(new AuditStorageIntent(context));
        context.getGatewayAreaNetworkManager().getServiceManager().registerService(AuditService.class, new AuditServiceImpl(context));

        // add gateway startup audit event
        context.getExecutionManager().executeOnce(
            () -> audit("gateway startup"),
            5000
        );

        // The hook writes only if the gateway audit profile can still be resolved when it runs.
        context.addShutdownHook(new ShutdownHook());
    }

    public void shutdown() {
        context.getGatewayAreaNetworkManager().unregisterIntent("AUDIT_STORE");
        context.getGatewayAreaNetworkManager().getServiceManager().unregisterService(AuditService.class);
    }

    /**
     * Does nothing when no gateway profile is configured, because getGatewayAuditProfile returns
     * null. The record has no actor, host or target; it carries originating context 1, status
     * GOOD, the current time and a "sys" path built from the system name.
     */
    protected void audit(String event) {
        AuditProfile gatewayAuditProfile = getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            String systemName = context.getSystemProperties().getSystemName();
            gatewayAuditProfile.audit(
                new AuditRecordBuilder()
                    .setAction(event)
                    .setOriginatingSystem(QualifiedPath.of("sys", systemName).toString())
                    .setOriginatingContext(1)
                    .setStatusCode(AuditStatus.GOOD.getRawValue())
                    .setTimestamp(new Date())
                    .build()
            );
        }
    }

    /**
     * Protobuf string fields cannot be set to null, so null strings are sent as "", and a null
     * timestamp is sent as the sentinel Long.MAX_VALUE. Records keep their list order.
     */
    @Nonnull
    static AuditRecordProto.AuditEventPB encodeAuditRecords(@Nonnull String profile, @Nonnull List<AuditRecord> records) {
        AuditRecordProto.AuditEventPB.Builder builder = AuditRecordProto.AuditEventPB.newBuilder()
            .setProfile(profile);
        for (AuditRecord auditRecord : records) {
            builder.addRecords(
                AuditRecordProto.AuditEventPB.AuditRecordPB.newBuilder()
                    .setAction(Objects.toString(auditRecord.getAction(), ""))
                    .setActionTarget(Objects.toString(auditRecord.getActionTarget(), ""))
                    .setActionValue(Objects.toString(auditRecord.getActionValue(), ""))
                    .setActor(Objects.toString(auditRecord.getActor(), ""))
                    .setActorHost(Objects.toString(auditRecord.getActorHost(), ""))
                    .setOriginContext(auditRecord.getOriginatingContext())
                    .setOriginSystem(Objects.toString(auditRecord.getOriginatingSystem(), ""))
                    .setTimestamp(auditRecord.getTimestamp() != null ? auditRecord.getTimestamp().getTime() : Long.MAX_VALUE)
                    .setStatus(auditRecord.getStatusCode())
                    .build()
            );
        }
        return builder.build();
    }

    /**
     * Reverses the encoding: empty strings become null, so a field that was originally "" also
     * comes back as null. The sentinel timestamp decodes to the decoding time, not to null. For
     * example, a null timestamp is encoded as Long.MAX_VALUE and decoded as new Date() on the
     * receiver.
     */
    @Nonnull
    static List<AuditRecord> decodeAuditRecords(@Nonnull AuditRecordProto.AuditEventPB eventPB) {
        List<AuditRecord> ret = new ArrayList<>(eventPB.getRecordsCount());
        for (AuditRecordProto.AuditEventPB.AuditRecordPB recordPB : eventPB.getRecordsList()) {
            ret.add(
                new AuditRecordBuilder()
                    .setAction(nullEmptyString(recordPB.getAction()))
                    .setActionValue(nullEmptyString(recordPB.getActionValue()))
                    .setActionTarget(nullEmptyString(recordPB.getActionTarget()))
                    .setActor(nullEmptyString(recordPB.getActor()))
                    .setActorHost(nullEmptyString(recordPB.getActorHost()))
                    .setTimestamp(recordPB.getTimestamp() == Long.MAX_VALUE ? new Date() : new Date(recordPB.getTimestamp()))
                    .setOriginatingSystem(nullEmptyString(recordPB.getOriginSystem()))
                    .setOriginatingContext(recordPB.getOriginContext())
                    .setStatusCode(recordPB.getStatus())
                    .build()
            );
        }
        return ret;
    }

    /**
     * Expects a non-null input; protobuf getters return "" for unset string fields.
     */
    private static String nullEmptyString(String input) {
        return input.isEmpty() ? null : input;
    }

    @Override
    public void setAuditContext(AuditContext auditContext) {
        AUDIT_CONTEXT_THREAD_LOCAL.set(auditContext);
    }

    @Override
    public void clearAuditContext() {
        AUDIT_CONTEXT_THREAD_LOCAL.remove();
    }

    @Override
    public Optional<AuditContext> getAuditContext() {
        // Sources are tried in this order, and the first one present wins: thread-local override,
        // gateway session, route session, client request session, Wicket session. The result is
        // empty when none is present.
        AuditContext threadLocal = AUDIT_CONTEXT_THREAD_LOCAL.get();
        if (threadLocal != null) {
            return Optional.of(threadLocal);
        }

        // Else, build a new AuditContext based on the current thread state
        AuditContext.Builder builder = new AuditContext.Builder()
            .setPath(QualifiedPath.of("sys", context.getSystemProperties().getSystemName()))
            .setStatusCode(AuditStatus.GOOD.getRawValue())
            .setTimestamp(new Date());

        // The session attributes are cast to String; a missing attribute leaves the actor or host
        // null.
        GWSession gwSession = context.getGatewaySessionManager().getSessionContext();
        if (gwSession != null) {
            return Optional.of(
                builder
                    .setActor((String) gwSession.getAttribute("userName"))
                    .setHost((String) gwSession.getAttribute("remoteHost"))
                    .setScope(Gateway.getSessionScope(gwSession))
                    .build()
            );
        }

        IgnitionSession routeSession = Route.CURRENT_SESSION.get();
        if (routeSession != null) {
            // Route and Wicket sessions always use scope 1, and they use the actor
            // "unauthenticated" when no web user is logged in.
            return Optional.of(
                builder
                    .setActor(routeSession.getUser().getWebAuthUser().map(WebAuthUser::getUserName).orElse("unauthenticated"))
                    .setHost(routeSession.getClientInfo().getProperties().getRemoteAddress())
                    .setScope(1)
                    .build()
            );
        }

        // exists() is checked first so that get() is only called when a client request session is
        // bound.
        if (ClientReqSession.exists()) {
            ClientReqSession session = ClientReqSession.get();
            return Optional.of(
                builder
                    .setActor((String) session.getAttribute("userName"))
                    .setHost((String) session.getAttribute("remoteHost"))
                    .setScope(Gateway.getSessionScope(session))
                    .build()
            );
        }

        // Session.exists() tells whether a Wicket session is bound to this thread before
        // IgnitionSession.get() is called.
        if (Session.exists()) {
            IgnitionSession session = IgnitionSession.get();
            return Optional.of(
                builder
                    .setActor(session.getUser().getWebAuthUser().map(WebAuthUser::getUserName).orElse("unauthenticated"))
                    .setHost(session.getClientInfo().getProperties().getRemoteAddress())
                    .setScope(1)
                    .build()
            );
        }

        return Optional.empty();
    }

    /**
     * Registered with the gateway context by startup; run records a "gateway shutdown" event
     * through audit.
     */
    protected class ShutdownHook extends Thread {
        ShutdownHook() {
            super("gateway-audit-manager-shutdown-hook");
        }

        @Override
        public void run() {
            audit("gateway shutdown");
        }
    }
}
