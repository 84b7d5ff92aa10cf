package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.gateway.secrets.cli.opt.KeyIdOption;
import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import org.jose4j.jwk.JsonWebKeySet;

import picocli.CommandLine;

@CommandLine.Command(name = "remove",
        mixinStandardHelpOptions = true,
        resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.RemoveKeyEncryptionKey",
        versionProvider = PlatformVersionProvider.class)
class RemoveKeyEncryptionKey extends MutateKeyEncryptionKeySet {

    @CommandLine.Mixin
    KeyIdOption kid;

    /**
     * @return the key ID of the encryption key to remove from the key encryption key set, or an empty {@link Optional}
     *         if no key ID was specified.
     */
    private Optional<String> getKeyId() {
        String keyId = kid == null ? null : kid.getValue().orElse(null);
        return Optional.ofNullable(keyId);
    }

    /**
     * {@inheritDoc}
     * <p>Removes the encryption keys with the specified ID from the key encryption key set.
     *
     * @param keyEncryptionKeySet the key encryption key set to mutate.
     */
    @Override
    void mutate(JsonWebKeySet keyEncryptionKeySet) {
        String keyId = getKeyId().orElse(null);
        boolean removed = keyEncryptionKeySet
                .getJsonWebKeys()
                .removeIf(jwk -> Objects.equals(keyId, jwk.getKeyId()));
        // A key ID matching nothing is an error, so the set is never rewritten unchanged.
        if (!removed) {
            throw new NoSuchElementException("Encryption key with ID '%s' not found".formatted(keyId));
        }
    }
}
