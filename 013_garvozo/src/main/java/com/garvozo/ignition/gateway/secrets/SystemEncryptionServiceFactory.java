/*
 * Builds the system encryption service, either with no keys or from a password-protected key
 * directory. create asks the supplier for a password once, and without one it returns a default
 * service, refusing to do so if the key directory already exists. With a password, readRootKey
 * creates the directory and both key files on first use and then reads back the root key,
 * unlocking it with the password. readKeyEncryptionKeySet then decrypts the key set with that root
 * key. Only the key set, not the root key, is handed to the returned custom service.
 */
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.gateway.auth.jwe.JsonWebEncryptionAlgorithms;
import com.garvozo.ignition.gateway.secrets.pwd.Password;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.InstantSource;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

public final class SystemEncryptionServiceFactory {
    /**
     * Throwing here also stops instantiation through reflection, which a private constructor alone
     * would not prevent.
     */
    private SystemEncryptionServiceFactory() {
        throw new UnsupportedOperationException("SystemEncryptionServiceFactory cannot be instantiated");
    }

    /**
     * The order is fixed because the key set file is encrypted with the root key, so the root key
     * must exist first. The directory comes first, then the root key sealed with the password,
     * then the key set sealed with the root key. Each step's failure is wrapped with the path or
     * stage it concerns.
     */
    private static void generateKeys(
        Path pathToKeysDir,
        Password password
    ) throws SystemEncryptionServiceFactoryException {
        try {
            Files.createDirectories(pathToKeysDir);
        } catch (Exception e) {
            throw new SystemEncryptionServiceFactoryException(
                "Unable to create keys directory at " + pathToKeysDir,
                e
            );
        }

        JsonWebKey rootJsonWebKey;
        try {
            rootJsonWebKey = KeyManagementUtils.generateJsonWebKey();
        } catch (Exception e) {
            throw new SystemEncryptionServiceFactoryException("Unable to generate root key", e);
        }

        Path pathToRootKey = KeyManagementUtils.getPathToRootKeyFile(pathToKeysDir);
        try {
            KeyManagementUtils.writeJsonWebKey(rootJsonWebKey, password, pathToRootKey, false, false);
        } catch (Exception e) {
            throw new SystemEncryptionServiceFactoryException("Unable to write root key to " + pathToRootKey, e);
        }

        JsonWebKeySet encryptionKeySet;
        try {
            encryptionKeySet = KeyManagementUtils.generateEncryptionKeySet();
        } catch (Exception e) {
            throw new SystemEncryptionServiceFactoryException("Unable to generate key encryption key set", e);
        }

        Path pathToEncryptionKeySet = KeyManagementUtils.getPathToEncryptionKeySetFile(pathToKeysDir);
        try {
            // The key set is protected by the root key rather than the password, so reading it
            // later needs the decrypted root key from readRootKey.
            KeyManagementUtils.writeJsonWebKeySet(
                encryptionKeySet,
                rootJsonWebKey,
                pathToEncryptionKeySet,
                false,
                false
            );
        } catch (Exception e) {
            throw  new SystemEncryptionServiceFactoryException(
                "Unable to write key encryption key set to " + pathToEncryptionKeySet,
                e
            );
        }
    }

    private static JsonWebKey readRootKey(
        Path pathToKeysDir,
        Password password
    ) throws SystemEncryptionServiceFactoryException {
        // A missing directory is the only trigger for first-run generation, and an existing
        // directory is read as if both key files are present.
        if (Files.notExists(pathToKeysDir)) {
            generateKeys(pathToKeysDir, password);
        }

        Path pathToRootKey = KeyManagementUtils.getPathToRootKeyFile(pathToKeysDir);
        try {
            return KeyManagementUtils.readJsonWebKey(pathToRootKey, password);
        } catch (Exception e) {
            throw new SystemEncryptionServiceFactoryException("Unable to read root key from " + pathToRootKey, e);
        }
    }

    private static JsonWebKeySet readKeyEncryptionKeySet(
        Path pathToKeysDir,
        JsonWebKey rootKey
    ) throws SystemEncryptionServiceFactoryException {
        Path pathToEncryptionKeySet = KeyManagementUtils.getPathToEncryptionKeySetFile(pathToKeysDir);
        try {
            // The algorithm pair used to read the file is named here explicitly: A256KW key
            // wrapping with AES-256-GCM content encryption, keyed by the root key.
            return KeyManagementUtils.readJsonWebKeySet(
                pathToEncryptionKeySet,
                rootKey,
                JsonWebEncryptionAlgorithms.A256KW_WITH_AES_256_GCM
            );
        } catch (Exception e) {
            throw new SystemEncryptionServiceFactoryException(
                "Unable to read key encryption key set from " + pathToEncryptionKeySet,
                e
            );
        }
    }

    /**
     * A null pathToKeysDir or passwordSupplier throws NullPointerException, and the supplier is
     * called exactly once.
     */
    public static SystemEncryptionService create(
        Path pathToKeysDir,
        Supplier<Optional<Password>> passwordSupplier,
        InstantSource clock
    ) throws SystemEncryptionServiceFactoryException {
        //noinspection ConstantValue
        if (pathToKeysDir == null) {
            throw new NullPointerException("pathToKeysDir cannot be null");
        }

        Optional<Password> optPassword = Objects
            .requireNonNull(passwordSupplier, "passwordSupplier cannot be null")
            .get();

        // With no password, an existing key directory cannot be unlocked, so this fails instead of
        // quietly falling back. With no directory, the default service is returned and nothing is
        // written to disk.
        if (optPassword.isEmpty()) {
            if (Files.exists(pathToKeysDir)) {
                throw new SystemEncryptionServiceFactoryException("Root key password is not set");
            }

            return new DefaultSystemEncryptionService(clock);
        }

        JsonWebKey rootKey;
        // Try-with-resources closes the password once the root key is read, including any
        // first-run generation. Nothing after this block needs the password, because the key set
        // is opened with the root key.
        try (Password password = optPassword.get()) {
            rootKey = readRootKey(pathToKeysDir, password);
        }

        JsonWebKeySet encryptionKeySet = readKeyEncryptionKeySet(pathToKeysDir, rootKey);

        return new CustomSystemEncryptionService(clock, encryptionKeySet);
    }

}
