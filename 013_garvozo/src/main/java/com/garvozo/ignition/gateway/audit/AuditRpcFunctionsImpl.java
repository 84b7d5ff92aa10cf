package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.audit.rpc.AuditRpcFunctions;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * RPC entry points for writing, querying and listing audit profiles. Each call gets the gateway
 * context from the current RpcDelegate request.
 */
@RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
public class AuditRpcFunctionsImpl implements AuditRpcFunctions {

    /**
     * Write a record to a named audit log. Every override left null keeps the value supplied by the current
     * audit context.
     *
     * @param auditProfile       The name of the audit log to write to.
     * @param eventTimestamp     Overrides the event timestamp.
     * @param actor              Overrides the actor.
     * @param actorHost          Overrides the actorHost.
     * @param action             A descriptive string for the category or type of action being audited.
     * @param actionTarget       Overrides the actionTarget. Describes the target of the audit.
     * @param actionValue        Overrides the actionValue, indicating the change or event which is being audited.
     * @param statusCode         Overrides the statusCode.
     * @param originatingContext Overrides the originatingContext.
     * @param originatingSystem  Overrides the originatingSystem. A single entry is used as-is; otherwise the
     *                           entries are system/value pairs appended to the context's path.
     */
    @Override
    public void audit(
        String auditProfile,
        @Nullable Date eventTimestamp,
        @Nullable String actor,
        @Nullable String actorHost,
        @Nullable String action,
        @Nullable String actionTarget,
        @Nullable String actionValue,
        @Nullable Integer statusCode,
        @Nullable Integer originatingContext,
        @Nullable List<String> originatingSystem
    ) throws Exception {
        AuditManager auditManager = RpcDelegate.getRequest()
            .getGatewayContext()
            .getAuditManager();
        AuditProfile profile = auditManager.getProfile(auditProfile);
        // An unknown profile name drops the record silently, and the caller gets no exception.
        if (profile == null) { // no such profile on this gateway
            return;
        }

        // With no audit context present, an unknown context is used instead, so the builder always
        // has base values for the overrides below to replace.
        AuditContext auditContext = auditManager.getAuditContext()
            .orElseGet(AuditContext.unknown(0));
        AuditRecordBuilder builder = auditContext.toRecordBuilder();

        if (eventTimestamp != null) {
            builder.setTimestamp(eventTimestamp);
        }
        if (actor != null) {
            builder.setActor(actor);
        }
        if (actorHost != null) {
            builder.setActorHost(actorHost);
        }
        if (action != null) {
            builder.setAction(action);
        }
        if (actionTarget != null) {
            builder.setActionTarget(actionTarget);
        }
        if (actionValue != null) {
            builder.setActionValue(actionValue);
        }
        if (statusCode != null) {
            builder.setStatusCode(statusCode);
        }
        if (originatingContext != null) {
            builder.setOriginatingContext(originatingContext);
        }
        // A single entry is used verbatim as the originating system. Otherwise the entries are
        // read as system/value pairs and appended to the context's path. For example,
        // ["a","1","b","2"] extends the path with (a,1) and then (b,2). An empty list has an even
        // size, so the loop never runs and the context path itself is stored.
        if (originatingSystem != null) {
            if (originatingSystem.size() == 1) {
                builder.setOriginatingSystem(originatingSystem.get(0));
            } else {
                if (originatingSystem.size() % 2 != 0) {
                    // An odd-length list cannot be split into system/value pairs
                    throw new AssertionError();
                }
                QualifiedPath basePath = auditContext.getPath();
                for (int i = 0; i < originatingSystem.size(); i += 2) {
                    String qSystem = originatingSystem.get(i);
                    String value = originatingSystem.get(i + 1);
                    basePath = basePath.extend(qSystem, value);
                }
                builder.setOriginatingSystem(basePath.toString());
            }
        }
        profile.audit(builder.build());
    }

    /**
     * Query an audit profile.
     *
     * @param auditProfile the name of the audit profile to query.
     * @param startDate the date of the earliest record to include in the response, or null for no limit.
     * @param endDate the date of the latest record to include in the response, or null for no limit.
     * @param actorFilter a filter value for the actor, or null to include all actors.
     * @param actionFilter a filter value for the action, or null to include all actions.
     * @param targetFilter a filter value for the target, or null to include all targets.
     * @param valueFilter a filter value for the value, or null to include all values.
     * @param systemFilter a filter value for the system, or null to include all systems.
     * @param contextFilter one of the ApplicationScope constants to filter for, or null to include all contexts.
     * @return List of {@link AuditRecord} matching the given filter parameters.
     */
    @Override
    public List<AuditRecord> queryAuditLog(
        String auditProfile,
        @Nullable Date startDate,
        @Nullable Date endDate,
        @Nullable String actorFilter,
        @Nullable String actionFilter,
        @Nullable String targetFilter,
        @Nullable String valueFilter,
        @Nullable String systemFilter,
        @Nullable Integer contextFilter
    ) throws Exception {

        // The query runs under the calling project's name, which is taken from RpcDelegate.
        return AuditLog.query(
            RpcDelegate.getRequest().getGatewayContext(),
            RpcDelegate.projectName(),
            auditProfile,
            startDate,
            endDate,
            actorFilter,
            actionFilter,
            targetFilter,
            valueFilter,
            systemFilter,
            contextFilter
        );
    }

    @Override
    public List<String> listAuditProfiles() {
        // These are the names known to this gateway's audit manager, not a remote gateway's.
        return RpcDelegate.getRequest()
            .getGatewayContext()
            .getAuditManager()
            .getAvailableAuditProfiles();
    }
}
