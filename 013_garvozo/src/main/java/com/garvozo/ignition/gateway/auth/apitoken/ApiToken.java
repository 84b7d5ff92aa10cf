package com.garvozo.ignition.gateway.auth.apitoken;

/**
 * A token can be used to authenticate a request to the Gateway's data
 * routes. Implementations only need to validate user input and not
 * worry about request processing.
 * <p>
 * A token is sent in the {@value ApiTokenManagerImpl#API_TOKEN_HEADER}
 * header as {@code <token name>:<key>}.
 *
 * @see ApiTokenManager
 */
public interface ApiToken {

    /**
     * Called for an ApiToken with a profile that matches the parsed
     * token name.
     *
     * @param token the parsed token from the header value.
     * @return {@code true} if authenticated, {@code false} if not.
     */
    boolean validate(String token);

}
