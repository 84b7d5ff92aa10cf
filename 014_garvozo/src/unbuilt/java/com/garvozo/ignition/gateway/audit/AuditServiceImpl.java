/*
 * Exposes audit profiles to remote gateways as a query service. Every query is checked against the
 * service security config before the named profile is looked up. The protobuf request is turned
 * into the profile's query arguments, and the result is encoded back with
 * AbstractAuditManager.encodeAuditRecords. Empty strings and Long.MIN_VALUE in the request stand
 * for unset filters and become null.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.remote.AuditProfileSecurityMarker;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class AuditServiceImpl implements AuditService, AuditProfileSecurityMarker {

    private final GatewayContext context;

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("audit.AuditService");

    public AuditServiceImpl(GatewayContext context) {
        this.context = context;
    }

    @Override
    public boolean canStore(String targetProfile) {
        // Store and query permission come from the security config returned by the
        // AuditProfileSecurityMarker interface, cast to RemoteServiceSecurityConfig.
        return ((RemoteServiceSecurityConfig) getClassSecurityConfig()).canStore(targetProfile);
    }

    @Override
    public boolean canQuery(String targetProfile) {
        return ((RemoteServiceSecurityConfig) getClassSecurityConfig()).canQuery(targetProfile);
    }

    @Override
    public List<String> getAvailableAuditProfiles() {
        return context.getAuditManager().getAvailableAuditProfiles();
    }

    @Override
    public AuditRecordProto.AuditEventPB query(AuditRecordProto.AuditQueryPB auditQueryPB) throws Exception {
        String profile = auditQueryPB.getTargetProfile();
        // The permission check comes before the profile lookup, so a denied caller gets a
        // SecurityException whether or not the profile exists.
        if (!((RemoteServiceSecurityConfig) getClassSecurityConfig()).canQuery(profile)) {
            throw new SecurityException(String.format("Security settings do not allow querying audit profile " +
                "'%s'.", profile));
        }

        AuditProfile auditProfile = context.getAuditManager().getProfile(profile);

        // An unknown profile is logged and answered with an empty encoded result rather than an
        // error.
        if (auditProfile == null) {
            LOG.errorf("Received request to query profile '%s', but no such profile exists", profile);
            return AbstractAuditManager.encodeAuditRecords(profile, Collections.emptyList());
        }

        return AbstractAuditManager.encodeAuditRecords(profile,
            auditProfile.query(
                getNullableString(auditQueryPB::getActorFilter),
                getNullableString(auditQueryPB::getActionFilter),
                getNullableString(auditQueryPB::getActionTargetFilter),
                getNullableString(auditQueryPB::getActionValueFilter),
                getNullableDate(auditQueryPB::getStartTime),
                getNullableDate(auditQueryPB::getEndTime),
                getNullableString(auditQueryPB::getSystemFilter),
                auditQueryPB.getContextFilter())
        );
    }

    /**
     * Turns protobuf's empty-string default into null, so an unset field means no filter. For
     * example, "" gives null and "admin%" is passed through.
     */
    @Nullable
    private static String getNullableString(Supplier<String> method) {
        String ret = method.get();
        if (ret != null && !ret.isEmpty()) {
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Long.MIN_VALUE is the "unset" marker for a time bound. Any other value becomes a Date of
     * that many epoch milliseconds.
     */
    @Nullable
    private static Date getNullableDate(Supplier<Long> method) {
        Long ret = method.get();
        if (ret != null && ret != Long.MIN_VALUE) {
            return new Date(ret);
        } else {
            return null;
        }
    }

}
