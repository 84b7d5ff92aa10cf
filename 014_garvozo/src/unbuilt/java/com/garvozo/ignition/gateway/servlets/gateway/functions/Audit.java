/*
 * Writes a client-supplied audit record to a named audit profile. The record starts from the
 * current audit context's builder, or from AuditContext.UNKNOWN's, and each non-null argument
 * overwrites the matching field. Null arguments leave whatever the builder already holds. The
 * originating system may be a ready string or a flat list of alternating key/value entries
 * appended to the context's path. When the named profile does not exist nothing is written, and
 * the call returns null in every case.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditRecordBuilder;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class Audit extends AbstractGatewayFunction {

    /**
     * Returns Void so the remote call has a result type; the value is always null.
     */
    @GatewayFunction
    public Void invoke(GatewayContext context, ClientReqSession userSession, String projectName, @Nullable String auditProfile, @Nullable Date eventTimestamp,
        @Nullable String actor, @Nullable String actorHost, @Nullable String action, @Nullable String actionTarget,
        @Nullable String actionValue, @Nullable Integer statusCode, @Nullable Integer originatingContext, @Nullable Object originatingSystem) throws Exception {

        AuditManager auditManager = context.getAuditManager();
        AuditProfile profile = auditManager.getProfile(auditProfile);
        if (profile != null) {
            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);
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
            if (originatingSystem != null) {
                if (originatingSystem instanceof String) {
                    builder.setOriginatingSystem((String) originatingSystem);
                }
                // No instanceof generics check...
                else if (originatingSystem instanceof List) {
                    List<String> system;
                    try {
                        @SuppressWarnings("unchecked")
                        List<String> temp = (List<String>) originatingSystem;
                        system = temp;
                    }
                    catch (ClassCastException e) {
                        throw new GatewayFunctionException(202, "Argument 'originatingSystem' was not a string or list of strings'");
                    }

                    QualifiedPath basePath = auditContext.getPath();
                    // entries come in (system, value) pairs
                    if (system.size() % 2 != 0) {
                        throw new AssertionError();
                    }
                    // Each pair extends the path in order, e.g. ["site","North","line","3"] gives
                    // the context path extended by ("site","North") and then by ("line","3").
                    for (int i = 0; i < system.size(); i += 2) {
                        String qSystem = system.get(i);
                        String value = system.get(i + 1);
                        basePath = basePath.extend(qSystem, value);
                    }

                    builder.setOriginatingSystem(basePath.toString());
                }
                else {
                    // Any other type, such as an Integer, is rejected with code 202.
                    throw new GatewayFunctionException(202, "Argument 'originatingSystem' was not a string or list of strings'");
                }
            }
            // Reached only when a profile exists; exceptions from building or writing the record
            // reach the caller.
            profile.audit(builder.build());
        }
        return null;
    }
}
