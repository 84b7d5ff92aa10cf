/*
 * Carries a derived security level policy as a type string plus a raw JSON config element, both
 * handed to the base class. Inside this class it is built only through the nested adapter's create
 * step, which wraps the two values unchanged.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;

import org.jspecify.annotations.NonNull;

/**
 * Typed configuration of a derived security level policy.
 */
@Deprecated(since = "8.3.0", forRemoval = true)
public class DerivedSecurityLevelPolicyConfig extends AbstractTypedConfig {

    private DerivedSecurityLevelPolicyConfig(@NonNull String type, @NonNull JsonElement config) {
        super(type, config);
    }

    public static class GsonAdapter extends AbstractGsonAdapter<DerivedSecurityLevelPolicyConfig> {
        @Override
        protected @NonNull DerivedSecurityLevelPolicyConfig create(@NonNull String type,
                                                                   @NonNull JsonElement config) {
            return new DerivedSecurityLevelPolicyConfig(type, config);
        }
    }
}
