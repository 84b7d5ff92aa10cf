package com.garvozo.ignition.gateway.auth.oidc.claims;

/**
 * The standard claims of OpenID Connect Core 1.0 (section 5.1), used as claim keys when reading or
 * writing ID tokens and user info, so each constant must match the claim's spelled name.
 */
public enum StandardClaims {

    /**
     * The constant names are the claim keys, snake_case included, so renaming a constant changes
     * the key that is read or written.
     */
    sub,
    name,
    given_name,
    family_name,
    middle_name,
    nickname,
    preferred_username,
    profile,
    picture,
    website,
    email,
    email_verified,
    gender,
    birthdate,
    zoneinfo,
    locale,
    phone_number,
    phone_number_verified,
    address,
    updated_at;
}
