package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

import java.util.Objects;
import java.util.Optional;

/**
 * A basic implementation of {@link IdentityProviderUpgradeResult} that takes the configs passed into the constructor
 * as given, and makes no guarantees about whether the provided configs are actually valid or resolve to a valid
 * {@link IdentityProvider}.
 * <p>
 * This class will enforce that the {@code config} value is non-null. If a {@code backupConfig} value is not provided,
 * it will be set to an empty optional. The backupConfig will not be checked for {@code null} values.
 *
 * @param <S> the scope type for the target implementation
 */
public class ImmutableIdentityProviderUpgradeResult<S> implements IdentityProviderUpgradeResult<S> {

    /**
     * Never null, because the constructor rejects null.
     */
    private final ExtensionPointConfig<IdentityProviderConfig, S> config;
    /**
     * May be null; the getter exposes it as an Optional.
     */
    private final ExtensionPointConfig<IdentityProviderConfig, S> backupConfig;

    public ImmutableIdentityProviderUpgradeResult(
        ExtensionPointConfig<IdentityProviderConfig, S> config,
        ExtensionPointConfig<IdentityProviderConfig, S> backupConfig
    ) {
        // A null config fails at construction, not when it is later read.
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.backupConfig = backupConfig;
    }

    @Override
    public ExtensionPointConfig<IdentityProviderConfig, S> getConfig() {
        return config;
    }

    @Override
    public Optional<ExtensionPointConfig<IdentityProviderConfig, S>> getBackupConfig() {
        // A null backup config becomes Optional.empty().
        return Optional.ofNullable(backupConfig);
    }
}
