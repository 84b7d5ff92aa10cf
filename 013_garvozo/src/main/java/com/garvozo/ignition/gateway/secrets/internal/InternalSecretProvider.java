/*
 * Serves secrets by name from a fixed InternalSecretProviderConfig, caching each secret's
 * ciphertext in a concurrent map on first read and decrypting it on every read through the
 * gateway's system encryption service. Unknown names raise SecretNotFoundException, and decryption
 * failures are wrapped in InternalSecretProviderException with the secret name. When trace logging
 * is on, each read logs its start and the elapsed time measured with the context's ticker.
 */
package com.garvozo.ignition.gateway.secrets.internal;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretNotFoundException;
import com.garvozo.ignition.gateway.secrets.SecretProvider;
import com.garvozo.ignition.gateway.secrets.SecretProviderContext;
import com.garvozo.ignition.gateway.secrets.SecretProviderException;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

public class InternalSecretProvider implements SecretProvider {
    /**
     * Maps secret name to ciphertext; names absent from the config are never stored, because
     * computeIfAbsent records no mapping when its function returns null.
     */
    private final Map<String, JsonElement> secrets = new ConcurrentHashMap<>();
    private final SecretProviderContext context;
    private final InternalSecretProviderConfig config;

    InternalSecretProvider(SecretProviderContext context, InternalSecretProviderConfig config) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.config = Objects.requireNonNull(config, "config cannot be null");
    }

    /**
     * Elapsed time from start to now on the same ticker; for example start 1000 and a current
     * reading of 251000 give 250000 nanoseconds to format.
     */
    private static String formatDurationSinceNano(LongSupplier ticker, long start) {
        long end = ticker.getAsLong();
        return FormatUtil.formatNanoDuration(end - start);
    }

    @Override
    public List<String> list() throws SecretProviderException {
        // The names come from the config, not the cache, so every configured secret is listed
        // whether or not it has been read.
        return config.secrets().keySet().asList();
    }

    @Override
    public Plaintext read(String name) throws SecretProviderException {
        Objects.requireNonNull(name, "name argument cannot be null");
        LoggerEx log = context.getLog();
        log.tracef("Reading secret '%s'", name);

        final LongSupplier ticker = context.getTicker();
        long start = ticker.getAsLong();
        try {
            // The first read of a name copies its ciphertext out of the config; later reads reuse
            // the cached copy, which cannot go stale because the config is final.
            JsonElement ciphertext = secrets.computeIfAbsent(name, key -> {
                InternalSecretConfig secret = config.secrets().get(key);
                return secret == null ? null : secret.getCiphertext();
            });
            // Thrown inside the try, so the finally block still logs the timing for a missing
            // secret.
            if (ciphertext == null) throw new SecretNotFoundException("Secret '%s' does not exist".formatted(name));

            SystemEncryptionService systemEncryptionService = context.getGatewayContext().getSystemEncryptionService();
            try {
                return systemEncryptionService.decryptFromJson(ciphertext);
            } catch (Exception e) {
                // Any decryption exception is wrapped with the secret name and kept as the cause.
                throw new InternalSecretProviderException("Failed to decrypt secret '%s'".formatted(name), e);
            }
        } finally {
            // The guard skips building the duration text when tracing is off; the finally block
            // runs after success and after both failure paths.
            if (log.isTraceEnabled()) {
                log.tracef(
                    "Read secret '%s' in %s",
                    name, formatDurationSinceNano(ticker, start)
                );
            }
        }
    }
}
