/*
 * Restricts Wicket pages to users whose security levels meet permissions supplied by each
 * subclass, checking them before every render. onBeforeRender reads the session user, decides
 * whether they are authorized and whether the page requires authentication, and if unauthorized
 * redirects them with a signed returnTo token built from the current request. Trace logging
 * carries the decision values as MDC entries that are cleared once the check ends. Every
 * authenticated page also loads a user-activity script in its head.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.dataroutes.RequestUtils;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.jose4j.jwt.JwtClaims;
import org.slf4j.MDC;

/**
 * Subclasses only declare their required permissions; the authorization and redirect logic here
 * runs for all of them.
 */
public
abstract class AuthenticatedPage extends BasePage
{
    /**
     * Get the {@link PermissionsConfig} required by this page.
     *
     * @return required permission configuration
     */
    protected abstract PermissionsConfig getRequiredPermissions();

    /**
     * The activity script is added after the base page's head items so it renders alongside them
     * on every authenticated page.
     */
    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);
        response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/user_activity.js"));
    }

    @Override
    protected void onBeforeRender() {
        super.onBeforeRender();

        LoggerEx log = log();
        IgnitionSession session = IgnitionSession.get();

        // Fails fast with a NullPointerException if no session exists, since every later step
        // reads from it.
        Objects.requireNonNull(session, "session is missing");

        WebAuthUserContext user = session.getUser();

        PermissionsConfig permissions = getRequiredPermissions();

        // True when any required security level's name matches the reserved Authenticated level,
        // which selects the IdP login redirect for anonymous users.
        boolean authenticationRequired = permissions.getSecurityLevels()
            .stream()
            .map(SecurityLevelConfig::getName)
            .anyMatch(ReservedSecurityLevel.Authenticated::matches);

        ImmutableCollection<SecurityLevelConfig> securityLevels = user.getSecurityLevels();
        Optional<WebAuthUser> optWebAuthUser = user.getWebAuthUser();
        String userName = optWebAuthUser.map(WebAuthUser::getUserName).orElse("unauthenticated");
        boolean authenticated = optWebAuthUser.isPresent();
        // Authorization compares the user's levels against the page's required permissions and is
        // the only value that decides whether a redirect happens.
        boolean authorized = permissions.isAuthorized(securityLevels);

        boolean traceEnabled = log.isTraceEnabled();
        // MDC keys are set only when trace is enabled, and the finally block uses the same flag so
        // it removes exactly the keys that were set.
        if (traceEnabled) {
            MDC.put("page-permissions", permissions.toString());
            MDC.put("authentication-required", authenticationRequired ? "true" : "false");
            MDC.put("security-levels", securityLevels.toString());
            MDC.put("username", userName);
            MDC.put("authenticated", authenticated ? "true" : "false");
            MDC.put("authorized", authorized ? "true" : "false");
        }

        try {
            log.trace("Session present. Checking if user is authorized.");

            if (!authorized) {
                HttpServletRequest httpServletRequest = (HttpServletRequest) getRequest().getContainerRequest();

                // The navigation location is stored before redirecting, so the session still
                // records which page was requested.
                session.setCurrentLocation(getNavLocation());

                URI returnTo = RequestUtils.getRelativeRequestUri(httpServletRequest);
                PageParameters pageParameters = new PageParameters();

                // If signing the JWT fails, the error is logged with rate limiting and the
                // redirect still happens, only without a token parameter.
                try {
                    JwtClaims jwtClaims = new JwtClaims();
                    jwtClaims.setStringClaim("returnTo", returnTo.toString());

                    String jwt  = AuthUtil.serializeJwt(jwtClaims);

                    pageParameters.set("token", jwt);
                } catch (Exception e) {
                    LogUtil.logOncePerMinute(
                        log,
                        Level.ERROR,
                        Level.DEBUG,
                        "Unable to serialize returnTo param as JWT",
                        e
                    );
                }

                // An authenticated user lacking rights gets access denied; an anonymous user goes
                // to IdP login only when the page requires authentication, otherwise also to
                // access denied.
                if (authenticated) {
                    log.trace("User is authenticated but unauthorized. Redirecting to access denied page");
                    // Throwing this exception stops rendering and lets Wicket remember the
                    // intercepted page; the finally block still clears the MDC.
                    throw new RestartResponseAtInterceptPageException(AccessDeniedPage.class, pageParameters);
                } else if (authenticationRequired) {
                    log.trace("User is unauthenticated and authentication is required. Redirecting to interstitial IdP log in page");
                    throw new RestartResponseAtInterceptPageException(IdpLogInPage.class, pageParameters);
                } else {
                    log.tracef("User is unauthenticated and authentication is not required. Redirecting to access denied page");
                    throw new RestartResponseAtInterceptPageException(AccessDeniedPage.class, pageParameters);
                }
            }
        } finally {
            if (traceEnabled) {
                MDC.remove("page-permissions");
                MDC.remove("authentication-required");
                MDC.remove("security-levels");
                MDC.remove("username");
                MDC.remove("authenticated");
                MDC.remove("authorized");
            }
        }
    }
}
