package com.garvozo.ignition.gateway.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.resourcecollection.PushException;

/**
 * Read and write access to the gateway's security level configuration; callers exchange whole
 * immutable collections rather than editing levels one at a time.
 */
public interface SecurityLevelManager {
    /**
     * Returns an immutable copy of the current security levels.
     */
    ImmutableCollection<SecurityLevelConfig> getSecurityLevelsConfig();

    /**
     * Update the security levels with the given levels.
     *
     * @param levels the set of new security levels.
     */
    void updateSecurityLevelsConfig(ImmutableCollection<SecurityLevelConfig> levels) throws PushException;
}
