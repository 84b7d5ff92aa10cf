package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Objects;
import java.util.Optional;

/**
 * Models a secret in the Ignition Secrets system.
 *
 * @param <T>
 *     the type of secret configuration model the abstracted secret relies on
 */
public abstract sealed class Secret<T extends SecretConfig> {

    /**
     * Both fields are final and null-checked in the only constructor, so every subclass can rely
     * on a non-null context and config.
     */
    private final GatewayContext context;
    private final T config;

    /**
     * The private constructor plus the sealed modifier limit subclasses to the two nested classes,
     * so create is the only way to obtain a Secret.
     */
    private Secret(GatewayContext context, T config) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.config = Objects.requireNonNull(config, "config cannot be null");
    }

    public GatewayContext getContext() {
        return context;
    }

    public T getConfig() {
        return config;
    }

    /**
     * Returns the {@link Plaintext} representation for this secret.
     *
     * @return the plaintext secret value
     * @throws SecretException
     *     if a problem occurs retrieving the plaintext value
     */
    public abstract Plaintext getPlaintext() throws SecretException;

    private static final class Embedded extends Secret<SecretConfig.Embedded> {

        /**
         * Filled lazily on the first getPlaintext call and then reused; no synchronization, so
         * concurrent first calls may each read from the config.
         */
        private JsonElement ciphertext;

        private Embedded(
            GatewayContext context,
            SecretConfig.Embedded config
        ) {

            super(context, config);
        }

        private JsonElement getCiphertext() {
            if (ciphertext == null) {
                SecretConfig.Embedded config = getConfig();
                ciphertext = config.getCiphertext();
            }

            return ciphertext;
        }

        /**
         * Decryption runs on every call; the plaintext itself is never cached, only the
         * ciphertext.
         */
        @Override
        public Plaintext getPlaintext() throws SecretException {
            GatewayContext context = getContext();
            SystemEncryptionService systemEncryptionService = context.getSystemEncryptionService();

            JsonElement ciphertext = getCiphertext();
            try {
                return systemEncryptionService.decryptFromJson(ciphertext);
            } catch (Exception e) {
                throw new SecretException("Unable to decrypt ciphertext", e);
            }
        }
    }

    private static final class Referenced extends Secret<SecretConfig.Referenced> {

        private Referenced(
            GatewayContext context,
            SecretConfig.Referenced config
        ) {

            super(context, config);
        }

        /**
         * The provider is looked up by name on every call, so renaming or removing a provider
         * affects existing secrets at read time.
         */
        @Override
        public Plaintext getPlaintext() throws SecretException {
            GatewayContext context = getContext();
            SecretProviderManager secretProviderManager = context.getSecretProviderManager();

            SecretConfig.Referenced config = getConfig();
            String providerName = config.getProviderName();
            Optional<? extends SecretProvider> optSecretProvider = secretProviderManager.getProvider(providerName);
            // A missing provider is reported as a SecretException rather than an empty result.
            if (optSecretProvider.isEmpty()) {
                throw new SecretException("Secret provider '%s' does not exist".formatted(providerName));
            }

            SecretProvider secretProvider = optSecretProvider.get();
            String secretName = config.getSecretName();
            try {
                return secretProvider.read(secretName);
            } catch (Exception e) {
                throw new SecretException(
                    "Unable to read secret '%s' from provider '%s'".formatted(secretName, providerName),
                    e
                );
            }
        }
    }

    /**
     * Creates a {@link Secret} from the provided {@link SecretConfig}.
     *
     * @param context
     *     the Gateway context
     * @param config
     *     the config
     * @return an appropriate {@link Secret} instance for the given {@link SecretConfig}
     * @throws NullPointerException
     *     if {@code context} or {@code config} is {@code null}
     */
    public static Secret<?> create(
        GatewayContext context,
        SecretConfig config
    ) {

        // The embedded check runs first, so a config that answered true to both checks would be
        // treated as embedded.
        if (config.isEmbedded()) {
            SecretConfig.Embedded embedded = config.getAsEmbedded();
            return new Embedded(context, embedded);
        } else if (config.isReferenced()) {
            SecretConfig.Referenced referenced = config.getAsReferenced();
            return new Referenced(context, referenced);
        } else {
            // Reached only when a config is neither embedded nor referenced.
            throw new IllegalArgumentException("unsupported secret config '%s'".formatted(config));
        }
    }
}
