/*
 * Answers remote audit-service calls using this gateway's own audit manager; store and query
 * permission come from the security config returned by getClassSecurityConfig. query checks
 * permission first, then looks up the profile, converts the protobuf filter fields into nullable
 * Java values and encodes the result with the shared serializer. An unknown profile produces an
 * error log and an encoded empty record list rather than an exception.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.rpc.AuditProfileProtoSerializer;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.remote.AuditProfileSecurityMarker;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Remote AuditService implementation backed by the local audit manager.
 */
public class AuditServiceImpl implements AuditService, AuditProfileSecurityMarker {

    private final GatewayContext context;

    private static final AuditProfileProtoSerializer AUDIT_PROFILE_SERIALIZER = new AuditProfileProtoSerializer();

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("audit.AuditService");

    public AuditServiceImpl(GatewayContext context) {
        this.context = context;
    }

    @Override
    public boolean canStore(String targetProfile) {
        return getClassSecurityConfig().canStore(targetProfile);
    }

    @Override
    public boolean canQuery(String targetProfile) {
        return getClassSecurityConfig().canQuery(targetProfile);
    }

    @Override
    public List<String> getAvailableAuditProfiles() {
        return context.getAuditManager()
            .getAvailableAuditProfiles();
    }

    @Override
    public AuditRecordProto.AuditRecordsPB query(AuditRecordProto.AuditQueryPropsPB auditQueryPB) throws Exception {
        String profile = auditQueryPB.getTargetProfile();
        // The permission check runs before the profile lookup, so a denied caller gets the same
        // SecurityException whether or not the profile exists.
        if (!getClassSecurityConfig().canQuery(profile)) {
            throw new SecurityException(
                String.format(
                    "Security settings do not allow querying audit profile '%s'.",
                    profile
                )
            );
        }
        AuditProfile auditProfile = context.getAuditManager()
            .getProfile(profile);
        if (auditProfile == null) {
            LOG.errorf(
                "Received request to query profile '%s', but no such profile exists",
                profile
            );
            // The response still carries the requested profile name, with zero records.
            return AUDIT_PROFILE_SERIALIZER.encode(profile, Collections.emptyList());
        } else {
            return AUDIT_PROFILE_SERIALIZER.encode(
                profile,
                auditProfile.query(
                    getNullableString(auditQueryPB::getActorFilter),
                    getNullableString(auditQueryPB::getActionFilter),
                    getNullableString(auditQueryPB::getActionTargetFilter),
                    getNullableString(auditQueryPB::getActionValueFilter),
                    getNullableDate(auditQueryPB::getStartTime),
                    getNullableDate(auditQueryPB::getEndTime),
                    getNullableString(auditQueryPB::getSystemFilter),
                    auditQueryPB.getContextFilter()
                )
            );
        }
    }

    private static @Nullable String getNullableString(Supplier<String> method) {
        String ret = method.get();
        // Protobuf string getters return "" when a field is unset, so "" and null both become
        // null, which the query treats as no filter.
        return (ret == null || ret.isEmpty()) ? null : ret;
    }

    // Long.MIN_VALUE marks an unset timestamp
    private static @Nullable Date getNullableDate(Supplier<Long> method) {
        Long ret = method.get();
        // Only Long.MIN_VALUE or null yields null. A value of 0 becomes a Date at the epoch, not
        // "no bound".
        return (ret == null || ret == Long.MIN_VALUE) ? null : new Date(ret);
    }
}
