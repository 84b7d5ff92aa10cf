package com.garvozo.ignition.gateway.web.session;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.gateway.auth.session.Session;
import com.garvozo.ignition.gateway.dataroutes.AbstractGatewayAccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccess;
import com.garvozo.ignition.gateway.dataroutes.RouteMounterContext;
import com.garvozo.ignition.gateway.dataroutes.RouteMounterValidationException;

import java.util.Optional;
import java.util.Set;

public interface WebUiSession extends Session {

    /**
     * Clients send the session's CSRF token in this header for routes guarded by SESSION_WRITE.
     */
    String CSRF_TOKEN_HEADER = "X-CSRF-Token";

    WebAuthUserContext getUserContext();

    String getCsrfToken();

    /**
     * Looks up the session through the gateway's web session manager; per its contract this lookup
     * does not mutate state.
     */
    static Optional<? extends WebUiSession> find(RequestContext requestContext) {
        return requestContext.getGatewayContext()
            .getWebResourceManager()
            .getWebSessionManager()
            .findSession(requestContext);
    }

    class WebUiSessionAccessControl extends AbstractGatewayAccessControlStrategy {

        private static final Set<HttpMethod> SAFE_METHODS = Set.of(
            HttpMethod.GET,
            HttpMethod.HEAD,
            HttpMethod.OPTIONS
        );

        public WebUiSessionAccessControl(PermissionType permissionType) {
            super(permissionType);
        }

        @Override
        protected ImmutableCollection<SecurityLevelConfig> getSecurityLevels(RequestContext request) {
            // A missing or invalid session resolves to EMPTY_SECURITY_LEVELS rather than failing,
            // so the permission check in the superclass decides the outcome from an empty level
            // set.
            return find(request)
                .filter(Session::isValid)
                .map(WebUiSession::getUserContext)
                .map(WebAuthUserContext::getSecurityLevels)
                .orElse(EMPTY_SECURITY_LEVELS);
        }

        /**
         * Empty under the same conditions as getWebAuthUser.
         */
        public static Optional<String> getActor(RequestContext request) {
            return getWebAuthUser(request).map(WebAuthUser::getUserName);
        }

        /**
         * Yields empty when there is no session, the session is invalid, or the user context holds
         * no WebAuthUser.
         */
        public static Optional<WebAuthUser> getWebAuthUser(RequestContext request) {
            return find(request)
                .filter(Session::isValid)
                .map(WebUiSession::getUserContext)
                .flatMap(WebAuthUserContext::getWebAuthUser);
        }

        /**
         * Validate that the HTTP method of this request is a "safe" method
         * as defined by RFC 9110: Safe Methods.
         * <p>
         * A request mounted using this access control strategy cannot be involved in actions or have side effects.
         * If such a request is desired, the {@code SESSION_WRITE} strategy with CSRF validation should be used.
         *
         * @throws RouteMounterValidationException if the method of this request is not one of {@link HttpMethod#GET GET}, {@link HttpMethod#HEAD HEAD} or {@link HttpMethod#OPTIONS OPTIONS}
         * @see RouteMounterContext#method()
         */
        @Override
        public void validate(RouteMounterContext routeMounterContext) throws RouteMounterValidationException {
            HttpMethod method = routeMounterContext.method();
            // Mounting fails at validation time, so a route with a side-effecting method can never
            // be registered under a strategy without the CSRF check.
            if (!SAFE_METHODS.contains(method)) {
                throw new RouteMounterValidationException(
                    String.format(
                        "Mounted HTTP method '%s' is not in the safe set '%s'",
                        method,
                        SAFE_METHODS
                    )
                );
            }
        }

    }

    class CsrfWebUiSessionAccessControl extends WebUiSessionAccessControl {

        /**
         * Together with SAFE_METHODS this splits the methods so each route fits exactly one of the
         * two strategies.
         */
        private static final Set<HttpMethod> UNSAFE_METHODS = Set.of(
            HttpMethod.POST,
            HttpMethod.PUT,
            HttpMethod.DELETE,
            HttpMethod.TRACE,
            HttpMethod.CONNECT,
            HttpMethod.PATCH
        );

        public CsrfWebUiSessionAccessControl(PermissionType permissionType) {
            super(permissionType);
        }

        protected RouteAccess canAccessInternal(RequestContext request) {
            Optional<? extends WebUiSession> session = find(request);
            String csrfToken = request.getRequest().getHeader(CSRF_TOKEN_HEADER);
            // A missing session or missing header yields FORBIDDEN; the header value may be null,
            // so equals is called on the session's token rather than on the header. Unlike
            // getSecurityLevels, this check does not filter on Session::isValid.
            if (session.isPresent() && session.get().getCsrfToken().equals(csrfToken)) {
                return RouteAccess.GRANTED;
            } else {
                return RouteAccess.FORBIDDEN;
            }
        }

        @Override
        public RouteAccess canAccess(RequestContext request) {
            // The permission check runs first and the CSRF check only when it grants access, so a
            // denial from the superclass is returned unchanged and never turned into a CSRF
            // FORBIDDEN.
            RouteAccess access = super.canAccess(request);
            if (access == RouteAccess.GRANTED) {
                return canAccessInternal(request);
            } else {
                return access;
            }
        }

        /**
         * Validate that the HTTP method of this request is an "unsafe" method
         * as defined by RFC 9110: Safe Methods.
         * <p>
         * A request mounted validated using this access control strategy warrants a state-changing action or achieves
         * a state change as a side effect. CSRF verification is performed on the request during access resolution.
         *
         * @throws RouteMounterValidationException if the method of this request is not one of [{@link HttpMethod#POST POST}, {@link HttpMethod#PUT PUT}, {@link HttpMethod#DELETE DELETE}, {@link HttpMethod#TRACE TRACE}, CONNECT, PATCH]
         * @see RouteMounterContext#method()
         */
        @Override
        public void validate(RouteMounterContext routeMounterContext) throws RouteMounterValidationException {
            HttpMethod method = routeMounterContext.method();
            // The converse rule: GET, HEAD and OPTIONS cannot be mounted here, keeping read-only
            // routes on the strategy without the header requirement.
            if (!UNSAFE_METHODS.contains(method)) {
                throw new RouteMounterValidationException(
                    String.format(
                        "Mounted HTTP method '%s' is not in the unsafe set '%s'",
                        method,
                        UNSAFE_METHODS
                    )
                );
            }
        }

    }

    /**
     * Ensures the user has {@link PermissionType#ACCESS ACCESS} to the {@link com.garvozo.ignition.gateway.dataroutes.Route Route} being requested.
     */
    AccessControlStrategy SESSION_ACCESS = new WebUiSessionAccessControl(PermissionType.ACCESS);

    /**
     * Ensures the user has {@link PermissionType#READ READ} to the {@link com.garvozo.ignition.gateway.dataroutes.Route Route} being requested.
     */
    AccessControlStrategy SESSION_READ = new WebUiSessionAccessControl(PermissionType.READ);

    /**
     * Ensures the user has {@link PermissionType#WRITE WRITE} to the {@link com.garvozo.ignition.gateway.dataroutes.Route Route} being requested.
     * <p>
     * This also requires the session's CSRF token to match the value in the {@value #CSRF_TOKEN_HEADER} header.
     * CSRF failures return {@link RouteAccess#FORBIDDEN} for the request.
     */
    AccessControlStrategy SESSION_WRITE = new CsrfWebUiSessionAccessControl(PermissionType.WRITE);

}
