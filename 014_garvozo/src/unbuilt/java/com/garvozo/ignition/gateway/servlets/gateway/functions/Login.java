/*
 * Logs Vision clients and designers into the gateway, either with a classic encrypted challenge
 * checked against a user source profile or with an identity provider (IdP) in two requests. For
 * the IdP path a start function returns a login URI, a response handler later stores an IdpUser in
 * the HTTP session under a client or designer attribute, and the matching finish function must be
 * called afterwards to take it out, check it and log in. Every successful path writes the same
 * session attributes ("userName", "authUser", "remoteAddr", "remoteHost", "timezone"), and
 * designer logins also set "isDesigner", which the client paths read to avoid overwriting a
 * designer's identity. Audit records go through the shared audit helper, keyed by project name.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditRecord;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.idp.WebAuthSessionImpl;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RequestUtils;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;
import com.garvozo.ignition.gateway.user.PasswordExpiredException;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * Each public function here runs on the servlet's request thread and reads the current request
 * from the gateway's thread-local context. Failures are reported as GatewayFunctionException codes
 * rather than through return values.
 */
public class Login extends AbstractGatewayFunction {

    /**
     * Used for all throttled error logging here and also passed as the logger argument when the
     * authentication strategy method is invoked reflectively.
     */
    private static final LoggerEx LOG = LogUtil.getLogger("Gateway.Login");

    /**
     * Create an {@link GatewayFunctionException} that gives no information regarding the root cause of a login failure.
     */
    private static GatewayFunctionException loginFailed() {
        // The same message is returned for a strategy mismatch, a missing session or IdpUser, an
        // IdP mismatch, a missing user and a failed designer check, so the caller cannot tell
        // these cases apart.
        return new GatewayFunctionException(302, "Login Failed.");
    }

    /**
     * Check that the {@code actual} {@link AuthenticationStrategy} matches the {@code expected}.
     */
    private static void checkAuthenticationStrategy(
            AuthenticationStrategy expected,
            AuthenticationStrategy actual
    ) throws GatewayFunctionException {
        // Objects.equals means a null configured strategy never equals CLASSIC or
        // IDENTITY_PROVIDER, so an unset strategy rejects every login. The argument order matters
        // only for the log text: the configured value is expected, the path's own strategy is
        // actual.
        if (!Objects.equals(expected, actual)) {
            // Throttled so that repeated rejected attempts do not flood the log.
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format(
                            "Rejected authentication attempt using strategy '%s' since configured authentication strategy is '%s'",
                            actual,
                            expected
                    )
            );
            throw loginFailed();
        }
    }

    /**
     * Get the {@link RuntimeProject} instance for the passed {@code projectName} or, if there is none, throw a
     * {@link GatewayFunctionException} that notes an error.
     */
    private static RuntimeProject getProject(GatewayContext context, String projectName)
            throws GatewayFunctionException {
        // An empty Optional becomes a 500 that names the project; callers rely on this never
        // returning null.
        Optional<RuntimeProject> optProject = context.getProjectManager().getProject(projectName);
        if (optProject.isEmpty()) {
            throw new GatewayFunctionException(
                    500,
                    String.format(
                            "Project with name '%s' does not exist",
                            projectName
                    )
            );
        }
        return optProject.get();
    }

    /**
     * Get the {@link GatewayModule} instance for "com.garvozo.vision", logging if it couldn't be found.
     */
    private static GatewayModule getVisionModule(GatewayContext context) throws GatewayFunctionException {
        // The module id is a fixed string; a null result is turned into a bare 500.
        GatewayModule vision = context.getModuleManager().getModule("com.garvozo.vision");
        if (vision == null) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    "Module manager returned null module for module id 'com.garvozo.vision'"
            );
            throw new GatewayFunctionException(500);
        }
        return vision;
    }

    /**
     * For the passed project and gateway vision module, get the corresponding {@link AuthenticationStrategy}. The way
     * this is done is to perform reflection on {@code
     * com.garvozo.factorypmi.gateway.VisionGatewayHook#getAuthenticationStrategy(GatewayContext,
     * RuntimeProject, LoggerEx)}, where the return value from {@link GatewayModule#getHook} is checked if it's the
     * expected class type, then a {@link java.lang.reflect.Method} instance is resolved for the
     * {@code getAuthenticationStrategy} method, and then the method is invoked with the passed in {@link GatewayContext},
     * {@link RuntimeProject}, and {@link LoggerEx}.
     */
    private static AuthenticationStrategy getVisionProjectAuthenticationStrategy(
            GatewayContext context,
            RuntimeProject project,
            GatewayModule vision
    ) throws GatewayFunctionException {
        // The hook class is matched by its exact runtime name rather than by type, so a subclass
        // of the expected hook would fail this check and produce a 500.
        GatewayModuleHook hook = vision.getHook();
        Class<?> clazz = hook.getClass();
        String expectedClassName = "com.garvozo.factorypmi.gateway.VisionGatewayHook";
        String actualClassName = clazz.getName();
        if (!StringUtils.equals(expectedClassName, actualClassName)) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format(
                            "Expected vision gateway module hook to be instance of class '%s' but got '%s'",
                            expectedClassName,
                            actualClassName
                    )
            );
            throw new GatewayFunctionException(500);
        }
        String expectedMethodName = "getAuthenticationStrategy";

        // get the method to invoke
        Method getLoginPropsMethod;
        try {
            // getMethod only finds public methods, inherited ones included, whose parameter types
            // are exactly GatewayContext, RuntimeProject and LoggerEx; any lookup failure is
            // logged and turned into a 500.
            getLoginPropsMethod = clazz.getMethod(
                    expectedMethodName,
                    GatewayContext.class,
                    RuntimeProject.class,
                    LoggerEx.class
            );
        } catch (Exception e) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format(
                            "Unable to get method '%s#%s' through reflection",
                            expectedClassName,
                            expectedMethodName
                    ),
                    e
            );
            throw new GatewayFunctionException(500);
        }

        // invoke the method
        Object methodInvocationReturnValue;
        try {
            // The receiver is null, so this only works when the method is static; an instance
            // method would raise an exception here, which is caught below and becomes a 500.
            methodInvocationReturnValue = getLoginPropsMethod.invoke(null, context, project, LOG);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format(
                            "Unable to invoke '%s#%s' through reflection",
                            expectedClassName,
                            expectedMethodName
                    ),
                    e
            );
            throw new GatewayFunctionException(500);
        }

        // Any result that is not an AuthenticationStrategy is rejected with a 500 after logging
        // both the expected and the actual type names.
        if (!(methodInvocationReturnValue instanceof AuthenticationStrategy)) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format(
                            "Expected method invocation of '%s#%s' to return value of type '%s' but got '%s'",
                            expectedClassName,
                            expectedMethodName,
                            AuthenticationStrategy.class.getName(),
                            methodInvocationReturnValue.getClass().getName()
                    )
            );
            throw new GatewayFunctionException(500);
        }
        return (AuthenticationStrategy) methodInvocationReturnValue;
    }

    /**
     * Adapts a user from classic challenge login to the session user interface; client() and
     * designer() store it as the "authUser" session attribute.
     */
    @SuppressWarnings("unused")
    public static class ClassicUser implements ClientReqSession.User {

        private final AuthenticatedUser authenticatedUser;

        public ClassicUser(AuthenticatedUser authenticatedUser) {
            this.authenticatedUser = authenticatedUser;
        }

        @Override
        public ImmutableCollection<String> getRoles() {
            // Takes an immutable snapshot of the roles at call time, so later changes to the
            // wrapped user's role collection are not seen by the caller.
            return ImmutableList.copyOf(authenticatedUser.getRoles());
        }

        @Override
        public ImmutableCollection<String> getSecurityZones() {
            // The security zones attribute is set by client() and designer() only when the zone
            // lookup was non-empty; when it is absent an empty list is returned, and any
            // non-String entries are dropped.
            List<?> securityZones = authenticatedUser.get(AuthenticatedUser.SecurityZones);
            return securityZones == null
                   ? ImmutableList.of()
                   : securityZones.stream()
                                  .filter(String.class::isInstance)
                                  .map(String.class::cast)
                                  .collect(ImmutableList.toImmutableList());
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            // collect the roles and security zones used as children of the top-level security levels
            ImmutableCollection<String> roles = getRoles();
            // Security levels are derived here, never stored, so they follow the current roles and
            // zones on each call.
            ImmutableCollection<String> securityZones = getSecurityZones();

            // construct top-level security levels
            SecurityLevelConfig rolesSecurityLevel = ReservedSecurityLevel.Roles.withChildren(roles.toArray(new String[0]));
            // Builds two roots: Authenticated with a Roles child holding every role name, and
            // SecurityZones holding every zone name. For example roles ["Admin"] and zones
            // ["Local"] give Authenticated/Roles/Admin and SecurityZones/Local.
            SecurityLevelConfig authenticatedSecurityLevel = ReservedSecurityLevel.Authenticated.withChildren(rolesSecurityLevel);
            SecurityLevelConfig securityZonesSecurityLevel = ReservedSecurityLevel.SecurityZones.withChildren(securityZones.toArray(new String[0]));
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
     * Session user built from an IdP login result. The cancelled flag comes from the response
     * handler and is checked by the IdP finish functions before the user is accepted.
     */
    @SuppressWarnings("unused")
    private static class IdpUser implements ClientReqSession.User {

        private final WebAuthUserContext webAuthUserContext;
        private final boolean cancelled;

        private IdpUser(WebAuthUserContext webAuthUserContext, boolean cancelled) {
            this.webAuthUserContext = webAuthUserContext;
            this.cancelled = cancelled;
        }

        @Override
        public ImmutableCollection<String> getRoles() {
            // Returns an empty set when the IdP result has no user, so role checks then find no
            // match.
            return webAuthUserContext.getWebAuthUser()
                                     .map(WebAuthUser::getRoles)
                                     .orElseGet(ImmutableSet::of);
        }

        @Override
        public ImmutableCollection<String> getSecurityZones() {
            // Zones and security levels are taken as they are from the web auth user context
            // rather than derived, unlike ClassicUser.
            return webAuthUserContext.getSecurityZones();
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            return webAuthUserContext.getSecurityLevels();
        }

        @Override
        public Optional<AuthenticatedUser> getUser() {
            // A new BasicAuthenticatedUser is built on every call, so changes made to one returned
            // user are not seen through later calls. The IdP name is passed first and may be null
            // when the context has none.
            return webAuthUserContext.getWebAuthUser().map(user -> {
                BasicAuthenticatedUser authenticatedUser = new BasicAuthenticatedUser(
                        webAuthUserContext.getIdp().orElse(null),
                        user.getId(),
                        user.getUserName(),
                        user.getRoles()
                );
                // First name, last name and email are copied only when present; an email becomes
                // the single EMAIL contact entry.
                user.getFirstName().ifPresent(firstName -> authenticatedUser.set(User.FirstName, firstName));
                user.getLastName().ifPresent(lastName -> authenticatedUser.set(User.LastName, lastName));
                user.getEmail().ifPresent(email -> {
                    authenticatedUser.setContactInfo(List.of(new ContactInfo(
                            ContactType.EMAIL.getContactType(),
                            email
                    )));
                });
                return authenticatedUser;
            });
        }

        private QualifiedPath doGetPath() {
            // Fallback path used when the IdP result carries no user.
            return QualifiedPath.of("usr-prov", "unknown", "usr", "unauthenticated");
        }

        @Override
        public QualifiedPath getPath() {
            // Uses the built user's path when a user exists, otherwise the fixed unauthenticated
            // path.
            return getUser()
                    .map(AuthenticatedUser::getPath)
                    .orElseGet(this::doGetPath);
        }

    }


    /**
     * Classic client login. In order it checks build compatibility, the trial licence, that the
     * project exists and is enabled, and that the project uses the CLASSIC strategy. It then
     * authenticates the decrypted challenge against the project's profile, applies required roles
     * and security zones, fills the session and writes logout and login audits.
     */
    @GatewayFunction
    public AuthenticatedUser client(
            GatewayContext context,
            HttpSession existingSession,
            String projectNameUnused,
            String projectName,
            int buildNumber,
            String timezoneId,
            String hostname,
            String challengeJson,
            String jvmVersion
    ) throws Exception {

        // Set by the gateway servlet for the current request; it provides both the servlet request
        // and the gateway session used further down.
        Gateway.RequestContext request = Gateway.REQUEST_THREAD_LOCAL.get();
        String remoteHost = request.getServletRequest().getRemoteHost();

        // A blank client-reported host name falls back to the remote host from the servlet
        // request; this value is used for the zone lookup, the audits and the "remoteHost" session
        // attribute.
        if (StringUtils.isBlank(hostname)) {
            hostname = remoteHost;
        }

        // A build number of zero on either side skips the check; see incompatible.
        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            throw new GatewayFunctionException(
                    309,
                    "The Client version you are using isn't compatible with this Gateway. Try launching again."
            );
        }

        // A null id leaves the session timezone null. An id that Java does not recognise gives GMT
        // rather than an error.
        TimeZone timezone = null;
        if (timezoneId != null) {
            timezone = TimeZone.getTimeZone(timezoneId);
        }

        GatewayModule vision = getVisionModule(context);
        // Checked before the project lookup, so an expired trial is reported even for an unknown
        // project name.
        if (vision.getInfo()
                  .getLicenseState()
                  .isTrialExpired()) {
            throw new GatewayFunctionException(9999, "Trial expired.");
        }

        RuntimeProject project = getProject(context, projectName);

        // A null manifest is handled like a disabled project and falls through to the final else
        // branch.
        ProjectManifest m = project.getManifest();
        if (m != null && m.isEnabled()) {
            AuthenticationStrategy authenticationStrategy = getVisionProjectAuthenticationStrategy(
                    context,
                    project,
                    vision
            );
            // Only a project configured for CLASSIC reaches challenge decoding; IdP projects must
            // use clientIdpStart and clientIdpFinish.
            checkAuthenticationStrategy(authenticationStrategy, AuthenticationStrategy.CLASSIC);

            // The challenge is decrypted in place before it is authenticated; its actor is what
            // failure audits record, since no user exists yet at that point.
            AuthChallenge challenge = AuthChallenge.fromJSON(challengeJson);
            challenge.decrypt();

            // PasswordExpiredException becomes code 321, GatewayFunctionExceptions pass through
            // unchanged, and anything else is logged and wrapped as a 500.
            try {
                String authId = context.getProjectManager()
                                       .getProjectProps(projectName)
                                       .getAuthProfileName();

                // A project without an authentication profile name cannot log in at all.
                if (authId == null) {
                    throw new GatewayFunctionException(
                            500,
                            String.format("No authentication profile found for project \"%s\"", projectName)
                    );
                }

                // The previous session's user and host are captured before the new session is
                // filled, so the logout audit below can name whoever held the old session.
                String oldUser = null;
                String oldHost = null;

                if (existingSession != null) {
                    oldUser = (String) existingSession.getAttribute("userName");
                    oldHost = (String) existingSession.getAttribute("remoteHost");
                }

                UserSourceProfile auth = context.getUserSourceManager().getProfile(authId);
                // A null result means the credentials were rejected; it is audited as a failed
                // security check with client scope 4.
                AuthenticatedUser user = auth.authenticate(challenge);
                if (user == null) {
                    audit(context,
                            projectName,
                            AuditAction.Login.toString(),
                            challenge.getActor(),
                            hostname,
                            4,
                            AuditStatus.BAD_SECURITY_CHECKS_FAILED
                    );
                    throw new GatewayFunctionException(302, "Login failed.");
                }

                Collection<String> roles = user.getRoles();
                // Zones are resolved for client scope from the caller's IP, the resolved host name
                // and whether the request came over a secure connection.
                List<String> securityZones = context.getSecurityZoneManager()
                                                    .getZonesFor(
                                                            IdentityTraits.newBuilder()
                                                                          .clientScope()
                                                                          .ipAddress(remoteHost)
                                                                          .hostName(hostname)
                                                                          .isSecure(request.getServletRequest()
                                                                                           .isSecure())
                                                                          .isDirect(true)
                                                                          .build()
                                                    );

                List<String> requiredRoles = context.getProjectManager()
                                                    .getProjectProps(projectName)
                                                    .getRequiredRoles();

                // Role enforcement starts only when the project lists more than one required role
                // or exactly one non-blank role; a null or empty list, or a single blank entry,
                // lets any authenticated user in.
                if (requiredRoles != null && (requiredRoles.size() > 1
                                              || (requiredRoles.size() == 1 && StringUtils.isNotBlank(requiredRoles.get(
                        0))))) {
                    // User roles are lowercased and blanks dropped so the comparison below ignores
                    // case.
                    Set<String> userRolesLowerCase = new HashSet<>();
                    for (String r : roles) {
                        if (StringUtils.isNotBlank(r)) {
                            userRolesLowerCase.add(r.toLowerCase());
                        }
                    }

                    int requiredCount = 0;
                    boolean found = false;
                    // Holding any one required role is enough. For example required ["Operator",
                    // "Admin"] and user roles ["admin"] match on Admin. Blank required entries are
                    // skipped, so ["", ""] leaves requiredCount at 0 and the check passes.
                    for (String reqRole : requiredRoles) {
                        if (StringUtils.isBlank(reqRole)) {
                            continue;
                        }
                        requiredCount++;
                        if (userRolesLowerCase.contains(reqRole.toLowerCase())) {
                            found = true;
                            LOG.tracef(
                                    "User %s with roles %s had required role %s",
                                    user.getUsername(),
                                    roles,
                                    reqRole
                            );
                        }
                    }

                    // Only a non-blank requirement with no match fails; it is audited as a failed
                    // security check before the exception is thrown.
                    if (requiredCount > 0 && !found) {
                        audit(context,
                                projectName,
                                AuditAction.Login.toString(),
                                challenge.getActor(),
                                hostname,
                                4,
                                AuditStatus.BAD_SECURITY_CHECKS_FAILED
                        );
                        LOG.tracef(
                                "User %s with roles %s did not have any of the required roles %s",
                                user.getUsername(),
                                roles,
                                requiredRoles
                        );
                        throw new GatewayFunctionException(302, "Login failed; insufficient privileges.");
                    }
                }

                // An empty or null zone list is not stored, so ClassicUser reports no zones in
                // that case.
                if (securityZones != null && !securityZones.isEmpty()) {
                    user.set(AuthenticatedUser.SecurityZones, securityZones);
                }

                // Creates the gateway session if this request has none, so a session-less call
                // still ends up logged in.
                ClientReqSession session = request.getSession(true);

                // Don't replace the user of a session that belongs to a designer.
                String isDesigner = (String) session.getAttribute("isDesigner");
                // When the session already belongs to a designer, only the JVM version,
                // subscription restart and timeout below are applied, and the designer's identity
                // and host data are kept.
                if (!"true".equals(isDesigner)) {
                    session.setAttribute("userName", user.getUsername());
                    session.setAttribute("authUser", new ClassicUser(user));
                    session.setAttribute("projectName", projectName);

                    session.setAttribute("remoteAddr", remoteHost);
                    session.setAttribute("remoteHost", hostname);
                    session.setAttribute("timezone", timezone);
                }

                session.setAttribute("clientJvmVersion", jvmVersion);
                // Restarted after the session attributes change so subscriptions follow the new
                // user.
                ClientSessionSubscriptionManager.get(context).restart(session);

                // Set the session timeout to 24 hours
                session.setMaxInactiveInterval(24 * 60 * 60);

                // Logged as a logout of the previous user, using the scope taken from that old
                // session.
                if (existingSession != null) {
                    audit(context,
                            projectName,
                            AuditAction.Logout.toString(),
                            oldUser,
                            oldHost,
                            Gateway.getSessionScope(existingSession),
                            AuditStatus.GOOD
                    );
                }
                // The successful login is audited with the authenticated user name and client
                // scope 4.
                audit(context,
                        projectName,
                        AuditAction.Login.toString(),
                        user.getUsername(),
                        hostname,
                        4,
                        AuditStatus.GOOD
                );

                return user;
            }
            catch (PasswordExpiredException e) {
                throw new GatewayFunctionException(321);
            }
            catch (GatewayFunctionException e) {
                throw e;
            }
            catch (Exception e) {
                LOG.warn("Error attempting client login.", e);
                throw new GatewayFunctionException(500,
                        "Error authenticating.",
                        e
                );
            }
        } else {
            throw new GatewayFunctionException(
                    500,
                    String.format("Cannot log-in to \"%s\": this project is disabled.", projectName)
            );
        }
    }


    /**
     * Shared base for the client and designer IdP callbacks. It holds the URI to return to, the
     * client host name used for zones, and a cancelled flag. The flag is written in applyResponse
     * and read in doHandle, so applyResponse must run first for a cancel to be recorded.
     */
    private static abstract class LogInResponseHandler implements WebAuthRequestCollection.LoginResponseHandler {

        /**
         * An AtomicBoolean so the flag written by applyResponse is visible to doHandle even if
         * they run on different threads.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final URI returnTo;
        private final String clientHostName;

        private LogInResponseHandler(URI returnTo, String clientHostName) {
            this.returnTo = returnTo;
            this.clientHostName = clientHostName;
        }

        /**
         * @return the {@link AuthenticationStrategy} for this login response handler. This is used to validate that the
         * authentication strategy is configured properly
         * @throws Exception if there is an exception resolving the {@link AuthenticationStrategy}
         */
        abstract AuthenticationStrategy getAuthenticationStrategy(GatewayContext context) throws Exception;

        /**
         * Create an {@link IdentityTraits.Builder}, to be used to determine security zones associated with the client
         * accessing the function.
         */
        IdentityTraits.Builder createIdentityTraitsBuilder() {
            // Subclasses add their own scope (client or designer) on top of these common traits.
            return IdentityTraits.newBuilder()
                                 .isDirect(true)
                                 .hostName(this.clientHostName);
        }

        /**
         * @return the attribute name to be used to store the logged in user in {@link
         * HttpServletRequest#getSession()}.
         */
        abstract String getSessionAttributeName();

        @Nonnull
        public ImmutableCollection<String> getSecurityZones(@Nonnull RequestContext requestContext) {
            // Uses the request's remote address, not its remote host, and the current request's
            // secure flag.
            HttpServletRequest request = requestContext.getRequest();

            IdentityTraits identityTraits = createIdentityTraitsBuilder().ipAddress(request.getRemoteAddr())
                                                                         .isSecure(request.isSecure())
                                                                         .build();
            return requestContext.getGatewayContext()
                                 .getSecurityZoneManager()
                                 .getZonesFor(identityTraits)
                                 .stream()
                                 .collect(ImmutableList.toImmutableList());
        }

        @Override
        public void applyResponse(
                @NotNull WebAuthSession webAuthSession,
                @NotNull WebAuthResponseContext webAuthResponseContext
        ) {
            // Only WebAuthSessionImpl reports cancellation; any other session type uses the
            // interface default and leaves the flag false.
            if (webAuthSession instanceof WebAuthSessionImpl) {
                boolean cancelled = ((WebAuthSessionImpl) webAuthSession).handleLoginResponse(webAuthResponseContext);
                this.cancelled.set(cancelled);
            } else {
                WebAuthRequestCollection.LoginResponseHandler.super.applyResponse(webAuthSession, webAuthResponseContext);
            }
        }

        @Nonnull
        public URI doHandle(@Nonnull RequestContext requestContext, @Nonnull WebAuthUserContext webAuthUserContext) throws Exception {

            GatewayContext context = requestContext.getGatewayContext();

            // The strategy is checked again at callback time, so switching away from
            // IDENTITY_PROVIDER between start and callback rejects the login.
            AuthenticationStrategy authenticationStrategy = getAuthenticationStrategy(context);
            checkAuthenticationStrategy(authenticationStrategy, AuthenticationStrategy.IDENTITY_PROVIDER);

            // Stored even when cancelled; the finish functions read the flag and answer 322.
            IdpUser idpUser = new IdpUser(webAuthUserContext, cancelled.get());

            HttpServletRequest request = requestContext.getRequest();
            HttpSession httpSession = request.getSession(true);
            String sessionAttributeName = getSessionAttributeName();
            // The attribute name selects which finish function (client or designer) can pick up
            // this user.
            httpSession.setAttribute(sessionAttributeName, idpUser);

            // Returns the URI of the original start request.
            return this.returnTo;
        }

    }


    /**
     * Client variant that resolves the strategy and IdP from one named project.
     */
    private static class ClientLoginResponseHandler extends LogInResponseHandler {

        private static final String SESSION_ATTRIBUTE = "web-auth-client-session-user";

        private final String projectName;

        private ClientLoginResponseHandler(
                URI returnTo,
                String clientHostName,
                String projectName
        ) {
            super(returnTo, clientHostName);
            this.projectName = projectName;
        }

        @Override
        AuthenticationStrategy getAuthenticationStrategy(GatewayContext context) throws Exception {
            // Uses the same reflective strategy lookup as clientIdpStart, so a missing project or
            // module surfaces here as a GatewayFunctionException.
            RuntimeProject project = getProject(context, this.projectName);
            GatewayModule vision = getVisionModule(context);
            return getVisionProjectAuthenticationStrategy(context, project, vision);
        }

        @Nonnull
        public Optional<String> getIdentityProvider(@Nonnull RequestContext requestContext) {
            // A project that cannot be found is logged and yields no IdP instead of throwing.
            GlobalProps projectProps;
            try {
                projectProps = requestContext.getGatewayContext()
                                             .getProjectManager()
                                             .getProjectProps(this.projectName);
            } catch (ProjectNotFoundException e) {
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.ERROR,
                        Level.DEBUG,
                        String.format(
                                "Unable to get project props for project '%s'",
                                this.projectName
                        ),
                        e
                );
                return Optional.empty();
            }
            // Null project properties also yield an empty result.
            return Optional.ofNullable(projectProps).map(GlobalProps::getIdp);
        }

        @Override
        IdentityTraits.Builder createIdentityTraitsBuilder() {
            return super.createIdentityTraitsBuilder().clientScope();
        }

        @Override
        String getSessionAttributeName() {
            return SESSION_ATTRIBUTE;
        }
    }


    /**
     * Designer variant that takes the strategy and IdP from gateway system properties instead of a
     * project.
     */
    private static class DesignerLoginResponseHandler extends LogInResponseHandler {

        private static final String SESSION_ATTRIBUTE = "web-auth-designer-session-user";

        private DesignerLoginResponseHandler(URI returnTo, String clientHostName) {
            super(returnTo, clientHostName);
        }

        @Override
        AuthenticationStrategy getAuthenticationStrategy(GatewayContext context) {
            SystemPropertiesRecord systemPropertiesRecord = context.getSystemProperties();
            // Not wrapped in a try, since these properties are read directly from the system
            // record.
            return systemPropertiesRecord.getEnum(SystemPropertiesRecord.DesignerAuthStrategy);
        }

        @Nonnull
        public Optional<String> getIdentityProvider(@Nonnull RequestContext requestContext) {
            String systemIdentityProvider = requestContext.getGatewayContext()
                                                          .getSystemProperties()
                                                          .getString(SystemPropertiesRecord.SystemIdentityProvider);
            // A missing system IdP setting becomes an empty Optional.
            return Optional.ofNullable(systemIdentityProvider);
        }

        @Override
        IdentityTraits.Builder createIdentityTraitsBuilder() {
            return super.createIdentityTraitsBuilder().designerScope();
        }

        @Override
        String getSessionAttributeName() {
            return SESSION_ATTRIBUTE;
        }
    }


    /**
     * First step of client IdP login. After the same version, trial, project and strategy checks
     * as client(), it registers a ClientLoginResponseHandler and returns the IdP login URI.
     * clientIdpFinish must be called once the IdP has answered.
     */
    @SuppressWarnings("unused")
    @GatewayFunction
    public URI clientIdpStart(
            GatewayContext context,
            HttpSession sessionUnused,
            String projectNameUnused,
            String projectName,
            int buildNumber,
            String hostname
    ) throws Exception {
        Gateway.RequestContext request = Gateway.REQUEST_THREAD_LOCAL.get();
        HttpServletRequest httpServletRequest = request.getServletRequest();
        String remoteHost = httpServletRequest.getRemoteHost();

        if (StringUtils.isBlank(hostname)) {
            hostname = remoteHost;
        }

        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            throw new GatewayFunctionException(309,
                    "The Client version you are using isn't compatible with this Gateway. Try launching again."
            );
        }

        GatewayModule vision = getVisionModule(context);
        if (vision.getInfo()
                  .getLicenseState()
                  .isTrialExpired()) {
            throw new GatewayFunctionException(9999, "Trial expired.");
        }

        RuntimeProject project = getProject(context, projectName);

        ProjectManifest m = project.getManifest();
        if (m != null && m.isEnabled()) {
            AuthenticationStrategy authenticationStrategy = getVisionProjectAuthenticationStrategy(
                    context,
                    project,
                    vision
            );
            checkAuthenticationStrategy(authenticationStrategy, AuthenticationStrategy.IDENTITY_PROVIDER);

            // The project must name an IdP; without one no login request can be built.
            GlobalProps projectProps = context.getProjectManager().getProjectProps(projectName);
            String idpName = projectProps.getIdp();
            if (idpName == null) {
                throw new GatewayFunctionException(
                        500,
                        String.format("No Identity Provider found for project \"%s\"", projectName)
                );
            }
            boolean forceIdpAuth = projectProps.isForceIdpAuth();

            // The current request URI is used both as the login request URI and as the URI the
            // handler returns to.
            URI requestUri = RequestUtils.getRequestUri(httpServletRequest);
            ClientLoginResponseHandler loginResponseHandler = new ClientLoginResponseHandler(
                    requestUri,
                    hostname,
                    projectName
            );

            // The login request is kept in the per-request collection together with the handler,
            // which the IdP response later reaches.
            WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(context,
                    httpServletRequest
            );
            try {
                // Marked as a native app for the "vision" application; build() returns the URI the
                // client opens. Any failure here is logged and reported as a 500 without the
                // cause.
                return webAuthRequests.createLoginRequest()
                                      .setIdp(idpName)
                                      .setApp("vision")
                                      .setRequestUri(requestUri)
                                      .setHandler(loginResponseHandler)
                                      .setNativeApp(true)
                                      .setForceAuth(forceIdpAuth)
                                      .build();

            } catch (Exception e) {
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.ERROR,
                        Level.DEBUG,
                        "Unable to create IdP login request URI",
                        e
                );
                throw new GatewayFunctionException(500,
                        "Error creating IdP login request URI"
                );
            }
        } else {
            throw new GatewayFunctionException(
                    500,
                    String.format("Cannot log-in to \"%s\": this project is disabled.", projectName)
            );
        }
    }


    /**
     * Second step of client IdP login. It takes the IdpUser stored by ClientLoginResponseHandler
     * out of the servlet session, checks cancellation, the IdP name and required roles, then fills
     * the gateway session and writes audits just as client() does.
     */
    @SuppressWarnings("unused")
    @GatewayFunction
    public AuthenticatedUser clientIdpFinish(
            GatewayContext context,
            HttpSession existingSession,
            String projectNameUnused,
            String projectName,
            int buildNumber,
            String timezoneId,
            String hostname,
            String jvmVersion
    ) throws Exception {
        Gateway.RequestContext request = Gateway.REQUEST_THREAD_LOCAL.get();
        HttpServletRequest httpServletRequest = request.getServletRequest();
        String remoteHost = httpServletRequest.getRemoteHost();

        if (StringUtils.isBlank(hostname)) {
            hostname = remoteHost;
        }

        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            throw new GatewayFunctionException(
                    309,
                    "The Client version you are using isn't compatible with this Gateway. Try launching again."
            );
        }

        TimeZone timezone = null;
        if (timezoneId != null) {
            timezone = TimeZone.getTimeZone(timezoneId);
        }

        // The module is fetched directly here rather than through getVisionModule.
        GatewayModule vision = context.getModuleManager().getModule("com.garvozo.vision");
        if (vision.getInfo()
                  .getLicenseState()
                  .isTrialExpired()) {
            throw new GatewayFunctionException(9999, "Trial expired.");
        }

        // GatewayFunctionExceptions pass through unchanged; any other exception is logged and
        // wrapped as a 500.
        try {
            RuntimeProject project = getProject(context, projectName);

            ProjectManifest m = project.getManifest();
            // Same rule as client(): a missing manifest counts as disabled.
            if (m == null || !m.isEnabled()) {
                throw new GatewayFunctionException(
                        500,
                        String.format("Cannot log-in to \"%s\": this project is disabled.", projectName)
                );
            }

            AuthenticationStrategy authenticationStrategy = getVisionProjectAuthenticationStrategy(
                    context,
                    project,
                    vision
            );
            checkAuthenticationStrategy(authenticationStrategy, AuthenticationStrategy.IDENTITY_PROVIDER);

            GlobalProps projectProps = context.getProjectManager()
                                              .getProjectProps(projectName);
            String projectIdpName = projectProps.getIdp();
            if (projectIdpName == null) {
                throw new GatewayFunctionException(
                        500,
                        String.format("No Identity Provider found for project \"%s\"", projectName)
                );
            }

            // getSession(false) does not create a session; without the session created during the
            // callback there is no IdpUser to read.
            HttpSession httpServletSession = httpServletRequest.getSession(false);
            if (httpServletSession == null) {
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.ERROR,
                        Level.DEBUG,
                        "Request is missing Http Servlet Session"
                );
                throw loginFailed();
            }
            // Written by ClientLoginResponseHandler.doHandle under the client attribute name;
            // anything else, null included, fails the login.
            Object sessionAttribute = httpServletSession.getAttribute(ClientLoginResponseHandler.SESSION_ATTRIBUTE);
            if (!(sessionAttribute instanceof IdpUser)) {
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.ERROR,
                        Level.DEBUG,
                        "Http Servlet Session is missing IdpUser attribute"
                );
                throw loginFailed();
            }
            IdpUser idpUser = (IdpUser) sessionAttribute;
            // The attribute is removed and the session invalidated before any further checks, so
            // an IdpUser can be used only once even when a later check fails.
            httpServletSession.removeAttribute(ClientLoginResponseHandler.SESSION_ATTRIBUTE);
            httpServletSession.invalidate();

            // Cancellation is checked after cleanup and reported as 322.
            if (idpUser.cancelled) {
                throw new GatewayFunctionException(322, "Login Cancelled.");
            }

            // The IdP names are compared ignoring case; a user with no IdP gives null, which never
            // equals a project's non-null IdP name.
            String userIdpName = idpUser.webAuthUserContext.getIdp().orElse(null);
            if (!StringUtils.equalsIgnoreCase(projectIdpName, userIdpName)) {
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.ERROR,
                        Level.DEBUG,
                        String.format(
                                "AuthenticatedUser's IdP is '%s' while Project '%s''s IdP is '%s'",
                                userIdpName,
                                projectName,
                                projectIdpName
                        )
                );
                throw loginFailed();
            }

            // Empty when the IdP response had no user, for example after a cancelled or
            // misconfigured authentication.
            Optional<AuthenticatedUser> optUser = idpUser.getUser();
            if (optUser.isEmpty()) {
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.ERROR,
                        Level.DEBUG,
                        String.format(
                                "user is missing from IdP response for project '%s' and IdP '%s'. user may have cancelled the authentication or there could be a configuration issue with the IdP settings or attribute mappers",
                                projectName,
                                projectIdpName
                        )
                );
                throw loginFailed();
            }
            AuthenticatedUser user = optUser.get();

            // Captured for the logout audit of the earlier session, as in client().
            String oldUser = null;
            String oldHost = null;

            if (existingSession != null) {
                oldUser = (String) existingSession.getAttribute("userName");
                oldHost = (String) existingSession.getAttribute("remoteHost");
            }

            // Roles come from the IdP user and are an empty set when there is none.
            Collection<String> roles = idpUser.getRoles();

            List<String> requiredRoles = projectProps.getRequiredRoles();
            // Same required-role rule as client(): any one non-blank required role must match,
            // ignoring case.
            if (requiredRoles != null && (requiredRoles.size() > 1
                                          || (requiredRoles.size() == 1 && StringUtils.isNotBlank(requiredRoles.get(
                    0))))) {
                Set<String> userRolesLowerCase = new HashSet<>();
                for (String r : roles) {
                    if (StringUtils.isNotBlank(r)) {
                        userRolesLowerCase.add(r.toLowerCase());
                    }
                }

                int requiredCount = 0;
                boolean found = false;
                for (String reqRole : requiredRoles) {
                    if (StringUtils.isBlank(reqRole)) {
                        continue;
                    }
                    requiredCount++;
                    if (userRolesLowerCase.contains(reqRole.toLowerCase())) {
                        found = true;
                        LOG.tracef(
                                "User %s with roles %s had required role %s",
                                idpUser.getUserName(),
                                roles,
                                reqRole
                        );
                    }
                }

                if (requiredCount > 0 && !found) {
                    audit(context,
                            projectName,
                            AuditAction.Login.toString(),
                            idpUser.getUserName(),
                            hostname,
                            4,
                            AuditStatus.BAD_SECURITY_CHECKS_FAILED
                    );
                    LOG.tracef(
                            "User %s with roles %s did not have any of the required roles %s",
                            idpUser.getUserName(),
                            roles,
                            requiredRoles
                    );
                    throw new GatewayFunctionException(302, "Login failed; insufficient privileges.");
                }
            }

            // From here on the steps match client(), except that the IdpUser itself is stored as
            // "authUser".
            ClientReqSession session = request.getSession(true);

            // Don't replace the user of a session that belongs to a designer.
            String isDesigner = (String) session.getAttribute("isDesigner");
            if (!"true".equals(isDesigner)) {
                session.setAttribute("userName", idpUser.getUserName());
                // Stored as the IdpUser, so later reads of the user through it build a fresh
                // AuthenticatedUser each time.
                session.setAttribute("authUser", idpUser);
                session.setAttribute("projectName", projectName);

                session.setAttribute("remoteAddr", remoteHost);
                session.setAttribute("remoteHost", hostname);
                session.setAttribute("timezone", timezone);
            }

            session.setAttribute("clientJvmVersion", jvmVersion);
            ClientSessionSubscriptionManager.get(context).restart(session);

            // Set the session timeout to 24 hours
            session.setMaxInactiveInterval(24 * 60 * 60);

            if (existingSession != null) {
                audit(context,
                        projectName,
                        AuditAction.Logout.toString(),
                        oldUser,
                        oldHost,
                        Gateway.getSessionScope(existingSession),
                        AuditStatus.GOOD
                );
            }
            audit(context,
                    projectName,
                    AuditAction.Login.toString(),
                    idpUser.getUserName(),
                    hostname,
                    4,
                    AuditStatus.GOOD
            );

            // Returns the user built at the optUser check, not the object held in the session.
            return user;
        } catch (GatewayFunctionException e) {
            throw e;
        } catch (Exception e) {
            LOG.warn("Error attempting client login.", e);
            throw new GatewayFunctionException(500,
                    "Error authenticating.",
                    e
            );
        }
    }


    /**
     * First step of designer IdP login. If the IdP session's current grants already satisfy the
     * designer permissions, it stores an IdpUser directly and returns null. Otherwise it returns a
     * login URI and leaves storing to DesignerLoginResponseHandler; designerIdpFinish follows in
     * both cases.
     */
    @SuppressWarnings("unused")
    @GatewayFunction
    @Nullable
    public URI designerIdpStart(
            GatewayContext context,
            HttpSession sessionUnused,
            String projectNameUnused,
            int buildNumber,
            String hostname
    ) throws GatewayFunctionException {
        Gateway.RequestContext request = Gateway.REQUEST_THREAD_LOCAL.get();
        HttpServletRequest httpServletRequest = request.getServletRequest();
        String remoteHost = httpServletRequest.getRemoteHost();

        if (StringUtils.isBlank(hostname)) {
            hostname = remoteHost;
        }

        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            throw new GatewayFunctionException(
                    309,
                    "The Designer version you are using isn't compatible with this Gateway. Try launching again."
            );
        }

        SystemPropertiesRecord systemPropertiesRecord = context.getSystemProperties();
        AuthenticationStrategy authenticationStrategy = systemPropertiesRecord.getEnum(SystemPropertiesRecord.DesignerAuthStrategy);
        // Designers use the system-wide strategy, not a project's.
        checkAuthenticationStrategy(authenticationStrategy, AuthenticationStrategy.IDENTITY_PROVIDER);

        String systemIdentityProvider = systemPropertiesRecord.getString(SystemPropertiesRecord.SystemIdentityProvider);
        IdpAdapterManager idpAdapterManager = context.getIdpAdapterManager();

        // Zones are resolved for designer scope and copied into an immutable list, which both the
        // IdP session and the stored user context receive.
        ImmutableList<String> securityZones = ImmutableList.copyOf(context.getSecurityZoneManager()
                .getZonesFor(
                        IdentityTraits.newBuilder()
                                .designerScope()
                                .ipAddress(remoteHost)
                                .hostName(hostname)
                                .isSecure(request.getServletRequest().isSecure())
                                .isDirect(true)
                                .build()
                )
        );

        // A short-lived session is started only to read its context, then shut down; the context
        // is read before shutdown.
        WebAuthSession webAuthSession = idpAdapterManager.createSession(systemIdentityProvider, securityZones);
        webAuthSession.startup();
        WebAuthSessionContext webAuthSessionContext = webAuthSession.getContext();
        webAuthSession.shutdown();

        PermissionsConfig designerPermissions = systemPropertiesRecord.getDesignerPermissions();
        ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthSessionContext.getSecurityLevelGrants();
        // Grants already held allow skipping the IdP round trip; designerIdpFinish checks
        // permissions again either way.
        boolean authorized = designerPermissions.isAuthorized(securityLevels);
        if (authorized) {
            // already authenticated; skipping web-auth login

            WebAuthUserContext webAuthUserContext = WebAuthUserContext.builder()
                    .setIdp(systemIdentityProvider)
                    .setSecurityZones(securityZones)
                    .setWebAuthUser(webAuthSessionContext.getUser().orElse(null))
                    .setSecurityLevels(webAuthSessionContext.getSecurityLevelGrants())
                    .build();
            // Never cancelled, since no IdP response took place.
            IdpUser idpUser = new IdpUser(webAuthUserContext, false);

            HttpSession httpSession = httpServletRequest.getSession(true);
            // Stored under the designer attribute so designerIdpFinish finds it in the same way as
            // a handler-stored user.
            httpSession.setAttribute(DesignerLoginResponseHandler.SESSION_ATTRIBUTE, idpUser);
            // issue a new session id now that the session holds a user
            httpServletRequest.changeSessionId();
            // A null result means no login URI is needed; the user is already waiting in the
            // servlet session.
            return null;
        }

        // The system ForceIdpAuth setting is passed to the login request.
        boolean forceIdpAuth = systemPropertiesRecord.getBoolean(SystemPropertiesRecord.ForceIdpAuth);

        URI requestUri = RequestUtils.getRequestUri(httpServletRequest);
        DesignerLoginResponseHandler loginResponseHandler = new DesignerLoginResponseHandler(requestUri, hostname);
        WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(context, httpServletRequest);

        try {
            // Same request shape as clientIdpStart but for the "designer" application and the
            // system IdP.
            return webAuthRequests.createLoginRequest()
                    .setIdp(systemIdentityProvider)
                    .setApp("designer")
                    .setRequestUri(requestUri)
                    .setHandler(loginResponseHandler)
                    .setNativeApp(true)
                    .setForceAuth(forceIdpAuth)
                    .build();
        } catch (Exception e) {
            LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to create IdP login request URI", e);
            throw new GatewayFunctionException(500,
                    "Error creating IdP login request URI"
            );
        }
    }


    /**
     * Second step of designer IdP login. It takes the stored IdpUser once, checks cancellation,
     * the system IdP name and the designer permissions, then fills a gateway session marked as a
     * designer. It returns null when the IdP result had no user.
     */
    @SuppressWarnings("unused")
    @GatewayFunction
    @Nullable
    public AuthenticatedUser designerIdpFinish(
            GatewayContext context,
            HttpSession sessionUnused,
            String projectNameUnused,
            int buildNumber,
            String timezoneId,
            String hostname
    ) throws GatewayFunctionException {
        Gateway.RequestContext request = Gateway.REQUEST_THREAD_LOCAL.get();
        HttpServletRequest httpServletRequest = request.getServletRequest();
        String remoteHost = httpServletRequest.getRemoteHost();

        if (StringUtils.isBlank(hostname)) {
            hostname = remoteHost;
        }

        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            throw new GatewayFunctionException(
                    309,
                    "The Designer version you are using isn't compatible with this Gateway. Try launching again."
            );
        }

        TimeZone timezone = null;
        if (timezoneId != null) {
            timezone = TimeZone.getTimeZone(timezoneId);
        }

        // Only the master node of a redundant pair accepts designer logins; a backup answers 310.
        if (!context.getRedundancyManager().isMaster()) {
            throw new GatewayFunctionException(
                    310,
                    "The target gateway is the backup node of a redundant pair. The designer can only connect to the master."
            );
        }

        SystemPropertiesRecord systemPropertiesRecord = context.getSystemProperties();
        AuthenticationStrategy authenticationStrategy = systemPropertiesRecord.getEnum(SystemPropertiesRecord.DesignerAuthStrategy);
        // Checked again here so a strategy change after the start step is rejected.
        checkAuthenticationStrategy(authenticationStrategy, AuthenticationStrategy.IDENTITY_PROVIDER);

        // As in clientIdpFinish, no session is created; a missing session or attribute gives the
        // generic failure.
        HttpSession httpServletSession = httpServletRequest.getSession(false);
        if (httpServletSession == null) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    "Request is missing Http Servlet Session"
            );
            throw loginFailed();
        }
        Object sessionAttribute = httpServletSession.getAttribute(DesignerLoginResponseHandler.SESSION_ATTRIBUTE);
        if (!(sessionAttribute instanceof IdpUser)) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    "Http Servlet Session is missing IdpUser attribute"
            );
            throw loginFailed();
        }
        IdpUser idpUser = (IdpUser) sessionAttribute;
        // Removed and invalidated before any other check, so the stored user cannot be reused.
        httpServletSession.removeAttribute(DesignerLoginResponseHandler.SESSION_ATTRIBUTE);
        httpServletSession.invalidate();

        // Cancellation is reported as 322 before anything is audited.
        if (idpUser.cancelled) {
            throw new GatewayFunctionException(322, "Login Cancelled.");
        }

        // The attempt is audited with designer scope 2 before validation; the audit helper records
        // nothing when projectNameUnused is null.
        String username = idpUser.getUserName();
        audit(
                context,
                projectNameUnused,
                "IdP login attempt",
                username,
                hostname,
                2,
                AuditStatus.GOOD
        );

        try {
            String systemIdentityProvider = systemPropertiesRecord.getString(SystemPropertiesRecord.SystemIdentityProvider);
            String userIdpName = idpUser.webAuthUserContext.getIdp().orElse(null);
            // Case-insensitive comparison against the system IdP; a null on only one side never
            // matches.
            if (!StringUtils.equalsIgnoreCase(systemIdentityProvider, userIdpName)) {
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.ERROR,
                        Level.DEBUG,
                        String.format(
                                "AuthenticatedUser's IdP is '%s' while System IdP is '%s'",
                                userIdpName,
                                systemIdentityProvider
                        )
                );
                throw loginFailed();
            }

            PermissionsConfig designerPermissions = systemPropertiesRecord.getDesignerPermissions();
            // Security levels come from the web auth user context, whether set by designerIdpStart
            // or by the IdP callback.
            ImmutableCollection<SecurityLevelConfig> securityLevels = idpUser.getSecurityLevels();
            boolean authorized = designerPermissions.isAuthorized(securityLevels);
            if (!authorized) {
                // The user's security levels are collected into a JsonArray so the log line shows
                // them in JSON form.
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.ERROR,
                        Level.DEBUG,
                        String.format(
                                "Required designer permissions include '%s' but AuthenticatedUser '%s' has security levels '%s'",
                                designerPermissions,
                                username,
                                securityLevels.stream()
                                        .map(SecurityLevelConfig::toJsonTree)
                                        .collect(
                                                JsonArray::new,
                                                JsonArray::add,
                                                JsonArray::addAll
                                        )
                        )
                );
                throw loginFailed();
            }

            // Marks the session with "isDesigner", which keeps the client login paths from
            // replacing this identity.
            GWSession session = request.getSession(true);

            session.setAttribute("userName", username);
            session.setAttribute("authUser", idpUser);
            session.setAttribute("isDesigner", "true");

            // Set the session timeout to 24h
            session.setMaxInactiveInterval(24 * 60 * 60);

            session.setAttribute("remoteAddr", remoteHost);
            session.setAttribute("remoteHost", hostname);
            session.setAttribute("timezone", timezone);

            // Restarted after the session attributes are set, as on the client paths.
            ClientSessionSubscriptionManager.get(context).restart(session);

            // The successful login is audited again with scope 2, in addition to the attempt audit
            // above.
            audit(
                    context,
                    projectNameUnused,
                    AuditAction.Login.toString(),
                    idpUser.getUserName(),
                    hostname,
                    2,
                    AuditStatus.GOOD
            );

            // Null when the IdP result held no user.
            return idpUser.getUser().orElse(null);
        } catch (GatewayFunctionException e) {
            throw e;
        } catch (Exception e) {
            // Exceptions other than GatewayFunctionException are wrapped as a 500, without the
            // logging the client paths do.
            throw new GatewayFunctionException(
                    500,
                    "Error creating authentication profile.",
                    e
            );
        }
    }


    /**
     * Classic designer login. It authenticates the challenge against the system authentication
     * profile and requires one of the comma-separated designer role names. It then fills a gateway
     * session marked as a designer and returns the user.
     */
    @SuppressWarnings("unused")
    @GatewayFunction
    public AuthenticatedUser designer(
            GatewayContext context,
            HttpSession sessionUnused,
            String projectName,
            String challengeJson,
            int buildNumber,
            String timezoneId,
            String hostname
    ) throws GatewayFunctionException {

        Gateway.RequestContext request = Gateway.REQUEST_THREAD_LOCAL.get();
        String remoteHost = request.getServletRequest().getRemoteHost();

        if (StringUtils.isBlank(hostname)) {
            hostname = remoteHost;
        }

        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            throw new GatewayFunctionException(
                    309,
                    "The Designer version you are using isn't compatible with this Gateway. Try launching again."
            );
        }

        TimeZone timezone = null;
        if (timezoneId != null) {
            timezone = TimeZone.getTimeZone(timezoneId);
        }

        // Same master-only rule as designerIdpFinish.
        if (!context.getRedundancyManager().isMaster()) {
            throw new GatewayFunctionException(
                    310,
                    "The target gateway is the backup node of a redundant pair. The designer can only connect to the master."
            );
        }

        SystemPropertiesRecord systemPropertiesRecord = context.getSystemProperties();
        AuthenticationStrategy authenticationStrategy = systemPropertiesRecord.getEnum(SystemPropertiesRecord.DesignerAuthStrategy);
        // Rejects classic designer logins unless the system designer strategy is CLASSIC.
        checkAuthenticationStrategy(authenticationStrategy, AuthenticationStrategy.CLASSIC);

        AuthChallenge challenge = AuthChallenge.fromJSON(challengeJson);
        challenge.decrypt();

        // The attempt is audited under the challenge's actor before authentication, with scope 2.
        audit(context,
                projectName,
                "login attempt",
                challenge.getActor(),
                hostname,
                2,
                AuditStatus.GOOD
        );

        try {

            // The profile is chosen by the system authentication profile id, not by project.
            UserSourceProfile auth = context.getUserSourceManager()
                                            .getProfile(systemPropertiesRecord.getSystemAuthProfileId().longValue());
            String rolesStr = systemPropertiesRecord.getString(SystemPropertiesRecord.DesignerRoleName);

            // A blank setting gives no required roles, and because hasRole then stays false, every
            // login fails.
            String[] reqRoles = StringUtils.isBlank(rolesStr) ? new String[0] : rolesStr.split(",");

            AuthenticatedUser user = auth.authenticate(challenge);
            List<String> securityZones = context.getSecurityZoneManager()
                                                .getZonesFor(
                                                        IdentityTraits.newBuilder()
                                                                      .designerScope()
                                                                      .ipAddress(remoteHost)
                                                                      .hostName(hostname)
                                                                      .isSecure(request.getServletRequest()
                                                                                       .isSecure())
                                                                      .isDirect(true)
                                                                      .build()
                                                );

            boolean hasRole = false;
            if (user != null) {
                // Required names are trimmed and compared ignoring case, so "Admin, Designer"
                // matches a user role "designer"; any single match sets hasRole.
                for (String role : user.getRoles()) {
                    for (String reqRole : reqRoles) {
                        if (reqRole.trim().equalsIgnoreCase(role)) {
                            hasRole = true;
                            break;
                        }
                    }
                }
                // Zones are attached only when the user exists and the lookup returned some.
                if (securityZones != null && !securityZones.isEmpty()) {
                    user.set(AuthenticatedUser.SecurityZones, securityZones);
                }
            }

            // A rejected credential and a missing role give the same generic failure; unlike
            // client(), no failure audit is written here.
            if (user == null || !hasRole) {
                throw loginFailed();
            }

            GWSession session = request.getSession(true);

            session.setAttribute("userName", user.getUsername());
            // The session user is wrapped so its security levels are derived from its roles and
            // zones.
            session.setAttribute("authUser", new ClassicUser(user));
            session.setAttribute("isDesigner", "true");

            // Set the session timeout to 24h
            session.setMaxInactiveInterval(24 * 60 * 60);

            session.setAttribute("remoteAddr", remoteHost);
            session.setAttribute("remoteHost", hostname);
            session.setAttribute("timezone", timezone);

            ClientSessionSubscriptionManager.get(context).restart(session);

            return user;
        }
        catch (PasswordExpiredException e) {
            // An expired password is reported as 321, as in client().
            throw new GatewayFunctionException(321);
        } catch (GatewayFunctionException e) {
            throw e;
        }
        catch (Exception e) {
            throw new GatewayFunctionException(500,
                    "Error creating authentication profile.",
                    e
            );
        }
    }

    /**
     * Build numbers must match exactly unless either side is 0. For example 0 and 1234 are
     * compatible, while 1233 and 1234 are not.
     */
    private static boolean incompatible(int runtimeBuild, int gatewayBuild) {
        if (runtimeBuild == 0 || gatewayBuild == 0) {
            return false;
        }

        return runtimeBuild != gatewayBuild;
    }


    /**
     * Does nothing when there is no session; otherwise it audits the logout with the stored user,
     * host and session scope, then invalidates the session.
     */
    @GatewayFunction
    public void logout(GatewayContext context, HttpSession session, String projectName) {
        if (session != null) {
            String user = (String) session.getAttribute("userName");
            String host = (String) session.getAttribute("remoteHost");

            audit(
                    context,
                    projectName,
                    AuditAction.Logout.toString(),
                    user,
                    host,
                    Gateway.getSessionScope(session),
                    AuditStatus.GOOD
            );
            session.invalidate();
        }
    }


    /**
     * Writes nothing when the project name is null or the project has no audit profile. Failures
     * while writing are logged and not passed to the caller, so a login never fails because of
     * auditing.
     */
    private static void audit(GatewayContext context, String projectName, String action, String actor, String actorHost, int scope, AuditStatus status) {
        if (projectName != null) {
            AuditProfile audit = context.getAuditManager().getProfileForProject(projectName);
            if (audit != null) {

                // Falls back to the UNKNOWN context when no audit context is present.
                AuditContext auditContext =
                        context.getAuditManager()
                               .getAuditContext()
                               .orElseGet(AuditContext.UNKNOWN);

                // The originating system is the context's path extended with a "project" segment
                // for this project name.
                AuditRecord record = auditContext.toRecordBuilder()
                                        .setAction(action)
                                        .setActor(actor)
                                        .setActorHost(actorHost)
                                        .setOriginatingContext(scope)
                                        .setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString())
                                        .setStatusCode(status.getRawValue())
                                        .build();

                try {
                    audit.audit(record);
                } catch (Exception ex) {
                    LOG.error("Error auditing: " + record, ex);
                }
            }
        }
    }

    @Override
    public boolean isSessionRequired() {
        // Returns false so these functions can be called without an existing session; the login
        // paths create one themselves through getSession(true).
        return false;
    }

}
