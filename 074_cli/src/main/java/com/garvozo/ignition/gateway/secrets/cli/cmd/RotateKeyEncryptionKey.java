package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;

import java.security.NoSuchAlgorithmException;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

import picocli.CommandLine;

@CommandLine.Command(name = "rotate",
        mixinStandardHelpOptions = true,
        resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.RotateKeyEncryptionKey",
        versionProvider = PlatformVersionProvider.class)
class RotateKeyEncryptionKey extends MutateKeyEncryptionKeySet {

    /**
     * Generates and appends a new encryption key to the specified {@code keyEncryptionKeySet}, making it the primary
     * key.
     *
     * @param keyEncryptionKeySet the key encryption key set to mutate.
     *
     * @throws NoSuchAlgorithmException if the algorithm required to generate an encryption key is not available.
     */
    @Override
    void mutate(JsonWebKeySet keyEncryptionKeySet) throws NoSuchAlgorithmException {
        // A newly generated key is added last, which makes it the primary key while earlier keys
        // stay in the set, so data wrapped under them can still be decrypted.
        JsonWebKey keyEncryptionKey = KeyManagementUtils.generateJsonWebKey();
        keyEncryptionKeySet.addJsonWebKey(keyEncryptionKey);
    }
}
