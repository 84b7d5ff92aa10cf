/*
 * Serves the JSON and redirect endpoints behind the /app React page: identity-provider login and
 * logout, session details, permission checks, a navigation tree and resource search. Login starts
 * an identity-provider request whose LoginResponseHandler later creates the web session, while
 * logout invalidates the session first and may then pass a LogoutResponseHandler to the identity
 * provider. Both steps of each flow write audit records through audit(), but only when a gateway
 * audit profile exists. Permissions are worked out per request from session, API token and
 * security zone strategies, and the navigation output drops what those permissions do not allow.
 * Search builds one shared cache lazily and reuses it across requests.
 */
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.auth.session.Session;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccess;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.SecurityZoneAccessControlStrategy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.web.nav.Category;
import com.garvozo.ignition.gateway.web.nav.Mount;
import com.garvozo.ignition.gateway.web.nav.NavigationModel;
import com.garvozo.ignition.gateway.web.nav.NavigationModelImpl;
import com.garvozo.ignition.gateway.web.nav.Page;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.Section;
import com.garvozo.ignition.gateway.web.nav.Tab;
import com.garvozo.ignition.gateway.web.search.ResourceSearchCache;
import com.garvozo.ignition.gateway.web.search.SearchHelper;
import com.garvozo.ignition.gateway.web.search.SearchResult;
import com.garvozo.ignition.gateway.web.session.WebUiSession;
import com.garvozo.ignition.gateway.web.session.WebUiSessionManagerImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * WebUI Routes are routes that are serving the /app React Page. This routes support both session-based logins
 * and logins via API key.
 */
public class WebUiRoutes {

    /**
     * Used for session, permission and search output and for reading the POST permission body. The
     * adapters let user contexts, security levels, React component info and StringPath values use
     * their own formats. PermissionsConfig is registered as a type hierarchy adapter, so its
     * subclasses also go through that adapter.
     */
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(ReactComponentInfo.class, new ReactComponentInfo.Serializer())
        .registerTypeAdapter(WebAuthUserContext.class, new WebAuthUserContext.GsonAdapter())
        .registerTypeAdapter(WebAuthUser.class, new WebAuthUser.GsonAdapter())
        .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
        .registerTypeHierarchyAdapter(PermissionsConfig.class, new PermissionsConfig.GsonAdapter())
        .registerTypeAdapter(StringPath.class, new StringPathSerializer())
        .create();

    private final LoggerEx log = LoggerEx.newBuilder().build("routes.app");

    /**
     * Action names for the four audit points: the two request actions are written when the
     * redirect to the identity provider starts, and the two response actions when the provider's
     * answer is handled.
     */
    private static final String LOGIN_REQUEST_AUDIT_ACTION = "Login Request";
    private static final String LOGOUT_REQUEST_AUDIT_ACTION = "Logout Request";
    private static final String LOGIN_RESPONSE_AUDIT_ACTION = "Login Response";
    private static final String LOGOUT_RESPONSE_AUDIT_ACTION = "Logout Response";

    /**
     * Where users land after a finished login or logout, and the error redirect handed to every
     * identity-provider request.
     */
    private static final URI APP_MOUNT_URI = URI.create("/app");

    /**
     * Shared by every flow here: the login handler creates sessions, logout invalidates them, and
     * session details, permissions and the login audit look them up.
     */
    private final WebUiSessionManagerImpl sessions;

    /**
     * Starts empty and is filled by the first search request. search() pairs this reference with a
     * lock on it so the cache is built and started only once.
     */
    private final AtomicReference<ResourceSearchCache> searchResourceCache = new AtomicReference<>(null);

    /**
     * Rejects a null session manager at construction rather than on the first request.
     */
    WebUiRoutes(WebUiSessionManagerImpl sessions) {
        this.sessions = Objects.requireNonNull(sessions, "sessions cannot be null");
    }

    /**
     * Must be called to register the routes. Login, logout, session, GET permissions and
     * navigation are open routes so they work before anyone logs in; their handlers decide per
     * request what to return. POST permissions needs WRITE and search needs ACCESS. Every route
     * except navigation and search is marked nocache.
     */
    void mount(RouteGroup routes) {
        routes.newRoute("/login")
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(this::loginRedirect)
            .nocache()
            .mount();

        routes.newRoute("/logout")
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(this::logoutRedirect)
            .nocache()
            .mount();

        routes.newRoute("/session")
            .type("application/json")
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(this::getSessionDetails)
            .renderer(gson::toJson)
            .nocache()
            .mount();

        // The GET form reports the caller's own permissions through the static getPermissions and
        // ignores the response object; the POST form below instead tests the permission configs
        // sent in the body.
        routes.newRoute("/permissions")
            .method(HttpMethod.GET)
            .type("application/json")
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((req, res) -> getPermissions(req))
            .renderer(gson::toJson)
            .nocache()
            .mount();

        routes.newRoute("/permissions")
            .method(HttpMethod.POST)
            .type("application/json")
            .acceptedTypes("application/json")
            .requirePermission(PermissionType.WRITE)
            .handler(this::getPermissions)
            .renderer(gson::toJson)
            .nocache()
            .mount();

        // The handler already returns a filtered JsonObject; NavigationModelImpl.GSON only renders
        // that tree.
        routes.newRoute("/navigation")
            .type("application/json")
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(this::getNavigationModel)
            .renderer(NavigationModelImpl.GSON::toJson)
            .mount();

        // The "q" parameter is passed to ignoredFields, and search() reads it itself as the query
        // text. Each SearchResult becomes a JSON tree through this class's gson.
        routes.newRoute("/search")
            .type("application/json")
            .requirePermission(PermissionType.ACCESS)
            .itemListHandler(this::search)
            .ignoredFields("q")
            .itemSerializer((Function<SearchResult, JsonElement>) gson::toJsonTree)
            .mount();
    }

    /**
     * Permissions are computed first because every level of the navigation tree is filtered by
     * them. The result holds only a "sections" array.
     */
    private JsonObject getNavigationModel(RequestContext req, HttpServletResponse resp) {
        var permissions = getPermissions(req);
        var context = req.getGatewayContext();
        var wrm = context.getWebResourceManager();
        var navModel = wrm.getNavigationModel();
        return serializeModel(navModel, permissions, context);
    }

    private JsonObject serializeModel(
        NavigationModel model,
        PermissionResponse permissionResponse,
        GatewayContext context
    ) {
        var obj = new JsonObject();

        obj.add("sections", serializeSections(model.getSections(), permissionResponse, context));

        return obj;
    }

    /**
     * A section is written only if at least one of its categories passes the permission filter.
     * For example, a section whose two categories both need WRITE is left out when the caller's
     * write flag is false.
     */
    private JsonArray serializeSections(List<Section> sections, PermissionResponse permissions, GatewayContext context) {
        var array = new JsonArray();
        sections.forEach(section -> {
            var obj = new JsonObject();

            obj.addProperty("label", section.getLabel());

            // special case: the welcome category of the Home section is always allowed
            var allowedCategories = section.getCategories().stream().filter(c -> {
                // Label and key must both match exactly. Any other category whose required
                // permission is null is denied by isAllowed.
                if (Objects.equals(section.getLabel(), "Home") && Objects.equals(c.key(), "welcome")) {
                    return true;
                }
                return isAllowed(c.requiredPermission(), permissions);
            }).toList();

            obj.add("categories", serializeCategories(allowedCategories, permissions, context));

            // The check uses the categories that passed the permission filter, not the serialized
            // array, so a section can still appear with an empty categories list when none of its
            // allowed categories has an enabled page or a mount.
            if (!allowedCategories.isEmpty()) {
                array.add(obj);
            }
        });
        return array;
    }

    /**
     * Each category gets its key, its label and, if present, its mount. It is kept when at least
     * one page passes both the enabled test and the permission test, or when it has a mount.
     */
    private JsonArray serializeCategories(List<Category> categories, PermissionResponse permissions, GatewayContext context) {
        var array = new JsonArray();
        categories.forEach(category -> {
            var obj = new JsonObject();

            obj.addProperty("key", category.key());
            obj.addProperty("label", category.label());

            if (category.mount() != null) {
                obj.add("mount", gson.toJsonTree(category.mount(), Mount.class));
            }

            // special case for the welcome page
            if (Objects.equals(category.key(), "welcome") && category.requiredPermission() != null) {
                obj.addProperty("requiredPermission", category.requiredPermission().toString());
            }

            // A page needs both its enabled predicate to hold for this gateway context and
            // isAllowed to pass. A page with a null required permission is always dropped.
            var enabledPages = category.pages().stream()
                .filter(page -> page.enabled().test(context) && isAllowed(page.requiredPermission(), permissions))
                .toList();

            obj.add("pages", serializePages(enabledPages, context));

            // make categories that have a mount but no pages visible as well
            if (!enabledPages.isEmpty() || category.mount() != null) {
                array.add(obj);
            }
        });
        return array;
    }

    /**
     * Pages arrive already filtered. A title and a mount are written only when not null. The tabs
     * key is written whenever the page defines tabs, so a page whose tabs are all disabled gets an
     * empty array instead of no key.
     */
    private JsonArray serializePages(List<Page> pages, GatewayContext context) {
        var array = new JsonArray();

        pages.forEach(page -> {
            var obj = new JsonObject();

            obj.addProperty("label", page.label());
            if (page.title() != null) {
                obj.addProperty("title", page.title());
            }

            if (page.mount() != null) {
                obj.add("mount", gson.toJsonTree(page.mount(), Mount.class));
            }

            if (!page.tabs().isEmpty()) {
                var enabledTabs = page.tabs().stream().filter(tab -> tab.enabled().test(context)).toList();
                obj.add("tabs", serializeTabs(enabledTabs));
            }

            array.add(obj);
        });

        return array;
    }

    /**
     * Tabs have no permission check; only the enabled filter in serializePages applies to them. A
     * mount is written only when present.
     */
    private JsonArray serializeTabs(List<Tab> tabs) {
        var array = new JsonArray();
        tabs.forEach(tab -> {
            var obj = new JsonObject();

            obj.addProperty("label", tab.label());
            obj.addProperty("customHeader", tab.customHeader());
            if (tab.mount() != null) {
                obj.add("mount", gson.toJsonTree(tab.mount(), Mount.class));
            }

            array.add(obj);
        });
        return array;
    }

    /**
     * Maps a navigation item's required permission to the matching flag. A null requirement is
     * always denied. For example, READ with PermissionResponse(true, false, true) gives false.
     */
    public static boolean isAllowed(PermissionType navPermissionType, PermissionResponse requestPermissions) {
        if (navPermissionType != null) {
            return switch (navPermissionType) {
                case ACCESS -> requestPermissions.access();
                case READ -> requestPermissions.read();
                case WRITE -> requestPermissions.write();
            };
        } else {
            return false; // if no permission is set, deny
        }
    }

    /**
     * Fails with 500 when no identity provider is configured. Otherwise it builds a login request
     * in the per-request collection, audits the attempt and redirects the browser to the URI that
     * build() returns. The original request URI goes into the login request, and failures redirect
     * to /app.
     */
    private Void loginRedirect(RequestContext req, HttpServletResponse resp) throws Exception {
        SystemPropertiesManager sysProps = req.getGatewayContext().getSystemPropertiesManager();

        String idp = sysProps.getPropertyValue(GatewaySystemProperties.SystemIdentityProvider);
        if (StringUtils.isBlank(idp)) {
            // should never happen with the default configuration
            resp.sendError(500, "idp not specified");
            return null;
        }

        // The property may come back null; Boolean.TRUE.equals treats null as false, so a forced
        // login happens only when it is set to true.
        Boolean forceIdpAuth = sysProps.getPropertyValue(GatewaySystemProperties.ForceIdpAuth);
        boolean forceAuth = Boolean.TRUE.equals(forceIdpAuth);

        // This handler is only called later, when the identity provider answers; that is the point
        // where the session is created.
        LoginResponseHandler handler = new LoginResponseHandler();

        WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(req, resp);
        URI loginRequestUri = webAuthRequests.createLoginRequest()
            .setIdp(idp)
            .setApp("gateway")
            .setForceAuth(forceAuth)
            .setRequestUri(req.getRequestUri())
            .setNativeApp(false)
            .setErrorRedirectUri(APP_MOUNT_URI)
            .setHandler(handler)
            .build();

        // The actor is the user of any session that already exists for the request; on a first
        // login there is none, so the record says "Unknown".
        audit(
            req,
            auditContext -> {
                String actor = sessions.findSession(req)
                    .map(WebUiSession::getUserContext)
                    .flatMap(WebAuthUserContext::getWebAuthUser)
                    .map(WebAuthUser::getUserName)
                    .orElse("Unknown");

                return auditContext.toRecordBuilder()
                    .setActor(actor)
                    .setAction(LOGIN_REQUEST_AUDIT_ACTION)
                    .setActionTarget("Gateway")
                    .build();
            }
        );

        // The handler returns null because the redirect is the whole response.
        resp.sendRedirect(loginRequestUri.toString());
        return null;
    }

    /**
     * Invalidates the session first, so the local logout takes effect even if the identity
     * provider handoff below is skipped or fails. With no session it answers 401 and writes no
     * audit record. The user details are then read from the session object that invalidateSession
     * returned.
     */
    private Void logoutRedirect(RequestContext req, HttpServletResponse resp) throws Exception {
        WebUiSession session = sessions.invalidateSession(req, resp).orElse(null);
        if (session == null) {
            resp.sendError(401);
            return null;
        }

        String actor = session.getUserContext().getWebAuthUser()
            .map(WebAuthUser::getUserName)
            .orElse("Unknown");

        audit(
            req,
            auditContext -> auditContext.toRecordBuilder()
                .setActor(actor)
                .setAction(LOGOUT_REQUEST_AUDIT_ACTION)
                .setActionTarget("Gateway")
                .build()
        );

        // The identity provider that logged the user in, and the signed attributes document if the
        // user has one, are both handed to the provider's logout request.
        String idp = session.getUserContext().getIdp().orElse(null);
        String signedAttributesDocument = session.getUserContext().getWebAuthUser()
            .flatMap(WebAuthUser::getSignedAttributesDocument)
            .orElse(null);

        // Stays /app when no identity provider is recorded or when the provider cannot build a
        // logout request.
        URI redirect = APP_MOUNT_URI;

        if (StringUtils.isNotBlank(idp)) {
            // have the IdP handle the logout if it supports it
            WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(req, resp);
            URI requestUri = req.getRequestUri();

            // The actor and idp go into LogoutResponseHandler because the session is already gone
            // by the time the provider answers.
            try {
                redirect = webAuthRequests.createLogoutRequest()
                    .setIdp(idp)
                    .setApp("gateway")
                    .setRequestUri(requestUri)
                    .setHandler(new LogoutResponseHandler(actor, idp))
                    .setErrorRedirectUri(APP_MOUNT_URI)
                    .setSignedAttributesDocument(signedAttributesDocument)
                    .setNativeApp(false)
                    .build();

            } catch (UnsupportedOperationException e) {
                // An identity provider without logout support is not an error; the user is simply
                // sent to /app.
                log.debugf("IdP '%s' does not support logout", idp, e);
            }
        }

        resp.sendRedirect(redirect.toString());
        return null;
    }

    /**
     * Returns the user context and CSRF token only when a session exists and is still valid. In
     * every other case it sends 401 and returns a null body.
     */
    private SessionDetailsResponse getSessionDetails(RequestContext req, HttpServletResponse resp) throws IOException {
        Optional<? extends WebUiSession> optSession = sessions.findSession(req);
        if (optSession.isPresent()) {
            WebUiSession session = optSession.get();
            if (session.isValid()) {
                WebAuthUserContext userContext = session.getUserContext();
                String csrfToken = session.getCsrfToken();
                return new SessionDetailsResponse(userContext, csrfToken);
            }
        }

        resp.sendError(401);
        return null;
    }

    /**
     * Rendered by gson, so the JSON keys are userPayload and csrfToken, and the user context goes
     * through its registered adapter.
     */
    record SessionDetailsResponse(
        WebAuthUserContext userPayload,
        String csrfToken) {}

    /**
     * Each flag is true when any of its listed strategies grants access. Write is handled
     * differently from access and read. For a valid session it compares the session's security
     * levels with the WritePermissions system property; a null property or a missing or invalid
     * session counts as false. Otherwise only a token or security zone write grant makes write
     * true.
     */
    public static PermissionResponse getPermissions(RequestContext req) {
        SystemPropertiesManager props = req.getGatewayContext().getSystemPropertiesManager();
        PermissionsConfig writePermissions = props.getPropertyValue(GatewaySystemProperties.WritePermissions);

        // Example: for a valid session whose security levels satisfy WritePermissions, write is
        // true whatever the token and zone strategies say.
        boolean sessionWritePermissions = WebUiSession.find(req)
            .filter(Session::isValid)
            .map(WebUiSession::getUserContext)
            .map(WebAuthUserContext::getSecurityLevels)
                .map(
                    requestSecurityLevels -> writePermissions != null
                        && writePermissions.isAuthorized(requestSecurityLevels)
                ).orElse(false);

        // canAccess checks the strategies in list order and stops at the first one that grants.
        return new PermissionResponse(
            canAccess(req, List.of(
                WebUiSession.SESSION_ACCESS,
                ApiTokenManager.TOKEN_ACCESS,
                SecurityZoneAccessControlStrategy.ZONE_ACCESS)),
            canAccess(req, List.of(
                WebUiSession.SESSION_READ,
                ApiTokenManager.TOKEN_READ,
                SecurityZoneAccessControlStrategy.ZONE_READ)),
                // For session requests, check if the user has the required permissions
                sessionWritePermissions
                || canAccess(req, List.of(ApiTokenManager.TOKEN_WRITE, SecurityZoneAccessControlStrategy.ZONE_WRITE))
        );
    }

    /**
     * Permission configs requested for each permission type.
     *
     * @param access permission config required for ACCESS.
     * @param read permission config required for READ.
     * @param write permission config required for WRITE.
     */
    private record PermissionRequest(PermissionsConfig access,
                                     PermissionsConfig read,
                                     PermissionsConfig write) {
        /**
         * Generates a set of permission configs for the given permission requirement.
         *
         * @param permissionType The permission requirement to evaluate.
         * @return A set of permission configs for the given permission requirement.
         */
        private Set<PermissionsConfig> getRequiredPermissions(PermissionType permissionType) {
            // Each level also accepts the configs of the levels above it. For example, ACCESS with
            // configs A, R and W gives {A, R, W}, and READ gives {R, W}. Set.copyOf removes
            // duplicates, so identical read and write configs give a set of one for READ. It also
            // rejects null elements, which is why the POST handler checks all three configs first.
            List<PermissionsConfig> requiredPermissions = switch (permissionType) {
                // For access permissions, return all the permissions
                case ACCESS -> List.of(access, read, write);
                // For read permissions, return read and write permissions
                case READ -> List.of(read, write);
                // For write, return just the write permissions
                case WRITE -> List.of(write);
            };

            return Set.copyOf(requiredPermissions);
        }
    }

    /**
     * WebUiSessionAccessControl whose required permissions come from the permission request.
     */
    private static class TestWebUiSessionAccessControl extends WebUiSession.WebUiSessionAccessControl {

        private final PermissionRequest permissionRequest;

        /**
         * permissionType is passed to the parent class, which keeps it in the inherited field that
         * getRequiredPermissions reads below.
         */
        private TestWebUiSessionAccessControl(PermissionType permissionType, PermissionRequest permissionRequest) {
            super(permissionType);
            this.permissionRequest = Objects.requireNonNull(permissionRequest, "permissionRequest cannot be null");
        }

        /**
         * Replaces the route's own required permissions with those taken from the request body, so
         * the session check runs against configs chosen by the caller.
         */
        @Override
        protected Set<PermissionsConfig> getRequiredPermissions(RequestContext context) {
            return permissionRequest.getRequiredPermissions(permissionType);
        }
    }

    /**
     * TokenAccessControl whose required permissions come from the permission request.
     */
    private static class TestApiTokenAccessControlStrategy extends ApiTokenManager.TokenAccessControl {
        private final PermissionRequest permissionRequest;

        /**
         * Same change as the session variant: the API token check runs against the configs from
         * the permission request.
         */
        private TestApiTokenAccessControlStrategy(PermissionType permissionType, PermissionRequest permissionRequest) {
            super(permissionType);
            this.permissionRequest = Objects.requireNonNull(permissionRequest, "permissionRequest cannot be null");
        }

        protected Set<PermissionsConfig> getRequiredPermissions(RequestContext context) {
            return permissionRequest.getRequiredPermissions(permissionType);
        }
    }

    /**
     * Same change again for the security zone check, so all three strategy kinds read their
     * requirements from one PermissionRequest.
     */
    private static class TestSecurityZoneAccessControlStrategy extends SecurityZoneAccessControlStrategy {
        private final PermissionRequest permissionRequest;

        private TestSecurityZoneAccessControlStrategy(PermissionType permissionType, PermissionRequest permissionRequest) {
            super(permissionType);
            this.permissionRequest = Objects.requireNonNull(permissionRequest, "permissionRequest cannot be null");
        }

        @Override
        protected Set<PermissionsConfig> getRequiredPermissions(RequestContext context) {
            return permissionRequest.getRequiredPermissions(permissionType);
        }
    }

    /**
     * Provides a mechanism to query the current permissions based on the route access permission paths.
     *
     * @return permissions based on the request.
     */
    private PermissionResponse getPermissions(RequestContext req, HttpServletResponse resp) throws IOException {
        // Steps run in order: parse the body as JSON, map it to PermissionRequest, then check that
        // the object and each of its three configs are not null. The first failure sends 400 and
        // returns null. The null checks must come first because List.of and Set.copyOf in
        // getRequiredPermissions reject null elements.
        HttpServletRequest request = req.getRequest();
        BufferedReader reader = request.getReader();

        JsonElement permissionRequestJsonElement;
        try {
            // Malformed JSON raises JsonParseException and becomes a 400 instead of a server
            // error.
            permissionRequestJsonElement = JsonParser.parseReader(reader);
        } catch (JsonParseException e) {
            log.debug("Unable to parse permission request JSON", e);
            resp.sendError(400);
            return null;
        }

        PermissionRequest permissionRequest;
        try {
            // Any exception from deserialization, including ones thrown by the registered
            // PermissionsConfig adapter, is turned into a 400.
            permissionRequest = gson.fromJson(permissionRequestJsonElement, PermissionRequest.class);
        } catch (Exception e) {
            log.debug("Unable to deserialize permission request", e);
            resp.sendError(400);
            return null;
        }

        // A body that maps to no object at all is rejected here, before its fields are read.
        if (permissionRequest == null) {
            log.debug("Permission request is null");
            resp.sendError(400);
            return null;
        }

        if (permissionRequest.access == null) {
            log.debug("Access permissions are null");
            resp.sendError(400);
            return null;
        }

        if (permissionRequest.read == null) {
            log.debug("Read permissions are null");
            resp.sendError(400);
            return null;
        }

        if (permissionRequest.write == null) {
            log.debug("Write permissions are null");
            resp.sendError(400);
            return null;
        }

        // Each level has one strategy of each kind, all sharing the same request. The level's flag
        // is true if any of the three grants access against the configs for that level.
        List<AccessControlStrategy> accessStrategies = List.of(
            new TestWebUiSessionAccessControl(PermissionType.ACCESS, permissionRequest),
            new TestApiTokenAccessControlStrategy(PermissionType.ACCESS, permissionRequest),
            new TestSecurityZoneAccessControlStrategy(PermissionType.ACCESS, permissionRequest)
        );

        List<AccessControlStrategy> readStrategies = List.of(
            new TestWebUiSessionAccessControl(PermissionType.READ, permissionRequest),
                new TestApiTokenAccessControlStrategy(PermissionType.READ, permissionRequest),
                new TestSecurityZoneAccessControlStrategy(PermissionType.READ, permissionRequest)
        );

        List<AccessControlStrategy> writeStrategies = List.of(
            new TestWebUiSessionAccessControl(PermissionType.WRITE, permissionRequest),
                new TestApiTokenAccessControlStrategy(PermissionType.WRITE, permissionRequest),
                new TestSecurityZoneAccessControlStrategy(PermissionType.WRITE, permissionRequest)
        );

        return new PermissionResponse(
                canAccess(req, accessStrategies),
                canAccess(req, readStrategies),
                canAccess(req, writeStrategies)
        );
    }

    /**
     * Only RouteAccess.GRANTED counts; every other result counts as false. An empty list gives
     * false.
     */
    private static boolean canAccess(RequestContext req, List<AccessControlStrategy> strategies) {
        return strategies.stream().anyMatch(strategy -> strategy.canAccess(req) == RouteAccess.GRANTED);
    }

    /**
     * Rendered as a JSON object with the keys access, read and write. isAllowed also uses it to
     * filter navigation.
     */
    public record PermissionResponse(
        boolean access,
        boolean read,
        boolean write) {}

    /**
     * An inner, non-static class so it can reach sessions and log. It reads the identity provider
     * from system properties again when the answer arrives, and gives an empty Optional if none is
     * set.
     */
    private class LoginResponseHandler implements WebAuthRequestCollection.LoginResponseHandler {
        @Override
        public @NonNull Optional<String> getIdentityProvider(@NonNull RequestContext req) {
            SystemPropertiesManager sysProps = req.getGatewayContext().getSystemPropertiesManager();

            String idp = sysProps.getPropertyValue(GatewaySystemProperties.SystemIdentityProvider);
            return Optional.ofNullable(idp);
        }

        @Override
        public @NonNull URI doHandle(
            @NonNull RequestContext requestContext,
            @NonNull HttpServletResponse response,
            @NonNull WebAuthUserContext webAuthUserContext
        ) {
            // The session is created only here, after the identity provider has answered, and its
            // ID is logged at debug level.
            WebUiSession session = sessions.createSession(requestContext, response, webAuthUserContext);
            log.debugf("Created session with ID '%s'", session.getId());

            audit(
                requestContext,
                auditContext -> {
                    // The audit record names the user from the context just returned by the
                    // identity provider, or "Unknown" if it has none.
                    String username = webAuthUserContext.getWebAuthUser()
                        .map(WebAuthUser::getUserName)
                        .orElse("Unknown");

                    return auditContext.toRecordBuilder()
                        .setActor(username)
                        .setAction(LOGIN_RESPONSE_AUDIT_ACTION)
                        .setActionTarget("Gateway")
                        .build();
                }
            );

            // The browser is sent to /app once login is complete.
            return APP_MOUNT_URI;
        }
    }

    /**
     * Holds the actor and idp captured before the session was invalidated. It is built only after
     * idp was checked to be non-blank, so Optional.of always has a value here.
     */
    private static class LogoutResponseHandler implements WebAuthRequestCollection.LogoutResponseHandler {

        final String actor;
        final String idp;

        LogoutResponseHandler(String actor, String idp) {
            this.actor = actor;
            this.idp = idp;
        }

        @Override
        public @NonNull Optional<String> getIdentityProvider(@NonNull RequestContext requestContext) {
            // always return idp given that logout only happens in an authenticated flow
            return Optional.of(idp);
        }

        @Override
        public @NonNull URI doHandle(
            @NonNull RequestContext requestContext,
            @NonNull HttpServletResponse response,
            @NonNull WebAuthUserContext webAuthUserContext
        ) {
            // Audits with the stored actor rather than the webAuthUserContext argument, so the
            // response record names the same user as the request record.
            audit(
                requestContext,
                auditContext -> auditContext.toRecordBuilder()
                    .setActor(actor)
                    .setAction(LOGOUT_RESPONSE_AUDIT_ACTION)
                    .setActionTarget("Gateway")
                    .build()
            );

            return APP_MOUNT_URI;
        }
    }

    /**
     * Does nothing when there is no gateway audit profile; the delegate is not even called then,
     * so its actor lookup is skipped. Otherwise the context carries a path built from "sys" and
     * the gateway system name, plus the caller's remote host, and the delegate turns that context
     * into the record.
     */
    private static void audit(RequestContext request, Function<AuditContext, AuditRecord> delegate) {
        AuditManager auditManager = request.getGatewayContext().getAuditManager();

        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            QualifiedPath path = QualifiedPath.of(
                "sys",
                request.getGatewayContext().getSystemPropertiesManager().getSystemName()
            );

            var auditContextBuilder = AuditContext.unknown(0).get()
                .toContextBuilder()
                .setPath(path)
                .setScope(1);

            auditContextBuilder.setHost(request.getRequest().getRemoteHost());
            gatewayAuditProfile.audit(delegate.apply(auditContextBuilder.build()));
        }
        // if there is no gateway audit profile, ignore audit request
    }

    /**
     * Uses double-checked locking. The lock is taken only while the cache is missing, and the
     * value is read again inside the lock. The cache is started before it is published, so a
     * second thread that waited on the lock finds a started cache. The cache is built even for a
     * blank query.
     */
    private List<SearchResult> search(RequestContext req, HttpServletResponse resp) {
        // load resource search cache if required
        ResourceSearchCache cache = searchResourceCache.get();
        if (cache == null) {
            synchronized (searchResourceCache) {
                cache = searchResourceCache.get();
                if (cache == null) {
                    cache = new ResourceSearchCache(req.getGatewayContext().getConfigurationManager());
                    cache.startup();
                    searchResourceCache.set(cache);
                }
            }
        }

        String query = req.getParameter("q");
        // A missing or blank q returns an empty list without running a search.
        if (StringUtils.isBlank(query)) {
            return Collections.emptyList();
        }

        SearchHelper helper = new SearchHelper(req.getGatewayContext(), cache, req, query);
        // Results are sorted by SearchResult's natural ordering before being returned.
        return helper.search()
            .sorted()
            .toList();
    }

    /**
     * Writes a StringPath as a plain JSON string from its toString, not as an object with fields.
     */
    private static class StringPathSerializer implements JsonSerializer<StringPath> {
        @Override
        public JsonElement serialize(StringPath stringPath, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(stringPath.toString());
        }
    }
}
