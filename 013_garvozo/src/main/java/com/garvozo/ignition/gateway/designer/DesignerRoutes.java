/*
 * Registers the HTTP routes a Designer client calls on the gateway: auth strategy, locale list,
 * handshake, three login flows and logout. The handshake parses a JSON body, compares version
 * hashes and reports redundancy state, addresses, auth settings and any live Designer session
 * named by the X-Ignition-Session header. Classic and token logins each check shared preconditions
 * and then build a gateway session with createDesignerSession. The IdP login needs two calls in
 * order: startIdpLogin either stores an IdpUser in the servlet HttpSession or returns a login
 * request URI, and finishIdpLogin consumes that stored user, issues a new auth token and creates
 * the session. The session id returned from a login is what the header carries back into
 * getSession and logout, and logout removes the session's auth token record before invalidating
 * it.
 */
package com.garvozo.ignition.gateway.designer;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.messages.LoginResult;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.messages.HandshakeRequest;
import com.garvozo.ignition.common.messages.HandshakeResponse;
import com.garvozo.ignition.common.model.ScopeVersionHash;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.auth.idp.WebAuthSession;
import com.garvozo.ignition.gateway.auth.idp.WebAuthSessionContext;
import com.garvozo.ignition.gateway.auth.token.AuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.AuthTokenSessionAttribute;
import com.garvozo.ignition.gateway.auth.token.DesignerAuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.DesignerAuthTokenSessionAttribute;
import com.garvozo.ignition.gateway.auth.token.PlatformAuthTokenRecord;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.authentication.PendingPasswordResets;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RequestUtils;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.licensing.LicenseUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.routes.AbstractClientRoutes;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.GatewaySessionManagerImpl;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;
import com.garvozo.ignition.gateway.user.PasswordExpiredException;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Mounts the Designer routes and holds their handlers; the handlers keep no instance fields and
 * read everything from the request, the gateway context and the system properties on each call.
 */
public class DesignerRoutes extends AbstractClientRoutes {

    @Override
    public void mount(RouteGroup routes) {
        // Open route that returns the configured Designer auth strategy name as plain text, or
        // sends a 500 when none is set.
        routes.newRoute("/auth-strategy")
            .type("text/plain")
            .method(HttpMethod.GET)
            .handler(this::authStrategy)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // Lists the locales for the value returned by getScope; List.copyOf gives Gson an
        // unmodifiable list built from whatever collection the manager returns.
        routes.newRoute("/locales")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler((req, res) -> List.copyOf(IgnitionGateway.get().getLocalizationManager().getLocalesForScope(getScope())))
            .renderer(GatewayConstants.GSON::toJson)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // Marked nocache so each handshake reply reflects the current redundancy and session state
        // instead of a stored copy.
        routes.newRoute("/handshake")
            .method(HttpMethod.POST)
            .type("application/json")
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(DesignerRoutes::handshake)
            .renderer(GatewayConstants.GSON::toJson)
            .nocache()
            .mount();

        // Query parameters carry the project, build number and time zone, and the raw body is the
        // auth challenge JSON; the handler runs through the inherited wrapLoginAttempt and its
        // result is rendered by renderAuthAttempt.
        routes.newRoute("/login/classic")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler(wrapLoginAttempt((req, res) ->
                classicLogin(
                    req,
                    req.getParameter("project_name"),
                    TypeUtilities.toInteger(req.getParameter("build_number")),
                    req.getParameter("timezone_id"),
                    req.readBody()
                )
            ))
            .renderer(AbstractClientRoutes::renderAuthAttempt)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // Same parameters as the classic route, but the body is the encoded auth token that an
        // earlier IdP finish call returned.
        routes.newRoute("/login/token")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler(wrapLoginAttempt((req, res) ->
                tokenLogin(
                    req,
                    req.getParameter("project_name"),
                    TypeUtilities.toInteger(req.getParameter("build_number")),
                    req.getParameter("timezone_id"),
                    req.readBody()
                )
            ))
            .renderer(AbstractClientRoutes::renderAuthAttempt)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // First IdP step: it needs only the build number, plus the servlet response so a web auth
        // request collection can be attached to it.
        routes.newRoute("/login/idp/start")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler(wrapLoginAttempt((req, res) ->
                startIdpLogin(
                    req,
                    TypeUtilities.toInteger(req.getParameter("build_number")),
                    res
                )
            ))
            .renderer(AbstractClientRoutes::renderAuthAttempt)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // Second IdP step; it reads the servlet session that the first step populated, so the
        // client must present that same session.
        routes.newRoute("/login/idp/finish")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler(wrapLoginAttempt((req, res) ->
                finishIdpLogin(
                    req,
                    req.getParameter("project_name"),
                    TypeUtilities.toInteger(req.getParameter("build_number")),
                    req.getParameter("timezone_id")
                )
            ))
            .renderer(AbstractClientRoutes::renderAuthAttempt)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // Open route because the session to end is found from the request header inside the
        // handler.
        routes.newRoute("/logout")
            .method(HttpMethod.POST)
            .handler((req, res) -> logout(req))
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();
    }


    @Override
    protected int getScope() {
        // handshake passes the same literal to getVersionHash directly instead of calling this
        // method, so the two values are kept in step by hand.
        return 2;
    }

    @Override
    protected LoggerEx getLogger() {
        // Builds a new logger on every call; there is no cached logger field.
        return LoggerEx.newBuilder().build("gateway.DesignerRoutes");
    }


    /**
     * Resolves the gateway session named by the X-Ignition-Session header. Returns empty when the
     * header is missing or blank, when no session has that id, or when the matching session is not
     * a Designer session or is no longer valid.
     */
    static Optional<GWSession> getSession(HttpServletRequest httpServletRequest) {
        var sessionId = httpServletRequest.getHeader("X-Ignition-Session");

        if (sessionId == null || sessionId.isBlank()) {
            return Optional.empty();
        }

        var gw = IgnitionGateway.get();
        var sessionManager = gw.getGatewaySessionManager();
        var session = sessionManager.findSession(sessionId);

        // ofNullable covers findSession returning null for an unknown id; the filters then drop
        // sessions for which isDesigner or isValid is false.
        return Optional.ofNullable(session)
            .filter(ClientReqSession::isDesigner)
            .filter(GWSession::isValid);
    }

    /**
     * Answers the Designer's first call with gateway facts and, when the header names a live
     * Designer session, that session's user. Parse failures and a null parse result both send a
     * 400 and return null after the error has been sent.
     */
    private static HandshakeResponse handshake(RequestContext req,
                                               HttpServletResponse res) throws IOException {
        final var httpServletRequest = req.getRequest();
        final HandshakeRequest handshakeRequest;

        try {
            // The request body is read straight from the servlet reader as a HandshakeRequest.
            handshakeRequest = GatewayConstants.GSON.fromJson(httpServletRequest.getReader(), HandshakeRequest.class);
        } catch (JsonParseException e) {
            res.sendError(400, "Cannot parse handshake request");
            return null;
        }

        // Covers input that parses without an exception but yields no object.
        if (handshakeRequest == null) {
            res.sendError(400, "Parsed null handshake request");
            return null;
        }

        long designerVersionHash = handshakeRequest.versionHash();
        GatewayContext gatewayContext = req.getGatewayContext();
        ScopeVersionHash versionHash = gatewayContext.getModuleManager()
            .getVersionHash(2);

        // The version check is skipped when the gateway hash is a dev hash or when the Designer
        // sends 0; otherwise any difference, e.g. gateway 42 versus Designer 41, returns a
        // VersionMismatch error carrying the current activity level instead of a success.
        if (!versionHash.isDev() && designerVersionHash != 0 && versionHash.getHash() != designerVersionHash) {
            // This branch reads its own redundancy state because it returns before the state
            // fetched below.
            RedundancyState state = gatewayContext.getRedundancyManager().getCurrentState();
            return HandshakeResponse.Error.of(
                HandshakeResponse.Error.Code.VersionMismatch,
                state.getActivityLevel()
            );
        }

        // The gateway JVM's default time zone is reported, not one taken from the request.
        String timeZoneId = TimeZone.getDefault().getID();
        RedundancyManager redundancyManager = gatewayContext.getRedundancyManager();
        RedundancyState redundancyState = redundancyManager.getCurrentState();
        NodeRole nodeRole = redundancyState.getRole();
        ActivityLevel activityLevel = redundancyState.getActivityLevel();
        ProjectState projectState = redundancyState.getProjState();
        boolean autoDetectPublicAddress = IgnitionGateway.get().getWebResourceManager()
            .getWebServerManager().getConfig().isAutoDetectPublicAddress();
        GatewayAddressGroup gatewayAddresses = redundancyManager.getAllHttpAddresses();
        // Only the first master and the first backup address are reported; an empty group yields
        // null for that field.
        HttpURL masterAddress = gatewayAddresses.getMasterAddresses()
            .stream()
            .findFirst()
            .orElse(null);
        HttpURL backupAddress = gatewayAddresses.getBackupAddresses()
            .stream()
            .findFirst()
            .orElse(null);
        SystemPropertiesManager systemPropertiesManager = gatewayContext.getSystemPropertiesManager();
        PermissionsConfig designerPermissions = systemPropertiesManager.getPropertyValue(GatewaySystemProperties.DesignerPermissions);
        // Authentication counts as required when no Designer permissions are configured, or when
        // any configured security level name matches the reserved Authenticated level; a config
        // listing only other levels reports false.
        boolean authenticationRequired = (designerPermissions == null) || designerPermissions
            .getSecurityLevels()
            .stream()
            .map(SecurityLevelConfig::getName)
            .anyMatch(ReservedSecurityLevel.Authenticated::matches);
        AuthenticationStrategy authenticationStrategy = systemPropertiesManager.getPropertyValue(GatewaySystemProperties.DesignerAuthStrategy);
        // The session is optional: a handshake before any login has no header and gets authorized
        // false and a null user.
        Optional<GWSession> optSession = getSession(httpServletRequest);
        // The user is taken only from an authUser attribute that is a ClientReqSession.User
        // holding a user; anything else leaves it null while authorized can still be true.
        AuthenticatedUser authenticatedUser = optSession
            .map(session -> session.getAttribute("authUser"))
            .filter(ClientReqSession.User.class::isInstance)
            .map(ClientReqSession.User.class::cast)
            .flatMap(ClientReqSession.User::getUser)
            .orElse(null);
        boolean authorized = optSession.isPresent();

        // Stores this handshake's locale on the existing session; with no session the locale is
        // not kept anywhere.
        optSession.ifPresent(session -> session.setLocale(handshakeRequest.locale()));

        return HandshakeResponse.Success.builder()
            .setTimeZoneId(timeZoneId)
            .setNodeRole(nodeRole)
            .setActivityLevel(activityLevel)
            .setProjectState(projectState)
            .setAutoDetectPublicAddress(autoDetectPublicAddress)
            .setMasterAddress(masterAddress)
            .setBackupAddress(backupAddress)
            .setAuthenticationRequired(authenticationRequired)
            .setAuthenticationStrategy(authenticationStrategy)
            .setAuthenticatedUser(authenticatedUser)
            .setAuthorized(authorized)
            .build();
    }

    /**
     * Returns the enum name of the configured strategy; when the setting is missing it logs
     * through logOncePerMinute, sends a 500 and returns null.
     */
    private String authStrategy(RequestContext req,
                                HttpServletResponse res) throws IOException {
        AuthenticationStrategy strategy = req.getGatewayContext()
            .getSystemPropertiesManager()
            .getPropertyValue(GatewaySystemProperties.DesignerAuthStrategy);

        if (strategy != null) {
            return strategy.name();
        } else {
            LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, "No Designer authentication strategy found, not able to return anything");
            res.sendError(500);
            return null;
        }
    }

    /**
     * Shared gate for the classic, token and IdP-finish logins, run before any credential is
     * examined. Checks run in the order licence, build compatibility, master role, then auth
     * strategy, and the first failure throws a GatewayFunctionException with its own code, so an
     * unlicensed backup gateway reports the licence error.
     */
    private void checkDesignerPreconditions(GatewayContext context,
                                            int buildNumber,
                                            SystemPropertiesManager mgr,
                                            AuthenticationStrategy expectedAuthenticationStrategy) throws GatewayFunctionException {
        // check the gateway's licensing to see if this is allowed
        if (LicenseUtil.isDesignerUnlicensed(context)) {
            throw new GatewayFunctionException(318,
                "This gateway is not licensed for use with the Ignition Designer");
        }

        // check to see if the client is compatible with the server.
        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            throw new GatewayFunctionException(309,
                "The Designer version you are using isn't compatible with this Gateway. Try launching again.");
        }

        // check to make sure this gateway is the redundancy master.
        if (!context.getRedundancyManager().isMaster()) {
            throw new GatewayFunctionException(310,
                "The target gateway is the backup node of a redundant pair. The " +
                    "designer can only connect to the master.");
        }

        // checkAuthenticationStrategy receives the route's expected strategy first and the
        // configured one second.
        AuthenticationStrategy actualAuthenticationStrategy = mgr.getPropertyValue(
            GatewaySystemProperties.DesignerAuthStrategy);

        checkAuthenticationStrategy(expectedAuthenticationStrategy, actualAuthenticationStrategy);
    }

    /**
     * Creates and fills a new gateway session for a logged-in Designer user; each login in this
     * class that returns a LoginResult goes through here and returns this session's id.
     */
    public static GWSession createDesignerSession(ClientReqSession.User user,
                                                  String remoteAddr,
                                                  String remoteHost,
                                                  String timezone) {

        IgnitionGateway gateway = IgnitionGateway.get();
        GatewaySessionManagerImpl sessionManager = gateway.getGatewaySessionManager();
        GWSession session = sessionManager.createSession();

        // Access begins before the attributes are set; the keys authUser, userName and remoteHost
        // are the ones handshake and logout read back.
        session.beginAccess();
        session.setAttribute("authUser", user);
        session.setAttribute("userName", user.getUserName());
        // isDesigner is stored as the string true, not as a Boolean.
        session.setAttribute("isDesigner", "true");
        session.setAttribute("remoteAddr", remoteAddr);
        session.setAttribute("remoteHost", remoteHost);

        // A null time zone id leaves the attribute null; an unrecognised id is resolved by
        // TimeZone.getTimeZone, which falls back to GMT.
        TimeZone tz = null;
        if (timezone != null) {
            tz = TimeZone.getTimeZone(timezone);
        }
        session.setAttribute("timezone", tz);
        // Uses the Designer timeout constant rather than the session manager's default.
        session.setMaxInactiveInterval(ClientReqSession.DESIGNER_SESSION_TIMEOUT);
        // Called last, once every attribute is already in place on the session.
        ClientSessionSubscriptionManager.get(gateway).restart(session);

        return session;
    }

    /**
     * Parses the challenge body, authenticates it against the user source named by the
     * SystemAuthProfile property, requires at least one configured Designer role, and records
     * security zones on the user before creating the session.
     */
    private LoginResult classicLogin(RequestContext requestContext,
                                     String projectName,
                                     int buildNumber,
                                     String timezoneId,
                                     String challengeJson) throws GatewayFunctionException {
        GatewayContext context = requestContext.getGatewayContext();
        SystemPropertiesManager mgr = context.getSystemPropertiesManager();

        // Runs before the body is parsed, so precondition failures are reported even for malformed
        // challenges.
        checkDesignerPreconditions(context, buildNumber, mgr, AuthenticationStrategy.CLASSIC);

        final AuthChallenge challenge;
        try {
            challenge = GatewayConstants.GSON.fromJson(challengeJson, AuthChallenge.class);
        } catch (JsonParseException jpe) {
            // A malformed body becomes a GatewayFunctionException with its own code rather than
            // the generic 500.
            throw new GatewayFunctionException(302, "Unable to parse auth challenge");
        }
        HttpServletRequest httpServletRequest = requestContext.getRequest();
        String remoteHost = httpServletRequest.getRemoteHost();

        // The attempt is audited as GOOD before authentication runs, using the actor named in the
        // challenge, so failed logins also leave this record.
        audit(context, projectName, "login attempt", challenge.getActor(), remoteHost, AuditStatus.GOOD);

        // Declared outside the try so the password-expired handler can include the profile name;
        // it stays null when the failure comes before the name is read.
        String authProfileName = null;
        try {
            UserSourceProfile auth = context.getUserSourceManager().getProfile(
                mgr.getPropertyValue(GatewaySystemProperties.SystemAuthProfile));
            authProfileName = auth.getName();

            String rolesStr = mgr.getPropertyValue(GatewaySystemProperties.DesignerRoleName);
            // Roles are a comma-separated list, trimmed and compared case-insensitively below;
            // e.g. 'Administrator, Designer' splits into 'Administrator' and ' Designer', and the
            // trimmed second entry matches a user role 'designer'. A blank setting gives an empty
            // array, so no user has a required role and the role check rejects every login.
            String[] reqRoles = StringUtils.isBlank(rolesStr) ? new String[]{} : rolesStr.split(",");

            AuthenticatedUser user = auth.authenticate(challenge);
            // A null result from authenticate fails the login through loginFailed.
            if (user == null) {
                throw loginFailed();
            }

            // hasRole becomes true when any user role matches any required role; the break leaves
            // only the inner loop, so the remaining user roles are still scanned.
            boolean hasRole = false;
            for (String role : user.getRoles()) {
                for (String reqRole : reqRoles) {
                    if (reqRole.trim().equalsIgnoreCase(role)) {
                        hasRole = true;
                        break;
                    }
                }
            }

            if (!hasRole) {
                throw loginFailed();
            }

            String remoteAddr = httpServletRequest.getRemoteAddr();
            boolean secure = httpServletRequest.isSecure();

            // Traits describe this direct connection by address, host name and TLS flag; the
            // security zone manager maps them to zone names.
            IdentityTraits identityTraits = IdentityTraits.newBuilder()
                .designerScope()
                .ipAddress(remoteAddr)
                .hostName(remoteHost)
                .isSecure(secure)
                .isDirect(true)
                .build();

            List<String> securityZones = context.getSecurityZoneManager().getZonesFor(identityTraits);

            // Zones are stored on the user only when at least one applies; a null or empty result
            // leaves the user's zone value untouched.
            if (securityZones != null && !securityZones.isEmpty()) {
                user.set(AuthenticatedUser.SecurityZones, securityZones);
            }

            // ClassicUser wraps the authenticated user for the session; the LoginResult's third
            // field stays null because this path issues no auth token.
            GWSession session = createDesignerSession(new ClassicUser(user), remoteAddr, remoteHost, timezoneId);
            return new LoginResult(user, session.getId(), null);
        } catch (PasswordExpiredException e) {
            // A password-expired failure becomes a pending reset entry for this profile, user
            // source and actor, and the generated token is sent back as the message of a code 321
            // exception.
            String userSource = e.getUserSource().orElse(null);
            PendingPasswordResets.Entry entry = new PendingPasswordResets.Entry(authProfileName,
                userSource,
                challenge.getActor(),
                "designer");

            String token = IgnitionGateway.get().getUserSourceManager().getPendingPasswordResets().add(entry);

            throw new GatewayFunctionException(321, token);
        } catch (GatewayFunctionException e) {
            // Rethrown unchanged so loginFailed and precondition errors keep their codes instead
            // of turning into the generic 500 below.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged at debug level and reported as a 500 with the cause
            // attached.
            getLogger().debug("Error attempting designer login.", e);
            throw new GatewayFunctionException(500,
                "Error authenticating.", e);
        }
    }

    /**
     * Rejects an IdP user whose context names a different identity provider than the
     * SystemIdentityProvider property, compared case-insensitively. A user with no IdP name passes
     * only when the property is also null, since StringUtils.equalsIgnoreCase treats two nulls as
     * equal.
     */
    private void checkDesignerIdentityProvider(SystemPropertiesManager mgr,
                                               IdpUser idpUser) throws GatewayFunctionException {
        String systemIdentityProvider = mgr.getPropertyValue(GatewaySystemProperties.SystemIdentityProvider);
        String userIdpName = idpUser.webAuthUserContext().getIdp().orElse(null);

        if (!StringUtils.equalsIgnoreCase(systemIdentityProvider, userIdpName)) {
            LogUtil.logOncePerMinute(
                getLogger(),
                Level.ERROR,
                Level.DEBUG,
                String.format("AuthenticatedUser's IdP is '%s' while System IdP is '%s'", userIdpName, systemIdentityProvider)
            );
            throw loginFailed();
        }
    }

    /**
     * Logs in with an auth token from an earlier IdP finish: the token must map to a stored record
     * whose IdP, security zones and security levels still satisfy the current settings.
     */
    private LoginResult tokenLogin(RequestContext requestContext,
                                   String projectName,
                                   int buildNumber,
                                   String timezoneId,
                                   String encodedAuthToken) throws GatewayFunctionException {
        // A blank body fails before any precondition or audit step runs.
        if (StringUtils.isBlank(encodedAuthToken)) {
            throw loginFailed();
        }

        GatewayContext context = requestContext.getGatewayContext();
        SystemPropertiesManager mgr = context.getSystemPropertiesManager();

        checkDesignerPreconditions(context, buildNumber, mgr, AuthenticationStrategy.IDENTITY_PROVIDER);

        HttpServletRequest httpServletRequest = requestContext.getRequest();
        String remoteHost = httpServletRequest.getRemoteHost();

        // Audited before the token is resolved, so the actor is the fixed text unauthenticated.
        audit(context, projectName, "token login attempt", "unauthenticated", remoteHost, AuditStatus.GOOD);

        try {
            DesignerAuthTokenManager authTokenManager = IgnitionGateway.get().getDesignerAuthTokenManager();
            // The token is decoded to bytes and its record id derived from them; any exception
            // here other than a GatewayFunctionException ends in the generic 500 branch.
            byte[] authToken = decodeAuthToken(encodedAuthToken);
            AuthTokenRecord.Id authTokenRecordId = AuthTokenRecord.Id.fromAuthToken(authToken);
            Instant now = Instant.now();
            // getAndTouch receives the current instant with the lookup; an unknown id fails the
            // login through loginFailed.
            PlatformAuthTokenRecord authTokenRecord =
                authTokenManager
                    .getAndTouch(authTokenRecordId, now)
                    .orElseThrow(() -> loginFailed());

            WebAuthUserContext webAuthUserContext = authTokenRecord.getWebAuthUserContext();
            IdpUser idpUser = new IdpUser(webAuthUserContext, false);
            // The IdP stored with the token must still equal the configured system IdP.
            checkDesignerIdentityProvider(mgr, idpUser);

            String remoteAddr = httpServletRequest.getRemoteAddr();
            boolean secure = httpServletRequest.isSecure();

            IdentityTraits identityTraits = IdentityTraits.newBuilder()
                .designerScope()
                .ipAddress(remoteAddr)
                .hostName(remoteHost)
                .isSecure(secure)
                .isDirect(true)
                .build();

            List<String> securityZones = context.getSecurityZoneManager().getZonesFor(identityTraits);
            // A null zone list becomes an empty set so it can be compared with the zones kept in
            // the token's user context.
            ImmutableSet<String> currentSecurityZones = Optional.ofNullable(securityZones)
                .map(ImmutableSet::copyOf)
                .orElseGet(ImmutableSet::of);
            ImmutableSet<String> previousSecurityZones = ImmutableSet.copyOf(idpUser.getSecurityZones());

            // The zones computed for this request are passed first and the token's zones second.
            checkSecurityZones(currentSecurityZones, previousSecurityZones);

            PermissionsConfig designerPermissions = mgr.getPropertyValue(GatewaySystemProperties.DesignerPermissions);
            ImmutableCollection<SecurityLevelConfig> securityLevels = idpUser.getSecurityLevels();
            // Missing Designer permissions reject every login; otherwise the user's security
            // levels must pass isAuthorized.
            boolean authorized = designerPermissions != null && designerPermissions.isAuthorized(securityLevels);

            if (!authorized) {
                throw loginFailed();
            }

            // The session stores the token record id under auth-token, which logout later reads to
            // remove the record.
            GWSession session = createDesignerSession(idpUser, remoteAddr, remoteHost, timezoneId);
            DesignerAuthTokenSessionAttribute authTokenAttribute = new DesignerAuthTokenSessionAttribute(authTokenRecordId);
            session.setAttribute("auth-token", authTokenAttribute);

            AuthenticatedUser user = idpUser.getUser().orElse(null);
            // The encoded token the client sent is returned unchanged in the result.
            return new LoginResult(user, session.getId(), encodedAuthToken);
        } catch (GatewayFunctionException e) {
            throw e;
        } catch (Exception e) {
            getLogger().debug("Error attempting designer login.", e);
            throw new GatewayFunctionException(500,
                "Error authenticating.", e);
        }
    }

    /**
     * Handles the IdP response for a Designer login that startIdpLogin sent out; it reads the
     * strategy and IdP from system properties and names its own session attribute.
     */
    private class DesignerLoginResponseHandler extends LogInResponseHandler {

        /**
         * Key shared by this handler, startIdpLogin and finishIdpLogin for the IdpUser kept in the
         * servlet session.
         */
        private static final String SESSION_ATTRIBUTE = "web-auth-designer-session-user";

        private DesignerLoginResponseHandler(URI returnTo) {
            super(returnTo);
        }

        @Override
        protected AuthenticationStrategy getAuthenticationStrategy(GatewayContext context) {
            return context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.DesignerAuthStrategy);
        }

        /**
         * Empty when no system IdP is configured.
         */
        @Override
        public Optional<String> getIdentityProvider(RequestContext requestContext) {
            SystemPropertiesManager spMgr = requestContext.getGatewayContext().getSystemPropertiesManager();
            String systemIdentityProvider = spMgr.getPropertyValue(GatewaySystemProperties.SystemIdentityProvider);
            return Optional.ofNullable(systemIdentityProvider);
        }

        /**
         * Extends the parent's builder with the Designer scope and the request's remote host.
         */
        @Override
        protected IdentityTraits.Builder createIdentityTraitsBuilder(RequestContext requestContext) {
            HttpServletRequest request = requestContext.getRequest();
            return super.createIdentityTraitsBuilder(requestContext)
                .designerScope()
                .hostName(request.getRemoteHost());
        }

        @Override
        protected String getSessionAttributeName() {
            return SESSION_ATTRIBUTE;
        }
    }

    /**
     * Begins an IdP login. If the grants of a fresh web auth session for this request's zones
     * already satisfy the Designer permissions, an IdpUser is stored in the servlet session and
     * null is returned; otherwise a login request URI for the configured IdP is returned.
     */
    private URI startIdpLogin(RequestContext requestContext,
                              int buildNumber,
                              HttpServletResponse response) throws GatewayFunctionException {
        GatewayContext context = requestContext.getGatewayContext();

        HttpServletRequest httpServletRequest = requestContext.getRequest();
        String remoteHost = httpServletRequest.getRemoteHost();
        String remoteAddr = httpServletRequest.getRemoteAddr();
        boolean secure = httpServletRequest.isSecure();

        // check to see if the client is compatible with the server.
        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            // This path does not call checkDesignerPreconditions; only build compatibility and the
            // strategy are checked before the IdP work.
            throw new GatewayFunctionException(309,
                "The Designer version you are using isn't compatible with this Gateway. Try launching again.");
        }

        SystemPropertiesManager mgr = context.getSystemPropertiesManager();
        AuthenticationStrategy authenticationStrategy = mgr.getPropertyValue(GatewaySystemProperties.DesignerAuthStrategy);

        checkAuthenticationStrategy(authenticationStrategy, AuthenticationStrategy.IDENTITY_PROVIDER);

        String systemIdentityProvider = mgr.getPropertyValue(GatewaySystemProperties.SystemIdentityProvider);

        IdentityTraits identityTraits = IdentityTraits.newBuilder()
            .designerScope()
            .ipAddress(remoteAddr)
            .hostName(remoteHost)
            .isSecure(secure)
            .isDirect(true)
            .build();

        // The zones are copied into one immutable list that both the web auth session and the user
        // context below receive.
        ImmutableList<String> securityZones = ImmutableList.copyOf(
            context.getSecurityZoneManager().getZonesFor(identityTraits)
        );

        WebAuthSession webAuthSession = new WebAuthSession(
            systemIdentityProvider,
            IgnitionGateway.get().getIdentityProviderManager(),
            securityZones
        );

        // The session is started only long enough to read its context, then shut down; the checks
        // below use the context read between the two calls.
        webAuthSession.startup();
        WebAuthSessionContext webAuthSessionContext = webAuthSession.getContext();
        webAuthSession.shutdown();

        PermissionsConfig designerPermissions = mgr.getPropertyValue(GatewaySystemProperties.DesignerPermissions);
        ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthSessionContext.getSecurityLevelGrants();
        // Missing Designer permissions always send the client to the IdP, since authorized is then
        // false.
        boolean authorized = designerPermissions != null && designerPermissions.isAuthorized(securityLevels);

        if (authorized) {
            // The user context records the system IdP, the zones and the grants, leaving the web
            // auth user null when the context has none.
            WebAuthUserContext webAuthUserContext = WebAuthUserContext.builder()
                .setIdp(systemIdentityProvider)
                .setSecurityZones(securityZones)
                .setWebAuthUser(webAuthSessionContext.getUser().orElse(null))
                .setSecurityLevels(webAuthSessionContext.getSecurityLevelGrants())
                .build();

            IdpUser idpUser = new IdpUser(webAuthUserContext, false);
            // getSession(true) creates the servlet session if needed, and changeSessionId
            // afterwards gives it a new id while keeping the stored IdpUser.
            HttpSession httpSession = httpServletRequest.getSession(true);
            httpSession.setAttribute(DesignerLoginResponseHandler.SESSION_ATTRIBUTE, idpUser);
            httpServletRequest.changeSessionId();
            return null;
        } else {
            // Forced authentication is on only when the property is exactly Boolean.TRUE; null or
            // false leave it off.
            boolean forceIdpAuth = Boolean.TRUE.equals(mgr.getPropertyValue(GatewaySystemProperties.ForceIdpAuth));
            // The current request URI becomes both the response handler's return target and the
            // login request's URI.
            URI requestUri = RequestUtils.getRequestUri(httpServletRequest);
            DesignerLoginResponseHandler loginResponseHandler = new DesignerLoginResponseHandler(requestUri);
            // The collection is fetched or created for this request and response; the login
            // request built from it is the URI returned to the client.
            WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(requestContext, response);

            try {
                return webAuthRequests
                    .createLoginRequest()
                    .setIdp(systemIdentityProvider)
                    .setApp("designer")
                    .setRequestUri(requestUri)
                    .setHandler(loginResponseHandler)
                    .setNativeApp(true)
                    .setForceAuth(forceIdpAuth)
                    .build();
            } catch (Exception e) {
                // Any failure while building the request is logged with its cause, but the thrown
                // 500 exception carries only the message.
                LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, "Unable to create IdP login request URI", e);
                throw new GatewayFunctionException(500,
                    "Error creating IdP login request URI");
            }
        }
    }

    /**
     * Completes an IdP login by consuming the IdpUser stored in the servlet session, then issues a
     * new auth token and a Designer session bound to it.
     */
    private LoginResult finishIdpLogin(RequestContext requestContext,
                                       String projectName,
                                       int buildNumber,
                                       String timezoneId) throws GatewayFunctionException {
        GatewayContext context = requestContext.getGatewayContext();
        SystemPropertiesManager mgr = context.getSystemPropertiesManager();

        checkDesignerPreconditions(context, buildNumber, mgr, AuthenticationStrategy.IDENTITY_PROVIDER);

        HttpServletRequest httpServletRequest = requestContext.getRequest();
        String remoteHost = httpServletRequest.getRemoteHost();
        String remoteAddr = httpServletRequest.getRemoteAddr();
        // getSession(false) never creates a session, so a request without the earlier servlet
        // session fails here.
        HttpSession httpServletSession = httpServletRequest.getSession(false);

        if (httpServletSession == null) {
            LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, "Request is missing Http Servlet Session");
            throw loginFailed();
        }

        Object sessionAttribute = httpServletSession.getAttribute(DesignerLoginResponseHandler.SESSION_ATTRIBUTE);

        // The pattern both checks the type and binds the user; a missing attribute or one of
        // another type fails in the else branch.
        if (sessionAttribute instanceof IdpUser idpUser) {
            // The attribute is removed and the servlet session invalidated before any further
            // check, so each stored IdpUser serves a single finish attempt even when that attempt
            // fails.
            httpServletSession.removeAttribute(DesignerLoginResponseHandler.SESSION_ATTRIBUTE);
            httpServletSession.invalidate();

            // check if the IDP login request was cancelled
            if (idpUser.cancelled()) {
                // A cancelled IdP login reports its own code instead of the generic failure.
                throw new GatewayFunctionException(322,
                    "Login Cancelled.");
            }

            String username = idpUser.getUserName();
            // Audited after the cancel check, so cancelled logins leave no attempt record.
            audit(context, projectName, "IdP login attempt", username, remoteHost, AuditStatus.GOOD);

            try {
                checkDesignerIdentityProvider(mgr, idpUser);
                PermissionsConfig designerPermissions = mgr.getPropertyValue(GatewaySystemProperties.DesignerPermissions);
                ImmutableCollection<SecurityLevelConfig> securityLevels = idpUser.getSecurityLevels();
                boolean authorized = designerPermissions != null && designerPermissions.isAuthorized(securityLevels);

                if (!authorized) {
                    // The log line lists the required permissions, the user name and the user's
                    // levels serialized as a JSON array.
                    LogUtil.logOncePerMinute(
                        getLogger(),
                        Level.ERROR,
                        Level.DEBUG,
                        String.format(
                            "Required designer permissions include '%s' but AuthenticatedUser '%s' has security levels '%s'",
                            designerPermissions,
                            username,
                            securityLevels.stream()
                                .map(SecurityLevelConfig::toJsonTree)
                                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
                        )
                    );
                    throw loginFailed();
                }

                // A new token is generated and its record id derived from it; created and touched
                // both start at the same instant.
                byte[] authToken = createAuthToken();
                AuthTokenRecord.Id authTokenRecordId = AuthTokenRecord.Id.fromAuthToken(authToken);
                Instant now = Instant.now();

                PlatformAuthTokenRecord authTokenRecord = PlatformAuthTokenRecord.builder()
                    .setId(authTokenRecordId)
                    .setCreated(now)
                    .setTouched(now)
                    .setWebAuthUserContext(idpUser.webAuthUserContext())
                    .build();

                DesignerAuthTokenManager authTokenManager = IgnitionGateway.get().getDesignerAuthTokenManager();
                // Between retries only the id changes; the copying builder keeps created, touched
                // and the user context from the previous record.
                Optional<PlatformAuthTokenRecord> optRecordCollision = authTokenManager.add(authTokenRecord);

                // in the event that there is a collision, just try again
                // (infinitely) until a unique token is created
                while (optRecordCollision.isPresent()) {
                    authToken = createAuthToken();
                    authTokenRecordId = AuthTokenRecord.Id.fromAuthToken(authToken);
                    authTokenRecord = PlatformAuthTokenRecord.builder(authTokenRecord).setId(authTokenRecordId).build();
                    optRecordCollision = authTokenManager.add(authTokenRecord);
                }

                // Only the encoded form goes to the client; the session keeps just the record id.
                String encodedAuthToken = encodeAuthToken(authToken);
                GWSession session = createDesignerSession(idpUser, remoteAddr, remoteHost, timezoneId);
                DesignerAuthTokenSessionAttribute authTokenSessionAttribute = new DesignerAuthTokenSessionAttribute(authTokenRecordId);
                session.setAttribute("auth-token", authTokenSessionAttribute);
                // A second audit entry records the successful login under the Login action.
                audit(context, projectName, AuditAction.Login.toString(), idpUser.getUserName(), remoteHost, AuditStatus.GOOD);

                AuthenticatedUser authenticatedUser = idpUser.getUser().orElse(null);
                // The encoded token in this result is what a later /login/token call sends back as
                // its body.
                return new LoginResult(authenticatedUser, session.getId(), encodedAuthToken);
            } catch (GatewayFunctionException e) {
                throw e;
            } catch (Exception e) {
                // Same rethrow-then-wrap pattern as the other logins, with its own 500 message.
                getLogger().debug("Error attempting designer login.", e);
                throw new GatewayFunctionException(500,
                    "Error creating authentication profile.", e);
            }
        } else {
            LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, "Http Servlet Session is missing IdpUser attribute");
            throw loginFailed();
        }
    }

    /**
     * Ends the Designer session named by the request header. With no valid session it only logs at
     * debug level and returns null, so logging out an unknown or expired session completes without
     * an error.
     */
    private Void logout(RequestContext requestContext) {
        HttpServletRequest httpServletRequest = requestContext.getRequest();
        Optional<GWSession> optSession = getSession(httpServletRequest);

        if (optSession.isEmpty()) {
            getLogger().debug("Logout called, but no valid Designer session with the given ID in the header was found.");
            return null;
        }

        GWSession session = optSession.get();
        // A missing attribute casts to null and is passed on to audit as is.
        String user = (String) session.getAttribute("userName");
        String host = (String) session.getAttribute("remoteHost");
        String projectName = (String) session.getAttribute("projectName");

        audit(requestContext.getGatewayContext(), projectName, AuditAction.Logout.toString(), user, host, AuditStatus.GOOD);

        Object sessionAttribute = session.getAttribute("auth-token");

        // In this class only token and IdP-finish logins set auth-token, so sessions from classic
        // logins skip token removal.
        if (sessionAttribute instanceof AuthTokenSessionAttribute<?, ?, ?, ?> authTokenSessionAttribute) {
            AuthTokenRecord.Id authTokenRecordId = authTokenSessionAttribute.getAuthTokenRecordId();
            // The manager comes from the attribute itself, not from a lookup of the Designer token
            // manager.
            AuthTokenManager<?, ?, ?> authTokenManager = authTokenSessionAttribute.getAuthTokenManager();
            Optional<? extends AuthTokenRecord> optAuthTokenRecord = authTokenManager.remove(authTokenRecordId);

            // Both outcomes only log; a record that is already gone does not stop the logout.
            if (optAuthTokenRecord.isPresent()) {
                AuthTokenRecord authTokenRecord = optAuthTokenRecord.get();
                getLogger().debugf(
                    "Successfully removed AuthTokenRecord '%s' during logout",
                    authTokenRecord
                );
            } else {
                getLogger().debugf(
                    "Unable to remove AuthTokenRecord with ID '%s' during logout",
                    authTokenRecordId
                );
            }
        }

        // Invalidate the session immediately so that it cannot be used anymore
        session.invalidate();
        // After invalidation the session is also dropped from the gateway session manager.
        IgnitionGateway.get().getGatewaySessionManager().remove(session);
        return null;
    }
}
