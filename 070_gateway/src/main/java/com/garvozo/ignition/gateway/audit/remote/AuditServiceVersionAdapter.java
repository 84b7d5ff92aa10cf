package com.garvozo.ignition.gateway.audit.remote;

import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.metro.api.versioning.AbstractServiceVersionAdapter;
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.impl.services.ServiceResponse;

import java.util.Arrays;

/**
 * Translates query() calls and results between version 1 peers, which use the encoding package's
 * AuditQueryPB and AuditEventPB, and version 2 peers. The other methods pass through unchanged
 * because their signatures did not change.
 */
public class AuditServiceVersionAdapter extends AbstractServiceVersionAdapter {

    /**
     * Must match the version in the VersionedEntity annotation on AuditService, because every
     * branch here compares the peer's version against it.
     */
    public static final int CURRENT_VERSION = 2;
    /**
     * Matched by method name only, so renaming AuditService.query would silently stop all
     * conversion.
     */
    public static final String V2_AUDIT_QUERY_METHOD = "query";

    /**
     * Adapt incoming calls from older versions in order to convert an old AuditQueryPB into an AuditQueryPropsPB
     * @param previousVersion previous version number
     * @param invocation          service invocation data
     * @return Adapted invocation
     */
    protected ServiceInvocation adaptIncomingServiceInvocation(int previousVersion, ServiceInvocation invocation) {
        // Each argument is mapped independently; values that are not an old AuditQueryPB pass
        // through as they are, so an already-new argument is left alone.
        if (previousVersion < CURRENT_VERSION && invocation.getMethodName().equals(V2_AUDIT_QUERY_METHOD)) {
            // Argument 0 for AuditService.query() is an AuditQueryPB for version 1 and AuditQueryPropsPB for version 2
            return invocation.modifyArguments(
                new Class[] {AuditRecordProto.AuditQueryPropsPB.class},
                Arrays.stream(invocation.getArguments()).map(AuditServiceVersionAdapter::upgradeToAuditQueryPropsPB).toArray());
        } else
            return invocation;
    }

    /**
     * Adapt outgoing calls to older versions in order to convert a newer AuditQueryPropsPB into an old AuditQueryPB
     * @param previousVersion previous version number
     * @param data          service invocation data
     * @return Adapted invocation
     */
    @Override
    protected Object adaptOutgoingServiceInvocation(int previousVersion, ServiceInvocation data) {

        // Argument 0 for AuditService.query() is an AuditQueryPB for version 1 and AuditQueryPropsPB for version 2
        if (previousVersion < CURRENT_VERSION && data.getMethodName().equals(V2_AUDIT_QUERY_METHOD)) {
            // The declared parameter type is swapped to the old class so that a version 1 peer can
            // resolve and decode the call.
            return data.modifyArguments(
                new Class[] {com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto.AuditQueryPB.class},
                Arrays.stream(data.getArguments()).map(AuditServiceVersionAdapter::downgradeToAuditQueryPB).toArray());
        } else
            return data;
    }

    /**
     * Adapt return values from older versions in order to convert an old AuditEventPB to an AuditRecordsPB
     * @param previousVersion previous version number
     * @param invocation       service invocation data
     * @param result           service return value
     * @return Adapted result
     */
    protected Object adaptIncomingServiceReturn(int previousVersion, ServiceInvocation invocation, Object result)
            throws Exception {

        // Result of AuditService.query() is an AuditEventPB for version 1 and AuditRecordsPB for version 2
        if (previousVersion < CURRENT_VERSION
                && invocation.getMethodName().equals(V2_AUDIT_QUERY_METHOD)) {

            // Failed responses are returned untouched so the remote error reaches the caller
            // instead of being lost in a conversion.
            if (result instanceof ServiceResponse sr && sr.successful()) {
                // Only the payload is replaced; the new response is built with nulls for the other
                // two fields, so anything else the original carried besides the result is dropped.
                Object updated = upgradeToAuditRecordsPB(((ServiceResponse)result).getResult());
                return new ServiceResponse(updated, null, null);
            }
        }

        // finally, pass through the return value unchanged
        return result;
    }

    /**
     * Adapt return values to older versions in order to convert a newer AuditRecordsPB to an old AuditEventPB
     *
     * @param previousVersion  previous version number
     * @param invocationData service invocation data
     * @param result          service return value
     * @return Adapted result
     */
    public Object adaptOutgoingServiceReturn(int previousVersion, ServiceInvocation invocationData, Object result)
            throws Exception {

        // Result of AuditService.query() is an AuditEventPB for version 1 and AuditRecordsPB for version 2
        if (previousVersion < CURRENT_VERSION
                && invocationData.getMethodName().equals(V2_AUDIT_QUERY_METHOD)) {

            // Any other result type, such as an exception or a response wrapper, goes back to the
            // old peer unconverted.
            if (result instanceof AuditRecordProto.AuditRecordsPB) {
                return downgradeToAuditEventPB(result);
            }
        }

        // finally, pass through the return value unchanged
        return result;
    }

    // Utility Methods

    private static Object downgradeToAuditQueryPB(Object data) {
        // The two query messages carry the same nine fields, so the conversion is lossless in both
        // directions. A field added to only one of them would need to be added here and in
        // upgradeToAuditQueryPropsPB.
        if (data instanceof AuditRecordProto.AuditQueryPropsPB query) {
            return com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto.AuditQueryPB.newBuilder()
                .setTargetProfile(query.getTargetProfile())
                .setActorFilter(query.getActorFilter())
                .setActionFilter(query.getActionFilter())
                .setActionTargetFilter(query.getActionTargetFilter())
                .setActionValueFilter(query.getActionValueFilter())
                .setStartTime(query.getStartTime())
                .setEndTime(query.getEndTime())
                .setSystemFilter(query.getSystemFilter())
                .setContextFilter(query.getContextFilter())
                .build();
        } else {
            // The adapters stream over all arguments, so anything that is not a query must survive
            // this call unchanged.
            return data;  // pass through
        }
    }
    /**
     * Mirror of downgradeToAuditQueryPB; keep the two field lists in step.
     */
    private static Object upgradeToAuditQueryPropsPB(Object data) {
        if (data instanceof com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto.AuditQueryPB query) {
            var newQuery = AuditRecordProto.AuditQueryPropsPB.newBuilder()
                .setTargetProfile(query.getTargetProfile())
                .setActorFilter(query.getActorFilter())
                .setActionFilter(query.getActionFilter())
                .setActionTargetFilter(query.getActionTargetFilter())
                .setActionValueFilter(query.getActionValueFilter())
                .setStartTime(query.getStartTime())
                .setEndTime(query.getEndTime())
                .setSystemFilter(query.getSystemFilter())
                .setContextFilter(query.getContextFilter());
            return newQuery.build();
        } else {
            return data;  // pass through
        }
    }

    /**
     * Copies each old record field by field into the new record type and keeps the profile name.
     * An event with no records yields an AuditRecordsPB with an empty list.
     */
    private static Object upgradeToAuditRecordsPB(Object data) {
        if (data instanceof com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto.AuditEventPB event) {
            return AuditRecordProto.AuditRecordsPB.newBuilder()
                .addAllRecords(event.getRecordsList().stream().map(record -> {
                    return AuditRecordProto.AuditRecordPB.newBuilder()
                        .setAction(record.getAction())
                        .setActionTarget(record.getActionTarget())
                        .setActionValue(record.getActionValue())
                        .setActor(record.getActor())
                        .setActorHost(record.getActorHost())
                        .setOriginContext(record.getOriginContext())
                        .setTimestamp(record.getTimestamp())
                        .setStatus(record.getStatus())
                        .setOriginSystem(record.getOriginSystem())
                        .build();
                }).toList())
                .setProfile(event.getProfile())
                .build();
        } else {
            return data;  // pass through
        }
    }

    /**
     * Mirror of upgradeToAuditRecordsPB; the old format nests its record type inside AuditEventPB.
     */
    private static Object downgradeToAuditEventPB(Object data) {
        if (data instanceof AuditRecordProto.AuditRecordsPB records) {
            return com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto.AuditEventPB.newBuilder()
                .addAllRecords(records.getRecordsList().stream().map(aer -> {
                    return com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto.AuditEventPB.AuditRecordPB.newBuilder()
                        .setAction(aer.getAction())
                        .setActionTarget(aer.getActionTarget())
                        .setActionValue(aer.getActionValue())
                        .setActor(aer.getActor())
                        .setActorHost(aer.getActorHost())
                        .setOriginContext(aer.getOriginContext())
                        .setTimestamp(aer.getTimestamp())
                        .setStatus(aer.getStatus())
                        .setOriginSystem(aer.getOriginSystem())
                        .build();
                }).toList())
                .setProfile(records.getProfile())
                .build();
        } else {
            return data;  // pass through
        }
    }

}
