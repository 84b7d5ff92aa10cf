package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;

/**
 * User source that SsoHelper delegates to: credential checks through authenticateAD, and lookup of
 * a known user by name for SSO.
 */
public interface SSOCompatibleADUserSource {
    /**
     * Standard method for verifying username/password credentials against an AD user source.
     *
     * @param challenge The username/password credentials in the form of a generic {@link AuthChallenge} object.
     * @return A fully populated {@link AuthenticatedUser} if the credentials are valid, or null if the credentials
     * are invalid.
     * @throws Exception If an error occurs authenticating the user.
     * @see AuthChallenge
     */
    AuthenticatedUser authenticateAD(AuthChallenge challenge) throws Exception;

    /**
     * A null return makes SsoHelper reject the SSO login.
     */
    User findSSOUser(String username) throws Exception;
}
