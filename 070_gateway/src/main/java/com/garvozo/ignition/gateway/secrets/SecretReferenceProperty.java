package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.gateway.config.ReferencePropertyBuilder;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Manages {@link SecretConfig} properties associated with configuration models.
 *
 * @param <S>
 *     the configuration model type
 */
public interface SecretReferenceProperty<S> extends Consumer<ReferencePropertyBuilder<S>> {

    /**
     * Returns a new builder instance used to create {@link SecretReferenceProperty} instances.
     *
     * @return a new builder instance used to create {@link SecretReferenceProperty} instances
     */
    static <S> Builder<S> builder() {
        return new Builder<>();
    }

    /**
     * Returns the {@link SecretConfig} from the given {@code resource}.
     *
     * @param resource
     *     the resource
     *
     * @return the secret configuration
     */
    SecretConfig getSecretConfig(S resource);

    /**
     * Returns null both when there is no secret config and when it is embedded, so only referenced
     * secrets report a provider reference.
     */
    private String getSecretProviderName(S resource) {
        SecretConfig secretConfig = getSecretConfig(resource);
        if (secretConfig == null) {
            return null;
        }

        if (secretConfig.isReferenced()) {
            return secretConfig.getAsReferenced().getProviderName();
        } else {
            return null;
        }
    }

    /**
     * Updates the given {@code resource} with the given {@code secretConfig}.
     *
     * @param resource
     *     the resource
     * @param secretConfig
     *     the secret configuration
     *
     * @return the updated resource
     */
    S updateSecretConfig(S resource, SecretConfig secretConfig);

    /**
     * Keeps the secret name and swaps only the provider name, e.g. ("old", "db-pass") becomes
     * ("new", "db-pass"); embedded or absent configs return the resource unchanged.
     */
    private S updateSecretProviderName(S resource, String newName) {
        SecretConfig secretConfig = getSecretConfig(resource);
        if (secretConfig == null) {
            return resource;
        }

        if (secretConfig.isReferenced()) {
            String secretName = secretConfig.getAsReferenced().getSecretName();
            secretConfig = SecretConfig.referenced(newName, secretName);

            return updateSecretConfig(resource, secretConfig);
        } else {
            return resource;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    default void accept(ReferencePropertyBuilder<S> sReferencePropertyBuilder) {
        // Registers the provider name as a reference to a secret-provider resource, so renaming
        // the provider rewrites referencing configs through updateSecretProviderName.
        sReferencePropertyBuilder
            .targetType(SecretProviderConfig.RESOURCE_TYPE)
            .value(this::getSecretProviderName)
            .onUpdate(this::updateSecretProviderName);
    }

    class Builder<S> {

        private Function<S, SecretConfig> getSecretConfigFunction;
        private BiFunction<S, SecretConfig, S> updateSecretConfigFunction;

        private Builder() {
        }

        public Builder<S> setGetSecretConfigFunction(Function<S, SecretConfig> getSecretConfigFunction) {
            this.getSecretConfigFunction = getSecretConfigFunction;
            return this;
        }

        public Builder<S> setUpdateSecretConfigFunction(BiFunction<S, SecretConfig, S> updateSecretConfigFunction) {
            this.updateSecretConfigFunction = updateSecretConfigFunction;
            return this;
        }

        /**
         * Both functions are required; build throws NullPointerException if either setter was
         * never called.
         */
        public SecretReferenceProperty<S> build() {
            var nonNullGetSecretConfigFunction = Objects.requireNonNull(
                getSecretConfigFunction,
                "getSecretConfigFunction cannot be null"
            );
            var nonNullUpdateSecretConfigFunction = Objects.requireNonNull(
                updateSecretConfigFunction,
                "updateSecretConfigFunction cannot be null"
            );

            // Captures the checked functions, so later setter calls on this builder do not change
            // already built instances.
            return new SecretReferenceProperty<>() {

                @Override
                public SecretConfig getSecretConfig(S resource) {
                    return nonNullGetSecretConfigFunction.apply(resource);
                }

                @Override
                public S updateSecretConfig(S resource, SecretConfig secretConfig) {
                    return nonNullUpdateSecretConfigFunction.apply(resource, secretConfig);
                }
            };
        }
    }
}
