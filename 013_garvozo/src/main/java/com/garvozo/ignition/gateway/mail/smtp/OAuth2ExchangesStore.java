/*
 * Persists OAuth2 token exchange state to a single file as flattened JWE JSON, encrypted with a
 * key taken from secretKeySupplier. save turns Exchanges into a JSON tree with the injected gson,
 * encrypts that tree and writes it with JWE_GSON; load reverses the steps: parse the envelope,
 * decrypt, then map the tree back with gson. Every failure on either path is logged at debug and
 * swallowed, so load returns empty and save returns without throwing. The key supplier is called
 * on every encrypt and decrypt rather than being cached.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.gateway.auth.jwe.FlattenedJsonWebEncryptionGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwe.JsonWebEncryptionAlgorithms;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2TokenLifecycle;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Optional;

import javax.crypto.SecretKey;

import org.jose4j.jca.ProviderContext;
import org.jose4j.jwe.JsonWebEncryption;

/**
 * A {@link OAuth2TokenLifecycle.Exchanges.Store} implementation that serializes the {@link
 * OAuth2TokenLifecycle.Exchanges} to disk as an encrypted JWE JSON file. The encryption key for the JWE must be
 * provided by a {@code secretKeySupplier}.
 */
public class OAuth2ExchangesStore implements OAuth2TokenLifecycle.Exchanges.Store {

    /**
     * Read once at class load, so changing the system property later has no effect on a running
     * process.
     */
    static final boolean ALLOW_TRACE_LOG =
        SystemProps.OAUTH2_EXCHANGES_ALLOW_TRACE_LOG.getValue();

    /**
     * Knows only the flattened JWE adapter; it handles the outer envelope and parses the decrypted
     * text into a JsonElement, while mapping to Exchanges is left to the injected gson.
     */
    private static final Gson JWE_GSON =
        new GsonBuilder()
            .registerTypeAdapter(JsonWebEncryption.class, new FlattenedJsonWebEncryptionGsonAdapter())
            .create();

    private final LoggerEx log;

    private final Gson gson;

    private final Path pathToExchangesFile;

    private final FragileSupplier<SecretKey, Exception> secretKeySupplier;

    public OAuth2ExchangesStore(
        LoggerEx log,
        Gson gson,
        Path pathToExchangesFile,
        FragileSupplier<SecretKey, Exception> secretKeySupplier
    ) {
        this.log = log;
        this.gson = gson;
        this.pathToExchangesFile = pathToExchangesFile;
        this.secretKeySupplier = secretKeySupplier;
    }

    boolean isTraceLogAllowed() {
        return ALLOW_TRACE_LOG && log.isTraceEnabled();
    }

    /**
     * Applies the algorithm constraints before setting the key, so an envelope using any other
     * algorithm is rejected rather than decrypted; getPlaintextBytes is where decryption happens.
     */
    private JsonElement decryptJsonElement(JsonWebEncryption jwe) throws Exception {

        // Verify that only the expected algorithms are being used
        JsonWebEncryptionAlgorithms.PBES2_HS512_A256KW_WITH_AES_256_GCM.applyConstraints(jwe);

        SecretKey key = secretKeySupplier.get();
        jwe.setKey(key);

        byte[] plaintextBytes = jwe.getPlaintextBytes();
        String plaintext = new String(plaintextBytes, StandardCharsets.UTF_8);
        return JWE_GSON.fromJson(plaintext, JsonElement.class);
    }

    /**
     * Returns a fully configured JsonWebEncryption: provider context, constraints, headers, key,
     * compression and plaintext, in that order.
     */
    private JsonWebEncryption encryptJsonElement(JsonElement jsonElement) throws Exception {
        SecureRandom secureRandom = SecureRandomProvider.get().getSecureRandom();
        ProviderContext providerContext = new ProviderContext();
        providerContext.setSecureRandom(secureRandom);

        // A fresh salt on every save, so two saves of identical content carry different p2s
        // headers.
        String encodedSalt = AuthUtil.generateRandomBase64String(32);

        SecretKey key = secretKeySupplier.get();

        String plaintext = jsonElement.toString();
        byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);

        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setProviderContext(providerContext);

        // Enforce the algorithm suite before encrypting
        JsonWebEncryptionAlgorithms.PBES2_HS512_A256KW_WITH_AES_256_GCM.applyConstraints(jwe);

        // Apply the suggested header values
        JsonWebEncryptionAlgorithms.PBES2_HS512_A256KW_WITH_AES_256_GCM.applyHeaders(jwe);

        // PBES2 iteration count and salt
        jwe.setHeader("p2c", 120_000L);
        // The PBES2 key derivation runs 120000 iterations on each save and each load.
        jwe.setHeader("p2s", encodedSalt);

        // Set the key
        jwe.setKey(key);

        // Compress the plaintext before encryption
        jwe.enableDefaultCompression();

        // The plaintext is set last, after compression is enabled.
        jwe.setPlaintext(plaintextBytes);

        return jwe;
    }

    @Override
    public Optional<OAuth2TokenLifecycle.Exchanges> load() {
        JsonWebEncryption jwe;
        // A missing file throws here and is caught below, so a first start with no file simply
        // returns empty.
        try (BufferedReader bufferedReader = Files.newBufferedReader(pathToExchangesFile, StandardCharsets.UTF_8)) {
            jwe = JWE_GSON.fromJson(bufferedReader, JsonWebEncryption.class);
        } catch (Exception e) {
            log.debug("Unable to load exchanges file", e);
            return Optional.empty();
        }

        JsonElement exchangesJsonElement;
        try {
            exchangesJsonElement = decryptJsonElement(jwe);
        } catch (Exception e) {
            log.debug("Unable to decrypt exchanges file", e);
            return Optional.empty();
        }

        // Logs the decrypted JSON only when the system property and trace level are both on.
        if (isTraceLogAllowed()) {
            // Requiring both the system property and trace level reduces the chance of leaking plaintext secrets in logs
            log.tracef("Loading exchanges file with contents: %s", exchangesJsonElement);
        }

        OAuth2TokenLifecycle.Exchanges exchanges;
        try {
            //noinspection GsonCastProblem
            exchanges = gson.fromJson(exchangesJsonElement, OAuth2TokenLifecycle.Exchanges.class);
        } catch (Exception e) {
            log.debug("Unable to deserialize exchanges file", e);
            return Optional.empty();
        }

        // ofNullable covers gson returning null, such as for a JSON null body.
        return Optional.ofNullable(exchanges);
    }

    @Override
    public void save(OAuth2TokenLifecycle.Exchanges exchanges) {
        // A failure to create the directories is only logged; the write below then fails on its
        // own and logs again.
        Path pathToExchangesFileParent = pathToExchangesFile.getParent();
        try {
            Files.createDirectories(pathToExchangesFileParent);
        } catch (IOException e) {
            log.debug("Unable to create exchanges file parent directories", e);
        }

        //noinspection GsonCastProblem
        JsonElement exchangesJsonElement = gson.toJsonTree(exchanges, OAuth2TokenLifecycle.Exchanges.class);

        if (isTraceLogAllowed()) {
            // Requiring both the system property and trace level reduces the chance of leaking plaintext secrets in logs
            log.tracef("Saving exchanges file with contents: %s", exchangesJsonElement);
        }

        JsonWebEncryption jwe;
        try {
            jwe = encryptJsonElement(exchangesJsonElement);
        } catch (Exception e) {
            log.debug("Unable to encrypt exchanges file", e);
            // Returning before the writer opens leaves any existing file untouched when encryption
            // fails.
            return;
        }

        // The default open options create or truncate, so an existing file is replaced in full.
        try (
            BufferedWriter bufferedWriter = Files.newBufferedWriter(pathToExchangesFile, StandardCharsets.UTF_8)) {
            // Use the custom adapter to generate the "flattened" JWE JSON
            JWE_GSON.toJson(jwe, JsonWebEncryption.class, bufferedWriter);
            bufferedWriter.flush();
        } catch (Exception e) {
            log.debug("Unable to save exchanges file", e);
        }
    }

}
