/*
 * Receives batches of audit records sent by other servers and writes them into a named local audit
 * profile, once the class's security config allows storing to it. A rejected store throws
 * SecurityException back to the sender, while an unknown profile is only logged and the batch is
 * dropped. The intent is declared at version 2. AuditVersionAdapter converts payloads between the
 * older AuditEventPB message and AuditRecordsPB when the other side reports an earlier version,
 * copying the same nine record fields and the profile name in each direction.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.audit.rpc.AuditProfileProtoSerializer;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto.AuditRecordPB;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto.AuditRecordsPB;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.remote.AuditProfileSecurityMarker;
import com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto.AuditEventPB;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.versioning.VersionAdapter;
import com.garvozo.metro.api.versioning.VersionedEntity;

import org.apache.log4j.Level;

@TrialPeriodProtected
@IntentInfo(
    system = "Auditing",
    task = "storeEdgeAuditData",
    description = "Stores audit data in a remote audit profile"
)
@VersionedEntity(version = 2, adapter = AuditStorageIntent.AuditVersionAdapter.class)
public class AuditStorageIntent implements Intent<AuditRecordsPB, Void>, AuditProfileSecurityMarker {

    /**
     * The number after the bar is the same 2 used in the VersionedEntity annotation and in
     * CURRENT_VERSION.
     */
    public static final String NAME = "AUDIT_STORE|2";

    private static final LoggerEx LOG = LoggerEx
        .newBuilder()
        .build("audit.AuditStorageIntent");

    private static final AuditProfileProtoSerializer AUDIT_PROFILE_SERIALIZER = new AuditProfileProtoSerializer();

    private final GatewayContext context;

    AuditStorageIntent(GatewayContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, AuditRecordsPB data) throws Exception {
        String profile = data.getProfile();
        LOG.debugf(
            "Invoked from %s, targeting %s",
            sourceServerAddr.toDescriptiveString(),
            profile
        );
        // The rejection log entry goes through LogUtil.logOncePerMinute and formats the whole data
        // message, not just the profile name. The exception follows, so no record in the batch is
        // stored.
        if (!getClassSecurityConfig().canStore(profile)) {
            LogUtil.logOncePerMinute(
                LOG,
                Level.INFO,
                Level.DEBUG,
                String.format(
                    "Rejected event from %s targeting %s due to service security settings",
                    sourceServerAddr.toDescriptiveString(),
                    data
                )
            );
            throw new SecurityException(String.format(
                "Security settings do not allow storage to audit profile '%s'.",
                profile
            ));
        }
        AuditProfile auditProfile = context.getAuditManager().getProfile(profile);

        // A batch for an unknown profile is logged at error level and discarded; receive still
        // returns normally.
        if (auditProfile == null) {
            LOG.errorf(
                "Received audit data for profile %s, but no such profile exists",
                profile
            );
        } else {
            // decode returns a pair, and its right side holds the decoded records. Each record is
            // audited one at a time in list order, so an exception partway through leaves the
            // earlier records stored.
            for (AuditRecord auditRecord : AUDIT_PROFILE_SERIALIZER.decode(data).getRight()) {
                LOG.tracef("Storing decoded audit record %s", auditRecord);
                auditProfile.audit(auditRecord);
            }
        }
        // Void result; the sender gets null on success.
        return null;
    }

    /**
     * Chooses a conversion by comparing the peer's version with CURRENT_VERSION. Incoming data
     * from older peers is upgraded, and outgoing data for older peers is downgraded.
     */
    public static final class AuditVersionAdapter implements VersionAdapter {

        /**
         * Version that converts between the older AuditEventPB messages and the AuditRecordsPB messages.
         */
        static final int CURRENT_VERSION = 2;

        @Override
        public Object adaptIncomingInvocation(int sourceVersion, Object data) {
            // Example: a sender at version 1 gets its payload upgraded, while a sender at version
            // 2 or higher is passed through unchanged.
            return sourceVersion < CURRENT_VERSION ? upgrade(data) : data;
        }

        @Override
        public Object adaptOutgoingInvocation(int targetVersion, Object data) {
            // Example: a target at version 1 receives the downgraded AuditEventPB form, while a
            // target at version 2 receives AuditRecordsPB as is.
            return targetVersion < CURRENT_VERSION ? downgrade(data) : data;
        }

        private static Object upgrade(Object data) {
            // Only an AuditEventPB is rebuilt; any other object falls through unchanged.
            if (data instanceof AuditEventPB aepb) {
                return AuditRecordsPB.newBuilder()
                    .addAllRecords(aepb.getRecordsList().stream().
                        map(aer ->
                            AuditRecordPB.newBuilder()
                            .setAction(aer.getAction())
                            .setActionTarget(aer.getActionTarget())
                            .setActionValue(aer.getActionValue())
                            .setActor(aer.getActor())
                            .setActorHost(aer.getActorHost())
                            .setOriginContext(aer.getOriginContext())
                            .setTimestamp(aer.getTimestamp())
                            .setStatus(aer.getStatus())
                            .setOriginSystem(aer.getOriginSystem())
                                .build())
                            .toList())
                    .setProfile(aepb.getProfile())
                    .build();
            }
            return data;
        }

        private static Object downgrade(Object data) {
            // Mirror of upgrade: each AuditRecordPB is copied field by field into the nested
            // AuditEventPB.AuditRecordPB type, and a payload that is not an AuditRecordsPB is
            // returned untouched.
            if (data instanceof AuditRecordsPB arpb) {
                return AuditEventPB.newBuilder()
                    .addAllRecords(arpb.getRecordsList().stream().map(aer ->
                        AuditEventPB.AuditRecordPB.newBuilder()
                            .setAction(aer.getAction())
                            .setActionTarget(aer.getActionTarget())
                            .setActionValue(aer.getActionValue())
                            .setActor(aer.getActor())
                            .setActorHost(aer.getActorHost())
                            .setOriginContext(aer.getOriginContext())
                            .setTimestamp(aer.getTimestamp())
                            .setStatus(aer.getStatus())
                            .setOriginSystem(aer.getOriginSystem())
                            .build())
                        .toList())
                    .setProfile(arpb.getProfile())
                    .build();
            }
            return data;
        }
    }
}
