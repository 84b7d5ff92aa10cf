/*
 * Receives batches of encoded audit records from remote servers and writes them into a local audit
 * profile. The security config must allow storage to the named profile, or the sender gets a
 * SecurityException. The records are then decoded with AbstractAuditManager.decodeAuditRecords and
 * passed one at a time to the profile's audit method.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.remote.AuditProfileSecurityMarker;
import com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import org.apache.log4j.Level;

@TrialPeriodProtected
@IntentInfo(
    system = "Auditing",
    task = "storeEdgeAuditData",
    description = "Stores audit data in a remote audit profile"
)
public class AuditStorageIntent implements Intent<AuditRecordProto.AuditEventPB, Void>, AuditProfileSecurityMarker {

    /**
     * EdgeAuditProfile.sync sends its messages under this name.
     */
    public static final String NAME = "AUDIT_STORE";

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("audit.AuditStorageIntent");

    private final GatewayContext context;

    AuditStorageIntent(GatewayContext context) {
        this.context = context;
    }

    public String getName() {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, AuditRecordProto.AuditEventPB data) throws Exception {
        String profile = data.getProfile();
        LOG.debugf("Invoked from %s, targeting %s", sourceServerAddr.toDescriptiveString(), profile);

        // Rejections go through logOncePerMinute, so a steady stream of denied batches does not
        // flood the log. The exception itself is still thrown on every rejected call.
        if (!((RemoteServiceSecurityConfig) getClassSecurityConfig()).canStore(profile)) {
            LogUtil.logOncePerMinute(LOG, Level.INFO, Level.DEBUG, String.format("Rejected event from %s " +
                "targeting %s due to service security settings", sourceServerAddr.toDescriptiveString(), data));
            throw new SecurityException(String.format("Security settings do not allow storage to audit profile " +
                "'%s'.", profile));
        }
        AuditProfile auditProfile = context.getAuditManager().getProfile(profile);

        // An unknown profile is only logged. The call returns normally and the batch is dropped.
        if (auditProfile == null) {
            LOG.errorf("Received audit data for profile %s, but no such profile exists", profile);
        } else {
            for (AuditRecord auditRecord : AbstractAuditManager.decodeAuditRecords(data)) {
                LOG.tracef("Storing decoded audit record %s", auditRecord);
                auditProfile.audit(auditRecord);
            }
        }

        return null;
    }

}
