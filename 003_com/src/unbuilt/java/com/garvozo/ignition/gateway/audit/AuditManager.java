package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.model.ExtensionPointManager;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Looks up audit profiles and holds the AuditContext of the current thread. A context set with
 * setAuditContext stays until clearAuditContext is called, so callers on reused threads should
 * clear it in a finally block, or the next task on that thread sees it.
 */
public interface AuditManager extends ExtensionPointManager {
    /**
     * get an audit profile by name, returning null if one does not exist;
     *
     * @param profileName name of the profile
     * @return an audit profile by name, returning null if one does not exist.
     */
    @Nullable
    AuditProfile getProfile( String profileName ) throws Exception;

    /**
     * Same as {@link #getProfile(String) getProfile(String)}, but associated project overrides are
     * taken into consideration, which is why the project name is required as an argument.
     *
     * @param projectName name of the project
     * @return project-specific audit profile, returning null if one does not exist.
     */
    @Nullable
    AuditProfile getProfileForProject( String projectName );

    /**
     * Fetch the {@link AuditProfile} that is dedicated to auditing gateway configuration changes.
     */
    @Nullable
    AuditProfile getGatewayAuditProfile();

    /**
     * A convenience method for getting data appropriate to identify where request data originated
     */
    Optional<AuditContext> getAuditContext();

    /**
     * Set the {@link AuditContext} for the current thread. It will be cleared manually using
     * {@link #clearAuditContext}.
     *
     * @param auditContext the audit context
     */
    void setAuditContext(AuditContext auditContext);

    /**
     * Clear the {@link AuditContext} for the current thread.
     *
     */
    void clearAuditContext();

    /**
     * Add an audit profile type
     */
    void addAuditProfileType(AuditProfileType type) throws Exception;

    /**
     * List all available audit profiles
     */
    List<String> getAvailableAuditProfiles();
}
