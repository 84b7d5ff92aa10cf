package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.gateway.secrets.cli.opt.KeyIdOption;
import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

import picocli.CommandLine;

@CommandLine.Command(name = "primary",
        mixinStandardHelpOptions = true,
        resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.PrimaryKeyEncryptionKey",
        versionProvider = PlatformVersionProvider.class)
class PrimaryKeyEncryptionKey extends MutateKeyEncryptionKeySet {

    @CommandLine.Mixin
    KeyIdOption kid;

    /**
     * @return the ID of the key to make the primary key, or an empty {@link Optional} if no key ID was specified.
     */
    private Optional<String> getKeyId() {
        // The mixin may be absent, so a null field is handled the same as an option given no
        // value.
        String keyId = kid == null ? null : kid.getValue().orElse(null);
        return Optional.ofNullable(keyId);
    }

    /**
     * Removes and returns the first encryption key with the specified ID from the specified list of encryption keys.
     * @param encryptionKeys list of encryption keys from which to remove the encryption key with the specified key ID.
     * @param keyId the ID of the encryption key to remove and return; {@code null} matches a key without an ID.
     * @return the removed encryption key, or an empty {@link Optional} if no matching key was found.
     */
    private Optional<JsonWebKey> remove(List<JsonWebKey> encryptionKeys, String keyId) {
        ListIterator<JsonWebKey> encryptionKeysIterator = encryptionKeys.listIterator();
        while (encryptionKeysIterator.hasNext()) {
            JsonWebKey encryptionKey = encryptionKeysIterator.next();
            // Objects.equals lets a null key ID match a key that has no ID, so omitting the option
            // selects the first ID-less key.
            if (Objects.equals(keyId, encryptionKey.getKeyId())) {
                // Removing through the iterator avoids a ConcurrentModificationException, and
                // returning at once leaves later duplicates with the same ID in place.
                encryptionKeysIterator.remove();
                return Optional.of(encryptionKey);
            }
        }
        return Optional.empty();
    }

    /**
     * {@inheritDoc}
     * <p>Moves the key with the requested ID to the end of the key encryption key set, making it the primary key.
     *
     * @param keyEncryptionKeySet the key encryption key set to mutate.
     */
    @Override
    void mutate(JsonWebKeySet keyEncryptionKeySet) {
        // The list is mutated in place, so the change shows up in the set that the caller encrypts
        // afterwards.
        List<JsonWebKey> keyEncryptionKeys = keyEncryptionKeySet.getJsonWebKeys();
        String keyId = getKeyId().orElse(null);
        Optional<JsonWebKey> optKeyEncryptionKey = remove(keyEncryptionKeys, keyId);
        if (optKeyEncryptionKey.isEmpty()) {
            // With no key ID given the message reads ID 'null'.
            throw new NoSuchElementException("Encryption key with ID '%s' not found".formatted(keyId));
        }
        JsonWebKey keyEncryptionKey = optKeyEncryptionKey.get();
        // Appending places the key last; subtypes treat the last key in the set as the primary
        // key.
        keyEncryptionKeys.add(keyEncryptionKey);
    }
}
