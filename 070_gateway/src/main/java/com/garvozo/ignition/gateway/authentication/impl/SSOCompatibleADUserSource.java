/*
 * Defines the contract that SsoHelper falls back to for ordinary Active Directory logins. The
 * default authenticateAD picks a path from the challenge's runtime type: username and password go
 * to authenticateUsernamePassword, and badge challenges go to authenticateBadge. Implementers
 * supply both methods. findSSOUser lets SsoHelper check that a username received through single
 * sign-on exists.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.user.User;

import org.jspecify.annotations.Nullable;

public interface SSOCompatibleADUserSource {

    default AuthenticatedUser authenticateAD(AuthChallenge challenge) throws Exception {
        if (challenge instanceof SimpleAuthChallenge userPassChallenge) {
            //has username and password
            String username = userPassChallenge.username();
            String password = userPassChallenge.password();
            return authenticateUsernamePassword(username, password);
        }
        else if (challenge instanceof BadgeAuthChallenge badgeChallenge){
            //has a badge OR a badge/pin
            String badge = badgeChallenge.badge();
            String secret = badgeChallenge.secret();
            // hasSecret is passed on its own so an implementer can tell a badge-only challenge
            // from a badge/PIN one; the secret parameter is declared nullable.
            return authenticateBadge(badge, secret, badgeChallenge.hasSecret());
        }
        else {
            // Any other challenge type reaches this branch and fails with an exception instead of
            // a null user. A null challenge also lands here, because instanceof is false for null.
            throw new Exception("Authentication using username and password or badge is required.");
        }
    }

    AuthenticatedUser authenticateUsernamePassword(String username, String password) throws Exception;

    AuthenticatedUser authenticateBadge(String badge, @Nullable String secret, boolean hasSecret) throws Exception;

    /**
     * SsoHelper uses this after the domains match; a null result there means the user was not
     * found.
     */
    User findSSOUser(String username) throws Exception;


}
