/*
 * Registers the gateway HTTP routes behind identity provider configuration: reading IdP metadata
 * from a URL or an uploaded body, running test logins and logouts against a named IdP, returning a
 * test session's data as JSON, and upgrading an IdpAdapterConfig. Test logins live in per-browser
 * collections created by a private session manager, and each collection maps an IdP name and a
 * state to a WebAuthSession. The login route redirects to the IdP, and the login response handler
 * stores the new session under its state before redirecting to the test-login page with that
 * state. The data and logout routes then find the session by name and state, and logout removes
 * and shuts it down.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;
import com.google.common.net.MediaType;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSession;
import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSessionManager;
import com.garvozo.ignition.gateway.auth.session.SessionCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionInstanceCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCacheConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCookieConfig;
import com.garvozo.ignition.gateway.auth.util.URIUtils;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.dataroutes.SecurityZoneAccessControlStrategy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.InstantSource;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Level;

public class IdentityProviderConfigRoutes {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.IdentityProviderConfigRoutes");
    private static final String BASE_PAGE_URL = "/app/platform/security/idps";
    /**
     * The first placeholder takes the path-escaped IdP name and the second the form-encoded state,
     * so name "My IdP" and state "a b" give
     * "/app/platform/security/idps/My%20IdP/test-login?state=a+b".
     */
    private static final String TEST_LOGIN_PAGE_URL = "/app/platform/security/idps/%s/test-login?state=%s";
    private static final String TEST_LOGOUT_PAGE_URL = "/app/platform/security/idps/%s/test-logout";

    /**
     * Only testLoginData uses this instance, to serialize a session's WebAuthSessionContext with
     * the registered adapters.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(WebAuthUser.class, new WebAuthUser.GsonAdapter())
        .registerTypeAdapter(WebAuthSessionContext.class, new WebAuthSessionContextGsonAdapter())
        .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter(true))
        .create();

    /**
     * Shared by the login and logout response handlers and by TestWebAuthRequestContext, so one
     * manager holds the test sessions for every browser that uses these routes.
     */
    private final TestWebAuthSessionCollectionManager testWebAuthSessionCollectionManager;

    public IdentityProviderConfigRoutes(IgnitionGateway gateway) {
        testWebAuthSessionCollectionManager = createTestWebAuthSessionCollectionManager(
            Objects.requireNonNull(gateway, "gateway cannot be null")
        );
    }

    /**
     * Builds the manager from the gateway's random source, clock and ticker. Cache settings come
     * from system properties under the "ignition.testWebAuthSessions" name, and the cookie
     * settings are named "idp-test" with path "/" and no extra attributes.
     */
    private static TestWebAuthSessionCollectionManager createTestWebAuthSessionCollectionManager(IgnitionGateway gateway) {
        RandomGenerator random = gateway.getRandom();
        InstantSource clock = gateway.getClock();
        LongSupplier ticker = gateway.getTicker();
        SessionManagerContext context = SessionManagerContext.builder()
            .setGatewayContext(gateway)
            .setLog(LOG)
            .setRandom(random)
            .setClock(clock)
            .setTicker(ticker)
            .build();

        SessionManagerCacheConfig cacheConfig = SessionManagerCacheConfig.fromSystemProperties(
            "ignition.testWebAuthSessions"
        );

        SessionManagerCookieConfig cookieConfig = new SessionManagerCookieConfig("idp-test", "/", Collections.emptyMap());

        SessionManagerConfig config = new SessionManagerConfig(cacheConfig, cookieConfig);

        return new TestWebAuthSessionCollectionManager(context, config);
    }

    /**
     * Nulls are serialized, so a null member of the response object is written out instead of
     * dropped, and the output is indented.
     */
    private static final Gson UPGRADE_GSON = new GsonBuilder()
        .serializeNulls()
        .setPrettyPrinting()
        .registerTypeAdapter(UpgradeResponse.class, new UpgradeResponseJsonSerializer())
        .create();

    /**
     * Dropping the parameters turns "application/json; charset=utf-8" into plain
     * "application/json", which upgrade matches against each Accept entry.
     */
    private static final MediaType APPLICATION_JSON = MediaType.JSON_UTF_8.withoutParameters();

    /**
     * Must be called on a route group before any of these endpoints answer. The metadata and
     * upgrade routes require write permission, and the three test routes use the listed access
     * control strategies.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/identity-providers/metadata/:type")
            .method(HttpMethod.POST)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .handler(IdentityProviderConfigRoutes::metadata)
            .nocache()
            .mount();

        // WebUI session, API token or Zones write access.
        AccessControlStrategy customWebUiWriteAccessControlStrategy = new WebUiSession.WebUiSessionAccessControl(PermissionType.WRITE);

        // There is no :state segment here, so the adapter is built with stateRequired false and
        // the request may arrive without a state.
        routes.newRoute("/identity-providers/test/:name/login")
            .method(HttpMethod.GET)
            .accessControl(customWebUiWriteAccessControlStrategy)
            .accessControl(ApiTokenManager.TOKEN_WRITE)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_WRITE)
            .handler(new TestWebAuthRouteHandlerAdapter(this::testLogin, false))
            .nocache()
            .mount();

        // The state in the path selects which stored test session to log out, and the adapter
        // rejects a blank state with 400.
        routes.newRoute("/identity-providers/test/:name/logout/:state")
            .method(HttpMethod.GET)
            .accessControl(customWebUiWriteAccessControlStrategy)
            .accessControl(ApiTokenManager.TOKEN_WRITE)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_WRITE)
            .handler(new TestWebAuthRouteHandlerAdapter(this::testLogout, true))
            .nocache()
            .mount();

        // Answers with the JSON-encoded context of the session stored under this name and state,
        // or 404 when there is none.
        routes.newRoute("/identity-providers/test/:name/data/:state")
            .method(HttpMethod.GET)
            .type("application/json")
            .accessControl(customWebUiWriteAccessControlStrategy)
            .accessControl(ApiTokenManager.TOKEN_WRITE)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_WRITE)
            .handler(new TestWebAuthRouteHandlerAdapter(IdentityProviderConfigRoutes::testLoginData, true))
            .nocache()
            .mount();

        // Besides the declared accepted type, upgrade checks the Accept header itself and answers
        // 406 when no entry covers JSON.
        routes.newRoute("/identity-providers/upgrade")
            .method(HttpMethod.POST)
            .type("application/json")
            .acceptedTypes("application/json")
            .requirePermission(PermissionType.WRITE)
            .handler(IdentityProviderConfigRoutes::upgrade)
            .nocache()
            .mount();
    }

    /**
     * The type parameter captures the wildcard of IdentityProviderType<?>, so the settings parsed
     * by a type are encoded by that same type. Any exception from parsing is logged, turned into a
     * 400, and the method returns null. On success it returns the type's JSON encoding of the
     * settings.
     */
    private static <S> JsonElement parseMetadata(
        HttpServletResponse res,
        IdentityProviderType<S> identityProviderType,
        Reader reader
    ) throws IOException {
        S settings;
        try {
            settings = identityProviderType.parseMetadata(reader);
        } catch (Exception e) {
            String message = "Unable to parse IdP metadata";
            LOG.error(message, e);
            res.sendError(400, message);
            return null;
        }

        return identityProviderType.encode(settings);
    }

    /**
     * Reads the "type" path parameter and the "src" parameter. Blank type gives 400, an unknown
     * type 404, and any src other than "url" or "file", including none, 400. With "file" the
     * request body itself is the metadata. With "url" the body names a URL whose response is
     * fetched and parsed.
     */
    private static JsonElement metadata(RequestContext req, HttpServletResponse res) throws IOException {
        String type = req.getParameter("type");

        if (StringUtils.isBlank(type)) {
            res.sendError(400, "Missing required path parameter 'type'");
            return null;
        }

        IgnitionGateway gateway = IgnitionGateway.get();

        Optional<IdentityProviderType<?>> optIdentityProviderType =
            gateway.getIdentityProviderManager().getExtensionPointCollection().getType(type);

        if (optIdentityProviderType.isEmpty()) {
            res.sendError(404, "Identity provider type not found");
            return null;
        }

        IdentityProviderType<?> identityProviderType = optIdentityProviderType.get();

        String src = req.getParameter("src");

        if ("url".equals(src)) {
            URI uri;
            try {
                // The body must be a JSON object with a string member "url". A non-object body, a
                // missing member or an invalid URI all throw here and end in a 400.
                JsonObject jsonObject = JsonParser.parseReader(req.getRequest().getReader()).getAsJsonObject();
                uri = new URI(jsonObject.get("url").getAsString());
            } catch (Exception e) {
                String message = "Unable to read URL from request";
                LOG.debug(message, e);
                res.sendError(400, message);
                return null;
            }

            // Plain http URLs are still fetched; they only produce a warning, which goes through
            // LogUtil.logOncePerMinute.
            if (!URIUtils.isHttpsUri(uri)) {
                LogUtil.logOncePerMinute(
                    LOG,
                    Level.WARN,
                    String.format("Fetching IdP metadata from insecure URL '%s'. It is recommended to use a secure https:// URL", uri)
                );
            }

            HttpClient httpClient = gateway.getHttpClientManager().getHttpClient();

            HttpUriRequest httpUriRequest = RequestBuilder.get(uri)
                .build();

            HttpResponse httpResponse = httpClient.execute(httpUriRequest);

            HttpEntity responseEntity = httpResponse.getEntity();

            // The charset comes from the response entity's content type. When the type names no
            // charset, getCharset gives null, the Optional becomes empty, and UTF-8 is used.
            Charset charset = Optional.of(responseEntity)
                .map(ContentType::getOrDefault)
                .map(ContentType::getCharset)
                .orElse(StandardCharsets.UTF_8);

            // Try-with-resources closes the reader and the response stream whether parsing
            // succeeds or fails.
            try (InputStream content = responseEntity.getContent(); Reader reader = new InputStreamReader(content, charset)) {
                return parseMetadata(res, identityProviderType, reader);
            }
        } else if ("file".equals(src)) {
            Reader reader = req.getRequest().getReader();
            return parseMetadata(res, identityProviderType, reader);
        } else {
            res.sendError(400, "Unsupported path parameter 'src'");
            return null;
        }
    }

    /**
     * Creates one TestWebAuthSessionCollection per session id that the base manager assigns.
     * getOrCreate wraps the request and response in a SessionCreationContext, and the handlers
     * call findSession when they only need to look up a session.
     */
    private static class TestWebAuthSessionCollectionManager extends AbstractDefaultSessionManager<SessionCreationContext, TestWebAuthSessionCollectionManager, TestWebAuthSessionCollection> {
        private TestWebAuthSessionCollectionManager(SessionManagerContext context, SessionManagerConfig config) {
            super(context, config);
        }

        @Override
        protected TestWebAuthSessionCollection createSessionInstance(
            SessionInstanceCreationContext<SessionCreationContext> instanceCreationContext
        ) {
            String id = instanceCreationContext.id();
            return new TestWebAuthSessionCollection(this, id);
        }

        private TestWebAuthSessionCollection getOrCreate(RequestContext requestContext, HttpServletResponse response) {
            SessionCreationContext creationContext = new SessionCreationContext(requestContext, response);
            return getOrCreateSession(creationContext);
        }
    }

    /**
     * Holds one browser's test sessions. The table is backed by a TreeMap and LinkedHashMaps,
     * which are not thread-safe, so every access goes through the read-write lock. Rows are kept
     * in case-insensitive name order, so "Okta" and "okta" share one row. Within a row, state keys
     * are case-sensitive and kept in insertion order.
     */
    private static class TestWebAuthSessionCollection extends AbstractDefaultSession<TestWebAuthSessionCollectionManager> {
        private final ReadWriteLock readWriteLock;
        // Test sessions keyed by IdP name (case-insensitive) and state.
        private final Table<String, String, WebAuthSession> table;

        private TestWebAuthSessionCollection(TestWebAuthSessionCollectionManager manager, String id) {
            super(manager, id);
            this.readWriteLock = new ReentrantReadWriteLock();
            this.table = Tables.newCustomTable(
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER),
                LinkedHashMap::new
            );
        }

        /**
         * Reads share the read lock, and an absent name or state gives an empty Optional.
         */
        public Optional<WebAuthSession> get(String name, String state) {
            WebAuthSession webAuthSession;
            readWriteLock.readLock().lock();
            try {
                webAuthSession = table.get(name, state);
            } finally {
                readWriteLock.readLock().unlock();
            }
            return Optional.ofNullable(webAuthSession);
        }

        /**
         * Returns the session that was previously stored under the same name and state, so the
         * caller can shut down the one it replaced.
         */
        public Optional<WebAuthSession> put(String name, String state, WebAuthSession value) {
            WebAuthSession webAuthSession;
            readWriteLock.writeLock().lock();
            try {
                webAuthSession = table.put(name, state, value);
            } finally {
                readWriteLock.writeLock().unlock();
            }
            return Optional.ofNullable(webAuthSession);
        }

        /**
         * The removed session is handed to the caller, who becomes responsible for shutting it
         * down.
         */
        public Optional<WebAuthSession> remove(String name, String state) {
            WebAuthSession webAuthSession;
            readWriteLock.writeLock().lock();
            try {
                webAuthSession = table.remove(name, state);
            } finally {
                readWriteLock.writeLock().unlock();
            }
            return Optional.ofNullable(webAuthSession);
        }

        /**
         * Copies and clears the table while holding the write lock, then shuts the sessions down
         * after releasing it, so their shutdown work never runs while the lock is held.
         */
        @Override
        protected void onShutdown() {
            List<WebAuthSession> webAuthSessions;
            readWriteLock.writeLock().lock();
            try {
                webAuthSessions = List.copyOf(table.values());
                table.clear();
            } finally {
                readWriteLock.writeLock().unlock();
            }
            webAuthSessions.forEach(WebAuthSession::shutdown);
        }
    }

    /**
     * Base for the login and logout handlers; it carries the IdP name that the test was started
     * for.
     */
    private abstract static class TestWebAuthResponseHandler implements WebAuthRequestCollection.WebAuthResponseHandler {
        final String name;

        private TestWebAuthResponseHandler(String name) {
            this.name = name;
        }
    }

    /**
     * Called with the IdP's login response. It computes the security zones for the remote client
     * and builds and starts a WebAuthSession for the named IdP. It passes that session the
     * response, stores it in this browser's collection under the response's state, and redirects
     * to the test-login page.
     */
    private class TestLoginWebAuthResponseHandler extends TestWebAuthResponseHandler {
        private TestLoginWebAuthResponseHandler(String name) {
            super(name);
        }

        @Override
        public URI handle(
            RequestContext requestContext,
            HttpServletResponse response,
            WebAuthResponseContext webAuthResponseContext
        ) {
            HttpServletRequest request = requestContext.getRequest();
            GatewayContext gatewayContext = requestContext.getGatewayContext();

            // The traits describe the current browser request: its remote address and host,
            // whether the connection is secure, direct, and in gateway scope. The zone manager
            // uses them to pick the zones handed to the new session.
            IdentityTraits identityTraits = IdentityTraits.newBuilder()
                .ipAddress(request.getRemoteAddr())
                .hostName(request.getRemoteHost())
                .isDirect(true)
                .isSecure(request.isSecure())
                .gatewayScope()
                .build();

            ImmutableCollection<String> securityZones = gatewayContext.getSecurityZoneManager()
                .getZonesFor(identityTraits)
                .stream()
                .collect(ImmutableSet.toImmutableSet());

            // Create a new, temporary WebAuthSession.
            // Use the gateway IdP manager so that we can make the requests against the name specified.
            WebAuthSession webAuthSession = new WebAuthSession(
                name,
                IgnitionGateway.get().getIdentityProviderManager(),
                securityZones
            );

            // Manually start the web auth session.
            webAuthSession.startup();

            webAuthSession.onLoginResponse(webAuthResponseContext);

            String state = webAuthResponseContext.webAuthState().state();

            // getOrCreate makes the browser's collection if it does not exist yet. If a session
            // was already stored under the same name and state, put returns it and it is shut down
            // here.
            testWebAuthSessionCollectionManager.getOrCreate(requestContext, response)
                .put(name, state, webAuthSession)
                .ifPresent(WebAuthSession::shutdown);

            // The name is escaped as a path segment and the state is URL-encoded as a query value,
            // which keeps a state such as "x&y" from splitting the query string.
            String redirectUri = String.format(
                TEST_LOGIN_PAGE_URL,
                UrlEscapers.urlPathSegmentEscaper().escape(name),
                URLEncoder.encode(state, StandardCharsets.UTF_8)
            );

            return URI.create(redirectUri);
        }
    }

    /**
     * Called with the IdP's logout response. The state is the one captured when testLogout started
     * the request. When this browser has a collection that holds the session, the session is
     * removed, given the response, and shut down. The redirect to the test-logout page happens in
     * every case.
     */
    private class TestLogoutWebAuthResponseHandler extends TestWebAuthResponseHandler {
        private final String state;

        private TestLogoutWebAuthResponseHandler(String name, String state) {
            super(name);
            this.state = state;
        }

        @Override
        public URI handle(
            RequestContext requestContext,
            HttpServletResponse response,
            WebAuthResponseContext webAuthResponseContext
        ) {
            Optional<TestWebAuthSessionCollection> optSessions =
                testWebAuthSessionCollectionManager.findSession(requestContext);
            if(optSessions.isPresent()) {
                TestWebAuthSessionCollection sessions = optSessions.get();
                Optional<WebAuthSession> optWebAuthSession = sessions.remove(name, state);
                if (optWebAuthSession.isPresent()) {
                    WebAuthSession webAuthSession = optWebAuthSession.get();
                    webAuthSession.onLogoutResponse(webAuthResponseContext);
                    webAuthSession.shutdown();
                }
            }

            String redirectUri = String.format(
                TEST_LOGOUT_PAGE_URL,
                UrlEscapers.urlPathSegmentEscaper().escape(name)
            );

            return URI.create(redirectUri);
        }
    }

    /**
     * Passes the validated path parameters to the test handlers. The name is required, while the
     * state is null for the login route.
     */
    private class TestWebAuthRequestContext {
        private final RequestContext requestContext;
        private final String name;
        private final String state;

        private TestWebAuthRequestContext(RequestContext requestContext, String name, String state) {
            this.requestContext = Objects.requireNonNull(requestContext, "requestContext cannot be null");
            this.name = Objects.requireNonNull(name, "name cannot be null");
            this.state = state;
        }

        private RequestContext getRequestContext() {
            return requestContext;
        }

        private String getName() {
            return name;
        }

        private Optional<String> getState() {
            return Optional.ofNullable(state);
        }

        /**
         * Yields empty when there is no state, when findSession finds no collection for this
         * request, or when the collection has no entry for this name and state. Unlike
         * getOrCreate, it never creates a collection.
         */
        private Optional<WebAuthSession> getWebAuthSession() {
            return Optional.ofNullable(state)
                .flatMap(s -> testWebAuthSessionCollectionManager.findSession(requestContext)
                    .flatMap(testWebAuthSessionCollection -> testWebAuthSessionCollection.get(name, s))
                );
        }
    }

    @FunctionalInterface
    private interface TestWebAuthRouteHandler {
        /**
         * Same contract as RouteHandler, except that the handler receives the name and state
         * already checked by the adapter.
         */
        Object handle(TestWebAuthRequestContext requestContext, HttpServletResponse response) throws Exception;
    }

    /**
     * Checks the path parameters before the delegate runs. A blank name always gives a bare 400,
     * and a blank state gives 400 only when stateRequired is set. If the state is not required it
     * is passed through as given, which may be null or blank.
     */
    private class TestWebAuthRouteHandlerAdapter implements RouteHandler {
        private final TestWebAuthRouteHandler delegate;
        private final boolean stateRequired;

        private TestWebAuthRouteHandlerAdapter(TestWebAuthRouteHandler delegate, boolean stateRequired) {
            this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
            this.stateRequired = stateRequired;
        }

        @Override
        public Object handle(RequestContext req, HttpServletResponse res) throws Exception {
            String name = req.getParameter("name");
            if (StringUtils.isBlank(name)) {
                res.sendError(400);
                return null;
            }

            String state = req.getParameter("state");
            if (stateRequired && StringUtils.isBlank(state)) {
                res.sendError(400);
                return null;
            }

            return delegate.handle(new TestWebAuthRequestContext(req, name, state), res);
        }
    }

    /**
     * Starts a test login: it builds a non-native, non-forced login request for the named IdP with
     * TestLoginWebAuthResponseHandler and redirects the browser to the URI that results. Errors
     * during the flow send the browser back to the IdP list page. It returns null because the
     * redirect is the whole response.
     */
    private Void testLogin(TestWebAuthRequestContext req, HttpServletResponse res) throws Exception {
        RequestContext requestContext = req.getRequestContext();

        // Create or reactivate the web auth request collection for the current WebUI HTTP session.
        WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(requestContext, res);

        String name = req.getName();

        URI requestUri = requestContext.getRequestUri();

        TestWebAuthResponseHandler webAuthResponseHandler = new TestLoginWebAuthResponseHandler(name);

        URI redirectUri = webAuthRequests.createLoginRequest()
            .setIdp(name)
            .setApp("gateway")
            .setRequestUri(requestUri)
            .setHandler(webAuthResponseHandler)
            .setErrorRedirectUri(URI.create(BASE_PAGE_URL))
            .setNativeApp(false)
            .setForceAuth(false)
            .build();

        res.sendRedirect(redirectUri.toString());

        return null;
    }

    private Void testLogout(TestWebAuthRequestContext req, HttpServletResponse res) throws Exception {
        RequestContext requestContext = req.getRequestContext();

        // Create or reactivate the web auth request collection for the current WebUI HTTP session.
        WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(requestContext, res);

        String name = req.getName();

        URI requestUri = requestContext.getRequestUri();

        // The adapter for this route is built with stateRequired true, so a non-blank state is
        // present by the time this runs.
        String state = req.getState().orElseThrow(() -> new IllegalStateException("Missing state"));

        TestWebAuthResponseHandler webAuthResponseHandler = new TestLogoutWebAuthResponseHandler(name, state);

        // The session is only looked up here. It is removed later, by
        // TestLogoutWebAuthResponseHandler, once the IdP's logout response arrives.
        WebAuthSession webAuthSession = req.getWebAuthSession().orElse(null);
        if (webAuthSession == null) {
            res.sendError(404);
            return null;
        }

        // The session's logout result, when present, becomes the signed attributes document of the
        // logout request, and otherwise null is passed.
        String signAttributesDocument = webAuthSession.logout().orElse(null);

        URI redirectUri;
        try {
            redirectUri = webAuthRequests.createLogoutRequest()
                .setIdp(name)
                .setApp("gateway")
                .setRequestUri(requestUri)
                .setHandler(webAuthResponseHandler)
                .setErrorRedirectUri(URI.create(BASE_PAGE_URL))
                .setSignedAttributesDocument(signAttributesDocument)
                .setNativeApp(false)
                .build();
        } catch (UnsupportedOperationException e) {
            // When the builder throws UnsupportedOperationException, no IdP round trip happens and
            // the browser goes straight to the test-logout page.
            redirectUri = URI.create(String.format(TEST_LOGOUT_PAGE_URL, UrlEscapers.urlPathSegmentEscaper().escape(name)));
        }

        res.sendRedirect(redirectUri.toString());

        return null;
    }

    /**
     * Answers with the stored session's context as a JSON string, or 404 when getWebAuthSession
     * finds nothing for this name and state.
     */
    private static Object testLoginData(TestWebAuthRequestContext req, HttpServletResponse res) throws IOException {
        WebAuthSession webAuthSession = req.getWebAuthSession().orElse(null);
        if (webAuthSession == null) {
            res.sendError(404);
            return null;
        }

        return GSON.toJson(webAuthSession.getContext(), WebAuthSessionContext.class);
    }

    /**
     * Pairs the submitted config with its upgrade result for UpgradeResponseJsonSerializer, and
     * the compact constructor rejects either value if it is null.
     */
    private record UpgradeResponse(
        IdpAdapterConfig idpAdapterConfig,
        IdentityProviderUpgradeResult<?> upgradeResult
    ) {
        private UpgradeResponse {
            Objects.requireNonNull(idpAdapterConfig, "idpAdapterConfig cannot be null");
            Objects.requireNonNull(upgradeResult, "upgradeResult cannot be null");
        }
    }

    /**
     * Writes "name" and "description" from the submitted config and "config" from the upgrade
     * result, both encoded with the IdP resource codec. "backupConfig" is added only when the
     * result has one. orElseThrow fails if the IdP meta has no route delegate, and the cast
     * assumes that delegate is a ResourceRouteDelegate.
     */
    private static class UpgradeResponseJsonSerializer implements JsonSerializer<UpgradeResponse> {
        @Override
        public JsonElement serialize(UpgradeResponse upgradeResponse, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            IdpAdapterConfig idpAdapterConfig = upgradeResponse.idpAdapterConfig();
            jsonObject.addProperty("name", idpAdapterConfig.getName());
            jsonObject.addProperty("description", idpAdapterConfig.getDescription());

            JsonResourceCodec<ExtensionPointConfig<IdentityProviderConfig, ?>> codec =
                ((ResourceRouteDelegate) IgnitionGateway.get().getIdentityProviderManager()
                    .getIdentityProviderMeta()
                    .getRouteDelegate()
                    .orElseThrow())
                    .getCodec();

            IdentityProviderUpgradeResult<?> upgradeResult = upgradeResponse.upgradeResult();

            jsonObject.add("config", codec.encodeToJson(upgradeResult.getConfig()));
            upgradeResult.getBackupConfig().ifPresent(backupConfig ->
                jsonObject.add("backupConfig", codec.encodeToJson(backupConfig))
            );

            // The object is passed through JsonUtilities.createDeterministicCopy before it is
            // returned, and it is that copy which gets serialized.
            return JsonUtilities.createDeterministicCopy(jsonObject);
        }
    }

    /**
     * Checks the Accept header, parses the body as JSON, decodes it into an IdpAdapterConfig,
     * upgrades it, and writes the result as JSON. A missing or malformed header, a bad body, a
     * failed decode or a failed upgrade each end in a 400, and a header that does not cover JSON
     * ends in a 406.
     */
    private static Void upgrade(RequestContext req, HttpServletResponse res) throws IOException {
        HttpServletRequest request = req.getRequest();

        String accept = request.getHeader("Accept");
        if (accept == null) {
            LOG.debug("Request is missing the Accept header");
            res.sendError(400);
            return null;
        }

        boolean acceptable = false;
        try {
            for (String acceptPart : accept.split(",")) {
                MediaType acceptMediaType = MediaType.parse(acceptPart.trim()).withoutParameters();
                if (APPLICATION_JSON.is(acceptMediaType)) {
                    acceptable = true;
                }
            }
        } catch (Exception e) {
            LOG.debugf("Unable to parse Accept request header '%s'", accept, e);
            res.sendError(400);
            return null;
        }

        if (!acceptable) {
            LOG.debugf("Unacceptable Accept request header '%s'", accept);
            res.sendError(406);
            return null;
        }

        BufferedReader reader = request.getReader();

        JsonElement jsonElement;
        try {
            jsonElement = JsonParser.parseReader(reader);
        } catch (JsonParseException e) {
            LOG.debug("Unable to parse request body as JSON", e);
            res.sendError(400);
            return null;
        }

        IdpAdapterConfig idpAdapterConfig;
        try {
            idpAdapterConfig = IdpAdapterConfig.GSON.fromJson(jsonElement, IdpAdapterConfig.class);
        } catch (Exception e) {
            LOG.debug("Unable to decode IdpAdapterConfig", e);
            res.sendError(400);
            return null;
        }

        // fromJson returns null for a JSON null body instead of throwing, so that case is rejected
        // separately.
        if (idpAdapterConfig == null) {
            LOG.debug("IdpAdapterConfig decoded to null");
            res.sendError(400);
            return null;
        }

        // The upgrade context is built from the current request together with this class's logger
        // as an SLF4J logger.
        IdentityProviderUpgradeContext upgradeContext = new IdentityProviderUpgradeRequestContext(req, LOG.getLoggerSLF4J());

        IdentityProviderUpgrader upgrader = new IdentityProviderUpgrader(upgradeContext);

        IdentityProviderUpgradeResult<?> upgradeResult;
        try {
            // Any exception from the upgrader is logged at debug level only, and the client just
            // receives a bare 400.
            upgradeResult = upgrader.upgrade(idpAdapterConfig);
        } catch (Exception e) {
            LOG.debug("Unable to upgrade IdP settings", e);
            res.sendError(400);
            return null;
        }

        UpgradeResponse upgradeResponse = new UpgradeResponse(idpAdapterConfig, upgradeResult);

        res.setStatus(200);
        res.setContentType("application/json");

        // The body is written straight to the response writer with UPGRADE_GSON and flushed, so
        // the handler returns null.
        PrintWriter writer = res.getWriter();
        UPGRADE_GSON.toJson(upgradeResponse, UpgradeResponse.class, writer);
        writer.flush();

        return null;
    }
}
