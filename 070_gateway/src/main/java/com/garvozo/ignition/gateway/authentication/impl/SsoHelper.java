/*
 * Routes each authentication challenge either to a single sign-on check by domain match or to the
 * wrapped user source's regular AD login. The SSO path needs all four conditions: the class-wide
 * system property flag, the instance flag set through setEnabled, a non-blank domain set through
 * setDomain, and an ADSSOAuthChallenge. Every other case is passed unchanged to authenticateAD.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.SystemProps;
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

    /**
     * Read once when the class loads, so changing the system property later has no effect on this
     * value.
     */
    public static final boolean ENABLED;

    static {
        ENABLED = SystemProps.ENABLE_INSECURE_AD_SSO.getValue();
        if (ENABLED) {
            LogUtil.getLogger("Authentication.SSOHelper").warn("AD SSO is enabled");
        }
    }

    protected LoggerEx log = LogUtil.getLogger("Authentication.SSOHelper");
    private final SSOCompatibleADUserSource userSource;

    /**
     * A new helper starts with a null domain and isEnabled false, so it never takes the SSO path
     * until both setters have supplied usable values.
     */
    private String domain = null;
    private boolean isEnabled = false;

    public SsoHelper(SSOCompatibleADUserSource userSource) {
        this.userSource = userSource;
    }

    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        // Example: ENABLED and isEnabled are true but the domain is "  "; isNotBlank fails, so
        // even an ADSSOAuthChallenge goes to userSource.authenticateAD.
        if (ENABLED && isEnabled && StringUtils.isNotBlank(domain) && challenge instanceof ADSSOAuthChallenge ssoChallenge) {
            return authenticateAdSso(ssoChallenge);
        } else {
            return userSource.authenticateAD(challenge);
        }
    }

    /**
     * Each failure (blank username, blank domain, domain mismatch, unknown user) yields null
     * rather than an exception; only findSSOUser can throw here.
     */
    protected AuthenticatedUser authenticateAdSso(ADSSOAuthChallenge challenge) throws Exception {
        String ssoUname = challenge.username();
        String ssoDomain = challenge.domain();
        if (StringUtils.isBlank(ssoUname)) {
            log.debug("SSO username is blank.");
            return null;
        }
        if (StringUtils.isBlank(ssoDomain)) {
            log.debugf("SSO domain is blank for user '%s'", ssoUname);
            return null;
        }

        // The comparison ignores case, so an SSO domain of CORP matches a configured corp.
        if (ssoDomain.equalsIgnoreCase(domain)) {
            // Domains match; look up the user to make sure it exists.
            User existingUser = userSource.findSSOUser(ssoUname);
            if (existingUser != null) {
                // No password is checked on this path; a matching domain plus a found user is
                // enough, and the current time is recorded with the user.
                return new BasicAuthenticatedUser(existingUser, new Date());
            } else {
                log.debugf("Existing user was not found for username '%s'", ssoUname);
            }
        } else {
            log.debugf("SSO domains did not match! Compared '%s' and '%s'", domain, ssoDomain);
        }
        return null;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
