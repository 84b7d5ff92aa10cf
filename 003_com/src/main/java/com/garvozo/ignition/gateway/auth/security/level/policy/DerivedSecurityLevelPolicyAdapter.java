/*
 * Defines the step that turns a JSON configuration into a runnable policy, with failures reported
 * through the checked adapter exception.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.adapter.AuthAdapter;

import javax.annotation.Nonnull;

public interface DerivedSecurityLevelPolicyAdapter extends AuthAdapter {
    @Nonnull DerivedSecurityLevelPolicy create(
            @Nonnull JsonElement config) throws DerivedSecurityLevelPolicyAdapterException;
}
