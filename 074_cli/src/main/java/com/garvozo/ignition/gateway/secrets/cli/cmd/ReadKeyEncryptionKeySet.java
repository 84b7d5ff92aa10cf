package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.InputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.kek.KeyEncryptionKeySetInputArgument;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementReader;
import com.garvozo.ignition.gateway.secrets.cli.opt.Option;

import java.io.IOException;
import java.util.Objects;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.lang.JoseException;

/**
 * Defines a command that uses a root key input argument and a key encryption key set input argument to decrypt the key
 * encryption key set input argument using the root key input argument.
 */
public abstract class ReadKeyEncryptionKeySet extends ReadRootKey {

    /**
     * Defines values of input arguments associated with this command.
     * @param rootKey value of the root key input argument.
     * @param oldKeyEncryptionKeySetCiphertextJsonElement value of the key encryption key set input argument.
     */
    record InputArgumentValues(JsonWebKey rootKey, JsonElement oldKeyEncryptionKeySetCiphertextJsonElement) {
        /**
         * Compact-style validation: both values are required, so a missing root key or ciphertext
         * fails at construction instead of during decryption.
         */
        InputArgumentValues(JsonWebKey rootKey, JsonElement oldKeyEncryptionKeySetCiphertextJsonElement) {
            this.rootKey = Objects.requireNonNull(rootKey, "rootKey cannot be null");
            this.oldKeyEncryptionKeySetCiphertextJsonElement = Objects.requireNonNull(
                    oldKeyEncryptionKeySetCiphertextJsonElement,
                    "oldKeyEncryptionKeySetCiphertextJsonElement cannot be null");
        }
    }

    // @formatter:off
    /**
     * Reads input arguments of this command.
     * @param context from which input and output arguments occur.
     * @param kekIn option that supports the key encryption key set input argument.
     * @return an {@link InputArgumentValues} containing the values of the root key and key encryption key set input
     *         arguments.
     * @throws IOException if an input or output error occurs.
     * @throws JoseException if the root key cannot be decrypted.
     */
    // @formatter:on
    InputArgumentValues readInputArgumentValues(InputArgumentContext context, Option<String> kekIn)
            throws IOException, JoseException {
        // The key encryption key set argument is parsed before the root key is read, so a
        // malformed option fails before any password prompt appears.
        KeyEncryptionKeySetInputArgument keyEncryptionKeySetInputArgument =
                new KeyEncryptionKeySetInputArgument(context);
        JsonElementReader keyEncryptionKeySetCiphertextJsonElementReader =
                keyEncryptionKeySetInputArgument.parse(kekIn);

        JsonWebKey rootKey = readRootKey(context);
        // The ciphertext is only read here, not decrypted; decryption is left to the caller, which
        // holds the root key.
        JsonElement oldKeyEncryptionKeySetCiphertextJsonElement =
                keyEncryptionKeySetCiphertextJsonElementReader.readJsonElement();
        return new InputArgumentValues(rootKey, oldKeyEncryptionKeySetCiphertextJsonElement);
    }
}
