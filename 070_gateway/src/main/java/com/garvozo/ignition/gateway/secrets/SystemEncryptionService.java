package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.gson.JsonElement;

/**
 * A service that may be used to encrypt and decrypt arbitrary data using a key managed by Ignition.
 */
public interface SystemEncryptionService {

    /**
     * Encrypts the provided {@link Plaintext} into its Json representation.
     *
     * @param plaintext
     *     the plaintext to encrypt
     * @return the Json representation of the encrypted plaintext
     * @throws SystemEncryptionServiceException
     *     if the plaintext cannot be encrypted
     */
    JsonElement encryptToJson(Plaintext plaintext) throws SystemEncryptionServiceException;

    /**
     * Decrypts the provided {@link JsonElement} that represents an encrypted plaintext.
     *
     * @param ciphertext
     *     the ciphertext, in Json form, to decrypt
     * @return the decrypted plaintext
     * @throws SystemEncryptionServiceException
     *     if the ciphertext cannot be decrypted
     */
    Plaintext decryptFromJson(JsonElement ciphertext) throws SystemEncryptionServiceException;
}
