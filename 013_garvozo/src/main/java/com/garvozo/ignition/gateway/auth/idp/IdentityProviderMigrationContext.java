/*
 * Adapts a migration context to the identity provider upgrade context used during configuration
 * migration. The configuration manager and encryption service come directly from the wrapped
 * MigrationContext. Identity provider types are resolved through the extension point collection of
 * the given resource type meta, and user source names are read from the persistence session by
 * numeric id.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Provides abilities to look up other components from Ignition during Identity Provider
 * configuration migrations.
 */
record IdentityProviderMigrationContext(
    MigrationContext context,
    Logger logger,
    ResourceTypeMeta<ExtensionPointConfig<IdentityProviderConfig, ?>> identityProviderMeta
) implements IdentityProviderUpgradeContext {

    /**
     * Constructor.
     * @param context the migration context
     * @param logger the migration logger
     * @param identityProviderMeta the existing identity provider meta
     */
    IdentityProviderMigrationContext(
        MigrationContext context,
        Logger logger,
        ResourceTypeMeta<ExtensionPointConfig<IdentityProviderConfig, ?>> identityProviderMeta
    ) {
        // All three components are required; a null throws NullPointerException.
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.logger = Objects.requireNonNull(logger, "logger cannot be null");
        this.identityProviderMeta = Objects.requireNonNull(identityProviderMeta, "identityProviderMeta cannot be null");
    }

    /**
     * Package-private helper outside the upgrade context interface; getUserSourceName reads
     * records through it.
     */
    PersistenceSession getPersistenceSession() {
        return context.getPersistenceSession();
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return context.getConfigurationManager();
    }

    @Override
    public SystemEncryptionService getSystemEncryptionService() {
        return context.getSystemEncryptionService();
    }

    @Override
    public Optional<IdentityProviderType<?>> getIdentityProviderType(String typeId) {
        // The result is empty when the meta has no extension point collection, when no type has
        // this id, or when the type found is not an IdentityProviderType.
        IdentityProviderType<?> identityProviderType = identityProviderMeta()
            .getExtensionPointCollection()
            .flatMap(extensionPointCollection -> extensionPointCollection.getType(typeId))
            .filter(IdentityProviderType.class::isInstance)
            .map(IdentityProviderType.class::cast)
            .orElse(null);

        return Optional.ofNullable(identityProviderType);
    }

    @Override
    public Optional<String> getUserSourceName(long userSourceId) {
        UserSourceProfileRecord userSourceProfileRecord = getPersistenceSession()
            .find(UserSourceProfileRecord.META, userSourceId);

        // An unknown id returns empty instead of throwing.
        if (userSourceProfileRecord == null) {
            return Optional.empty();
        }

        String userSourceName = userSourceProfileRecord.getString(UserSourceProfileRecord.Name);

        // A record whose Name field is null also returns empty.
        return Optional.ofNullable(userSourceName);
    }
}
