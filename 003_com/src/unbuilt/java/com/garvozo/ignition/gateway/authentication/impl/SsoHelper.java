/*
 * Authenticates a challenge through an SSOCompatibleADUserSource, with an optional single sign-on
 * path. That path is taken when SSO is enabled, a non-blank domain is set, and the challenge
 * carries both a username and an AD domain. On it, the user is accepted without a password only if
 * the challenge's domain equals the configured one exactly and the source finds that user.
 * Otherwise that path returns null. Every other challenge goes to the source's authenticateAD, and
 * a null result means not authenticated.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.user.ADSSOAuthChallenge;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SsoHelper {
    protected LoggerEx log = LogUtil.getLogger("Authentication.SSOHelper");

    private SSOCompatibleADUserSource userSource;

    private String domain = null;
    private boolean enabled = false;

    public SsoHelper(SSOCompatibleADUserSource userSource) {
        this.userSource = userSource;
    }

    // this method is effectively calling userSource.authenticateAD(challenge)
    // along with some optional SSO validation
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        // Once the SSO path is chosen, its null result is returned as is, with no fallback to a
        // password check.
        if (enabled && StringUtils.isNotBlank(domain) && isAdSsoChallenge(challenge)) {
            return authenticateAdSso(challenge);
        }
        return userSource.authenticateAD(challenge);
    }

    private boolean isAdSsoChallenge(AuthChallenge challenge) {
        return challenge.contains(User.Username) && challenge.contains(ADSSOAuthChallenge.ADDomain);
    }

    protected AuthenticatedUser authenticateAdSso(AuthChallenge challenge) throws Exception {
        String ssoUname = challenge.get(User.Username);
        String ssoDomain = challenge.get(ADSSOAuthChallenge.ADDomain);
        if (StringUtils.isBlank(ssoUname)) {
            log.debug("SSO username is blank.");
            return null;
        } else if (StringUtils.isBlank(ssoDomain)) {
            log.debugf("SSO domain is blank for user '%s'", ssoUname);
            return null;
        }

        // String.equals makes the match case-sensitive, so a configured "CORP" does not match
        // "corp".
        if (ssoDomain.equals(this.domain)) {
            User existingUser = userSource.findSSOUser(ssoUname);
            if (existingUser != null) {
                // Records the time of this call as the authentication time.
                return new BasicAuthenticatedUser(existingUser, new Date());
            } else {
                log.debug(String.format("Existing user was not found for username '%s'", ssoUname));
            }
        } else {
            log.debug(String.format("SSO domains did not match! Compared '%s' and '%s'", this.domain, ssoDomain));
        }

        return null;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
