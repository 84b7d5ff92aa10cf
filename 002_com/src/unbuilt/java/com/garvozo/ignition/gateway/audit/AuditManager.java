package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;

/**
 *
 * The AuditManager is responsible for keeping track of all
 * configured auditing profiles. The profiles are used to
 * determine how the audit data needs to be stored, and
 * how long it needs to be kept.
 *
 *
 * @see com.garvozo.ignition.gateway.audit.AuditProfile
 *
 */
public interface AuditManager extends ExtensionPointManager   {

    /**
     * Looks up a configured profile by its name; may throw if the profile cannot be found or
     * created.
     */
    public AuditProfile getProfile(String profile) throws Exception;

    /**
     * Resolves the audit profile that applies to the given project and project version.
     */
    public AuditProfile getProfileForProject(Long projectId,
        ProjectVersion pcontext);

    public void addAuditProfileType(AuditProfileType type) throws Exception;

}
