package com.garvozo.ignition.gateway.auth.apitoken;

import com.garvozo.ignition.common.util.DigestBuilder;

import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/**
 * A simple {@link ApiToken} uses a SHA-256 hash of the user's token. The hash of the token provided is compared against
 * the known hash.
 */
public class BasicApiToken implements ApiToken {

    private final byte[] expectedHashBytes;

    public BasicApiToken(BasicApiTokenSettings settings) {
        String hash = Objects.requireNonNull(settings, "settings cannot be null").tokenHash();

        try {
            // The stored hash must be base64url text. If it fails to decode, the error is rethrown
            // as IllegalArgumentException, and its message includes the hash text.
            expectedHashBytes = Base64.getUrlDecoder().decode(hash);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Unable to decode token hash: " + hash, e);
        }
    }

    @Override
    public boolean validate(String token) {
        // The token is base64url-decoded before hashing, so the hash is taken over the raw bytes
        // and not over the text. Input that is not valid base64url throws IllegalArgumentException
        // here instead of returning false.
        byte[] keyBytes = Base64.getUrlDecoder().decode(token);
        byte[] hashBytes = DigestBuilder.sha256()
            .update(keyBytes)
            .build();

        return Arrays.equals(expectedHashBytes, hashBytes);
    }

}
