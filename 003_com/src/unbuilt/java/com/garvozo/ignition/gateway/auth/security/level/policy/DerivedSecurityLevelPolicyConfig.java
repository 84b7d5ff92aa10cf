/*
 * Holds a policy type name with its raw JSON settings by passing both to the shared typed-config
 * base. The nested Gson adapter inherits the base adapter's JSON handling and supplies only the
 * construction step, which is the one way in through the private constructor.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;

import javax.annotation.Nonnull;

public class DerivedSecurityLevelPolicyConfig extends AbstractTypedConfig {
    private DerivedSecurityLevelPolicyConfig(@Nonnull String type, @Nonnull JsonElement config) {
        super(type, config);
    }

    public static class GsonAdapter extends AbstractGsonAdapter<DerivedSecurityLevelPolicyConfig> {
        @Nonnull
        @Override
        protected DerivedSecurityLevelPolicyConfig create(@Nonnull String type, @Nonnull JsonElement config) {
            return new DerivedSecurityLevelPolicyConfig(type, config);
        }
    }
}
