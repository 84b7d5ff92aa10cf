package com.garvozo.ignition.gateway.auth.apitoken;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

/**
 * The settings used by {@link BasicApiToken}s. They are created by the corresponding {@link BasicApiTokenExtensionPoint}.
 *
 * @param tokenHash the SHA-256 hash of the user's token. Users provide API keys in the form a
 * base64Url-encoded string of the desired bytes. We hash the bytes of the user provided token, but not the
 * base64Url-encoded string.
 */
public record BasicApiTokenSettings(
    @Required
    @DescriptionKey("BasicApiTokenSettings.TokenHash.Description")
    @NonSecret
    String tokenHash
) {}
