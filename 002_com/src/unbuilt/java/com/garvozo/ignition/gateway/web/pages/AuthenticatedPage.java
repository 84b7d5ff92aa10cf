package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.SRSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.Session;

import fenmevik.dataset.SFieldMeta;

/**
 * Base class for pages that require authentication before they can be rendered.
 */
public abstract class AuthenticatedPage extends BasePage {

    /**
     * Logger name follows the page's nav location, e.g. Config gives "wicket.Config".
     */
    protected LoggerEx log() {
        return LogUtil.getSystemLogger("wicket." + getNavLocation().toString());
    }

    /**
     * Returns true if the current user is logged in and has any of the required roles to access this page.
     * Will report error messages via the session.
     */
    protected final boolean isAuthorized(AuthenticatedUser user) {
        // If no roles are set up, only deny access when authentication is required
        String[] reqRoles = getRequiredRoles();
        // A null or empty role list (e.g. a setting of only commas) means no role restriction, so
        // access then rests only on whether authentication is required.
        if (reqRoles == null || reqRoles.length == 0) {
            if (isAuthenticationRequired()) {
                Session.get().error(BundleUtil.get().getStringLenient(getLocale(), "SignIn.NotAuthorized"));
                return false;
            } else {
                return true;
            }
        }

        // With roles configured but no user, this returns false without adding an error message.
        if (user != null) {
            // We have a user and we have roles, check to see if we're good...
            for (String role : user.getRoles()) {
                // Only the configured role is trimmed, and the match ignores case: " Admin"
                // matches "admin" but not " admin".
                for (String reqRole : reqRoles)
                    if (reqRole.trim().equalsIgnoreCase(role))
                        return true;
            }

            // Didn't match, not authorized
            Session.get().error(BundleUtil.get().getStringLenient(getLocale(), "SignIn.NotAuthorized"));
        }

        return false;
    }

    /**
     * Returns true if authentication is required, meaning that a login should be attempted.
     */
    protected abstract boolean isAuthenticationRequired();


    /**
     * Returns the list of roles required to view this page, or null if no role field is given or no
     * roles were set in the system properties.
     */
    protected String[] getRequiredRoles() {
        // Subclasses returning null here opt out of role checks entirely.
        SFieldMeta field = getSystemPropertiesRoleField();
        if (field == null)
            return null;

        SystemPropertiesRecord systemProperties =
                ((GatewayContext) Application.get()).getSystemProperties();
        if (systemProperties == null)
            throw new IllegalStateException("Unable to find system properties.");

        String roleStr = systemProperties.getString(field);
        if (StringUtils.isBlank(roleStr))
            return null;

        // StringUtils.split drops empty tokens but does not trim, so " Admin,,Ops" gives ["
        // Admin", "Ops"]; isAuthorized does the trimming.
        String[] reqRoles = StringUtils.split(roleStr, ",");
        return reqRoles;
    }

    protected abstract SFieldMeta getSystemPropertiesRoleField();

    @Override
    protected void onBeforeRender() {
        // BasePage's check runs first, so when the gateway is not running the user goes to
        // ContextNotRunningPage rather than SignIn.
        super.onBeforeRender();

        // Get the session, check to see if we need to re-sign in
        SRSession session = SRSession.get();
        if (session == null)
            log().trace("Checking authentication, session is null.");
        else
            log().tracef("Checking authentication, session present. user=%s", session.getUser());

        boolean authenticated = isAuthorized(session == null ? null : session.getUser());
        if (!authenticated) {
            log().trace("Not authenticated! Redirecting to SignIn page.");
            // Set the return location to the offending page
            if (session != null)
                session.setCurrentLocation(getNavLocation());
            // The intercept exception keeps the current URL so SignIn can return here via
            // continueToOriginalDestination.
            throw new RestartResponseAtInterceptPageException(SignIn.class);
        } else {
            log().trace("Authenticated successfully.");
        }
    }
}
