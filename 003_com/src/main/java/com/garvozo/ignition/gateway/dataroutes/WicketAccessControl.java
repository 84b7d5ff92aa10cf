package com.garvozo.ignition.gateway.dataroutes;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.util.Optional;

import jakarta.servlet.http.HttpSession;

/**
 * <p>
 * We make use of a private key into the session map stored inside an HttpSession,
 * because there is no guarantee that the HttpSession is an IgnitionSession.
 * Typically I want to use this inside of GETs made to the main Gateway context.
 */
public final class WicketAccessControl {

    /**
     * Session attribute key read to find the session object; it must match the key under which the
     * web layer stores it.
     */
    private static final String wicketFilterSessionKey = "wicket:WicketFilter:session";

    public static Optional<IgnitionSession> getWicketSession(RequestContext ctx) {
        // getSession(false) never creates a session, so checking access does not start one for
        // requests that lack it.
        HttpSession session = ctx.getRequest().getSession(false);
        if (session != null) {
            Object sessionAttribute = session.getAttribute(wicketFilterSessionKey);
            // instanceof also rejects null, so a missing attribute or an object of another type
            // yields empty rather than a ClassCastException.
            if (sessionAttribute instanceof IgnitionSession) {
                IgnitionSession ignitionSession = (IgnitionSession) sessionAttribute;
                // An inactive session counts as absent, so every control below denies access for
                // it.
                if (ignitionSession.isSessionActive()) {
                    return Optional.of(ignitionSession);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Denies when there is no active session; otherwise grants only if the user's security levels
     * satisfy the status page permissions.
     */
    public static final RouteAccessControl STATUS_SECTION = req -> {
        Optional<IgnitionSession> session = getWicketSession(req);
        if (session.isPresent()) {
            PermissionsConfig statusPagePermissions = req.getGatewayContext().getSystemProperties().getStatusPagePermissions();
            ImmutableCollection<SecurityLevelConfig> securityLevels = session.get().getUser().getSecurityLevels();
            return statusPagePermissions.isAuthorized(securityLevels);
        } else {
            return false;
        }
    };

    /**
     * Same rule as STATUS_SECTION, but checked against the config page permissions.
     */
    public static final RouteAccessControl CONFIG_SECTION = req -> {
        Optional<IgnitionSession> session = getWicketSession(req);
        if (session.isPresent()) {
            PermissionsConfig configPagePermissions = req.getGatewayContext().getSystemProperties().getConfigPermissions();
            ImmutableCollection<SecurityLevelConfig> securityLevels = session.get().getUser().getSecurityLevels();
            return configPagePermissions.isAuthorized(securityLevels);
        } else {
            return false;
        }
    };

    /**
     * This {@link RouteAccessControl} is very dangerous, as it will actually touch any session
     * associated with the request when said request is evaluated. Any {@link RouteAccessControl}
     * provided as an argument must be assured to leave the relevant session unmodified while
     * run.
     *
     * @param routeAccessControl Any other set of {@link RouteAccessControl}, provided as an
     *                           argument.
     * @return New {@link RouteAccessControl} that will <emp>touch</emp> any returned Session
     */
    public static RouteAccessControl activeRoute(RouteAccessControl routeAccessControl) {
        // The touch runs before the wrapped check and whatever its result, so even a request that
        // is then denied refreshes the session.
        return req -> {
            getWicketSession(req).ifPresent(IgnitionSession::touch);
            return routeAccessControl.canAccess(req);
        };
    }
}
