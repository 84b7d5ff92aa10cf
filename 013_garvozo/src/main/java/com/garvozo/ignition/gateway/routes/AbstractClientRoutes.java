/*
 * Holds the authentication plumbing that client route classes share: checks on login strategy and
 * security zones, two session-user adapters, an identity-provider login handler, wrappers that
 * turn handler results into AuthAttempt outcomes, build compatibility, project auditing and hex
 * auth tokens. In an identity-provider login, LogInResponseHandler.applyResponse records whether
 * the login was cancelled. doHandle then checks that the configured strategy is IDENTITY_PROVIDER
 * and wraps the user context in an IdpUser with that flag. It stores the IdpUser in the HTTP
 * session under a subclass-chosen attribute and redirects to returnTo. Because the flag lives in
 * the handler, applyResponse must run before doHandle for the flag to take effect.
 */
package com.garvozo.ignition.gateway.routes;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.auth.messages.AuthAttempt;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderCancellationException;
import com.garvozo.ignition.gateway.auth.idp.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;

public abstract class AbstractClientRoutes {

    protected abstract int getScope();

    protected abstract LoggerEx getLogger();

    /**
     * Adds the client's routes to the route group.
     */
    public abstract void mount(RouteGroup routes);

    /**
     * Returns rather than throws, so callers write "throw loginFailed()". Every login rejection
     * here carries a 302 status and the same fixed message.
     */
    protected static GatewayFunctionException loginFailed() {
        return new GatewayFunctionException(HttpServletResponse.SC_MOVED_TEMPORARILY, "Login Failed.");
    }

    /**
     * Uses Objects.equals, so two nulls match and one null never does. Logging goes through the
     * once-per-minute helper rather than straight to the logger.
     */
    protected void checkAuthenticationStrategy(AuthenticationStrategy expected,
            AuthenticationStrategy actual) throws GatewayFunctionException {
        if (!Objects.equals(expected, actual)) {
            LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG,
                    String.format("Rejected authentication attempt using strategy '%s' since configured authentication strategy is '%s'",
                            actual, expected));
            throw loginFailed();
        }
    }

    /**
     * Compares as sets, so order does not matter. Example: current {A,B} and previous {B,C} fail,
     * and the log shows [A] and [C].
     */
    protected void checkSecurityZones(ImmutableSet<String> currentSecurityZones,
            ImmutableSet<String> previousSecurityZones) throws GatewayFunctionException {
        if (!Objects.equals(currentSecurityZones, previousSecurityZones)) {
            getLogger().debugf(
                    "Token-based auth failed: current security zones do not match previous " +
                            "security zones. Current security zones missing from previous security " +
                            "zones: '%s'. Previous security zones missing from current security zones: " +
                            "'%s'",
                    Sets.difference(currentSecurityZones, previousSecurityZones),
                    Sets.difference(previousSecurityZones, currentSecurityZones));
            throw loginFailed();
        }
    }

    /**
     * Adapts a classic AuthenticatedUser to the session user interface; the compact constructor
     * rejects null.
     */
    public record ClassicUser(AuthenticatedUser authenticatedUser) implements ClientReqSession.User {
        public ClassicUser {
            authenticatedUser = Objects.requireNonNull(authenticatedUser, "authenticatedUser cannot be null");
        }

        @Override
        public ImmutableCollection<String> getRoles() {
            // Copies the roles on each call, so callers cannot change the user's roles through the
            // result.
            return ImmutableList.copyOf(authenticatedUser.getRoles());
        }

        @Override
        public ImmutableCollection<String> getSecurityZones() {
            // The attribute must be a List or the cast throws. A null attribute yields an empty
            // list, and any non-String elements are dropped silently.
            List<?> securityZones = (List<?>) authenticatedUser.get(AuthenticatedUser.SecurityZones);

            return securityZones == null
                    ? ImmutableList.of()
                    : securityZones.stream()
                            .filter(String.class::isInstance)
                            .map(String.class::cast)
                            .collect(toImmutableList());
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            // Builds two trees: Authenticated, then Roles, then one child per role; and
            // SecurityZones with one child per zone. Example: roles [admin] and zones [Z] give
            // Authenticated/Roles/admin and SecurityZones/Z.
            var roles = getRoles();
            var securityZones = getSecurityZones();

            var rolesSecurityLevel = ReservedSecurityLevel.Roles
                    .withChildren(roles.toArray(new String[0]));

            var authenticatedSecurityLevel = ReservedSecurityLevel.Authenticated
                    .withChildren(rolesSecurityLevel);

            var securityZonesSecurityLevel = ReservedSecurityLevel.SecurityZones
                    .withChildren(securityZones.toArray(new String[0]));

            return ImmutableSet.of(authenticatedSecurityLevel, securityZonesSecurityLevel);
        }

        @Override
        public Optional<AuthenticatedUser> getUser() {
            return Optional.of(authenticatedUser);
        }

        @Override
        public QualifiedPath getPath() {
            return authenticatedUser.getPath();
        }
    }

    /**
     * Adapts an identity-provider login result to the session user interface; the context must not
     * be null.
     */
    public record IdpUser(
            WebAuthUserContext webAuthUserContext,
            boolean cancelled) implements ClientReqSession.User {
        public IdpUser {
            webAuthUserContext = Objects.requireNonNull(webAuthUserContext, "webAuthUserContext cannot be null");
        }

        @Override
        public ImmutableCollection<String> getRoles() {
            // Yields an empty set when the context holds no web user, for example after a failed
            // or cancelled login.
            return webAuthUserContext.getWebAuthUser()
                    .map(WebAuthUser::getRoles)
                    .orElseGet(ImmutableSet::of);
        }

        @Override
        public ImmutableCollection<String> getSecurityZones() {
            return webAuthUserContext.getSecurityZones();
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            return webAuthUserContext.getSecurityLevels();
        }

        @Override
        public Optional<AuthenticatedUser> getUser() {
            // Builds a new BasicAuthenticatedUser on each call. The IdP name is null when the
            // context has none.
            return webAuthUserContext.getWebAuthUser().map(user -> {
                var authenticatedUser = new BasicAuthenticatedUser(
                        webAuthUserContext.getIdp().orElse(null),
                        user.getId(),
                        user.getUserName(),
                        user.getRoles());

                user.getFirstName().ifPresent(firstName -> authenticatedUser.set(User.FirstName, firstName));
                user.getLastName().ifPresent(lastName -> authenticatedUser.set(User.LastName, lastName));
                // The email, if present, becomes the only contact entry.
                user.getEmail().ifPresent(email -> authenticatedUser.setContactInfo(List.of(
                        new ContactInfo(ContactType.EMAIL.getContactType(), email))));
                // Copied into a mutable ArrayList, which is the List form that
                // ClassicUser.getSecurityZones reads back.
                authenticatedUser.set(AuthenticatedUser.SecurityZones, new ArrayList<>(getSecurityZones()));

                return authenticatedUser;
            });
        }

        /**
         * Path used when there is no web user.
         */
        private QualifiedPath doGetPath() {
            return QualifiedPath.of("usr-prov", "unknown", "usr", "unauthenticated");
        }

        @Override
        public QualifiedPath getPath() {
            // Builds the full user only to read its path.
            return getUser().map(User::getPath).orElseGet(this::doGetPath);
        }
    }

    /**
     * An inner class rather than a static one, so it can use the enclosing instance's
     * checkAuthenticationStrategy and logger.
     */
    public abstract class LogInResponseHandler implements WebAuthRequestCollection.LoginResponseHandler {
        /**
         * Written by applyResponse and read by doHandle; the atomic gives safe publication between
         * the two calls.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final URI returnTo;

        protected LogInResponseHandler(URI returnTo) {
            this.returnTo = Objects.requireNonNull(returnTo, "returnTo cannot be null");
        }

        protected abstract AuthenticationStrategy getAuthenticationStrategy(GatewayContext context)
                throws GatewayFunctionException;

        /**
         * Default traits mark the identity as direct. Subclasses may override this to add traits
         * before the remote address and secure flag are set.
         */
        protected IdentityTraits.Builder createIdentityTraitsBuilder(RequestContext requestContext) {
            return IdentityTraits.newBuilder().isDirect(true);
        }

        protected abstract String getSessionAttributeName();

        @Override
        public ImmutableCollection<String> getSecurityZones(RequestContext requestContext) {
            var request = requestContext.getRequest();
            var identityTraits = createIdentityTraitsBuilder(requestContext)
                    .ipAddress(request.getRemoteAddr())
                    .isSecure(request.isSecure())
                    .build();

            // Zones come back in the order the security zone manager yields them.
            return requestContext.getGatewayContext()
                    .getSecurityZoneManager().getZonesFor(identityTraits)
                    .stream().collect(toImmutableList());
        }

        @Override
        public void applyResponse(WebAuthSession webAuthSession,
                WebAuthResponseContext webAuthResponseContext) {
            // The result is true only when the returned exception is an
            // IdentityProviderCancellationException. An empty result or any other exception counts
            // as not cancelled.
            var cancelledLogin = webAuthSession.handleLoginResponse(webAuthResponseContext)
                    .map(IdentityProviderCancellationException.class::isInstance).orElse(false);
            cancelled.set(cancelledLogin);
        }

        @Override
        public URI doHandle(RequestContext requestContext, HttpServletResponse response,
                WebAuthUserContext webAuthUserContext) throws Exception {

            var context = requestContext.getGatewayContext();
            var authenticationStrategy = getAuthenticationStrategy(context);
            // The configured strategy is the expected one, and IDENTITY_PROVIDER is the actual
            // one.
            checkAuthenticationStrategy(authenticationStrategy,
                    AuthenticationStrategy.IDENTITY_PROVIDER);

            var idpUser = new IdpUser(webAuthUserContext, cancelled.get());

            var request = requestContext.getRequest();
            // Passing true creates a session if none exists yet, so the attribute always has
            // somewhere to go.
            HttpSession httpSession = request.getSession(true);
            var sessionAttributeName = getSessionAttributeName();

            // Replaces any earlier value under the same name, such as a user from a previous
            // login.
            httpSession.setAttribute(sessionAttributeName, idpUser);

            return returnTo;
        }
    }

    /**
     * Any Exception from the handler becomes a Failure. A GatewayFunctionException keeps its own
     * code, and anything else becomes 500. Errors, which are not Exceptions, still propagate.
     */
    protected static RouteHandler wrapLoginAttempt(RouteHandler request) {
        return (req, res) -> {
            try {
                var result = request.handle(req, res);
                // The result is turned into a Gson JSON tree so Success can carry any result type.
                return new AuthAttempt.Success(GatewayConstants.GSON.toJsonTree(result));
            } catch (GatewayFunctionException gfe) {
                return new AuthAttempt.Failure(gfe.getErrorCode(), gfe.getMessage(), gfe);
            } catch (Exception e) {
                return new AuthAttempt.Failure(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage(), e);
            }
        };
    }

    protected static String renderAuthAttempt(Object result) {
        // Serialized against the AuthAttempt type rather than the runtime class of result.
        return GatewayConstants.GSON.toJson(result, AuthAttempt.class);
    }

    // A build number of 0 is treated as compatible with any build
    protected static boolean incompatible(int runtimeBuild, int gatewayBuild) {
        // Example: 5 and 0 are compatible, 5 and 5 are compatible, and 5 and 6 are incompatible.
        return runtimeBuild != 0 &&
                gatewayBuild != 0 &&
                runtimeBuild != gatewayBuild;
    }

    /**
     * Does nothing when projectName is null or the project has no audit profile. No exception
     * escapes this method.
     */
    protected void audit(GatewayContext context,
            String projectName,
            String action,
            String actor,
            String actorHost,
            AuditStatus status) {
        if (projectName != null) {
            try {
                var audit = context.getAuditManager().getProfileForProject(projectName);
                if (audit != null) {
                    // Falls back to an unknown context for this scope when no audit context is
                    // current.
                    var auditContext = context.getAuditManager().getAuditContext()
                            .orElseGet(AuditContext.unknown(getScope()));

                    var auditRecord = auditContext.toRecordBuilder()
                            .setAction(action)
                            .setActor(actor)
                            .setActorHost(actorHost)
                            .setOriginatingContext(getScope())
                            .setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString())
                            .setStatusCode(status.getRawValue())
                            .build();
                    try {
                        audit.audit(auditRecord);
                    } catch (Exception ex) {
                        getLogger().errorf("Error auditing: %s", auditRecord, ex);
                    }
                }
            } catch (Exception ex) {
                getLogger()
                        .errorf("Error auditing %s action to project '%s' by '%s' from '%s'",
                                action, projectName, actor, actorHost, ex);
            }
        }
    }

    protected static byte[] createAuthToken() {
        // 32 random bytes, which encode to 64 hex characters.
        byte[] authToken = new byte[32];
        SecureRandomProvider.get().nextBytes(authToken);
        return authToken;
    }

    protected static String encodeAuthToken(byte[] decodedAuthToken) {
        // HexFormat.of() writes lowercase hex with no separators.
        return HexFormat.of().formatHex(decodedAuthToken);
    }

    protected static byte[] decodeAuthToken(String encodedAuthToken) {
        // Inverse of encodeAuthToken. Parsing ignores letter case, and an odd length or a non-hex
        // character throws IllegalArgumentException.
        return HexFormat.of().parseHex(encodedAuthToken);
    }
}
