/*
 * Declares the gateway's audit service: it finds audit profiles by name, by project or for the
 * gateway, lists profile names, and holds the current AuditContext, which callers set, read as an
 * Optional and clear when an event ends.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.config.ExtensionPointManager;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface AuditManager extends ExtensionPointManager<AuditProfileType<?>> {
    @Nullable
    AuditProfile getProfile(String profileName) throws Exception;

    @Nullable
    AuditProfile getProfileForProject(String projectName);

    @Nullable
    AuditProfile getGatewayAuditProfile();

    Optional<AuditContext> getAuditContext();

    void setAuditContext(AuditContext auditContext);

    void clearAuditContext();

    List<String> getAvailableAuditProfiles();
}
