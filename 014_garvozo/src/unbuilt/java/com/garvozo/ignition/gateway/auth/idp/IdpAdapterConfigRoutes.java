/*
 * Serves the HTTP routes behind the identity provider adapter config pages. They list, read,
 * create, update and delete adapter configurations, search users through an adapter, list adapter
 * types and user source profiles, and import provider metadata. Handlers that change configuration
 * first ask the redundancy manager and answer 409 when the node is not master; errors go through
 * error, which sends the status and returns the handler's result. The test routes run a round
 * trip: testLogin redirects to the provider, and its response handler starts a session and stores
 * it per HTTP session under (adapter name, state), where testLoginData and testLogout later find
 * it.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapterException;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.http.HttpClientManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;

import fenmevik.dataset.SQuery;

public class IdpAdapterConfigRoutes {

    /**
     * Used only by importProviderMetadata, to read the JSON body that carries the metadata URL in
     * "url" mode.
     */
    private static final JsonParser JSON_PARSER = new JsonParser();
    /**
     * Relative page URI that every test login or logout ends on, and the error redirect target for
     * test requests; URLEncodedData adds idp, action and sometimes state as query parameters.
     */
    private static final URI IDP_CONFIG_PAGE_URI = URI.create("/web/config/security.idp_adapters");

    /**
     * Shared serializer with adapters for the types written by testLoginData (the session context)
     * and importProviderMetadata (the imported strategy config), plus the user and security level
     * types these can contain.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(WebAuthStrategyConfig.class, new WebAuthStrategyConfig.GsonAdapter())
        .registerTypeAdapter(WebAuthUser.class, new WebAuthUser.GsonAdapter())
        .registerTypeAdapter(WebAuthSessionContext.class, new WebAuthSessionContextGsonAdapter())
        .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter(true))
        .create();

    /**
     * Allow-list for searchUser: only id and username may be searched, and any other valid
     * UserAttribute is rejected with 400.
     */
    private static final EnumSet<UserAttribute> SEARCH_ATTRIBUTES = EnumSet.of(
        UserAttribute.id,
        UserAttribute.username
    );

    /**
     * Shortcut for the common case with no message, so a handler can write "return error(res,
     * code)" and yield null as its result.
     */
    @Nullable
    private static String error(@Nonnull HttpServletResponse response, int code) throws IOException {
        return error(response, code, null);
    }

    /**
     * Sends the status through sendError, which commits the response, then hands back msg as the
     * handler's result. That lets one return statement both fail the request and supply a value
     * such as the backup-node message.
     */
    @Nullable
    private static String error(
        @Nonnull HttpServletResponse response,
        int code,
        String msg
    ) throws IOException {
        response.sendError(code);
        return msg;
    }

    /**
     * Maps each stored adapter config to its meta JSON tree and wraps the array as {"idps":
     * [...]}, so no configs gives {"idps":[]}. The three-argument collect needs JsonArray::addAll
     * as the combiner that merges partial arrays.
     */
    private String getAllIdpAdapters(RequestContext req) {
        JsonArray jsonArray = req.getGatewayContext()
            .getIdpAdapterManager()
            .getAllConfigs()
            .stream()
            .map(IdpAdapterMeta::toJsonTree)
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("idps", jsonArray);

        return jsonObject.toString();
    }

    /**
     * Parses the request body into a config and adds it. A duplicate name gives 409 with no body
     * and success gives 201 with no body; other manager exceptions propagate to the route layer.
     */
    @Nullable
    private String createIdpAdapter(RequestContext req, HttpServletResponse res)
        throws IOException, IdpAdapterManagerException {

        GatewayContext gatewayContext = req.getGatewayContext();
        RedundancyManager redundancyManager = gatewayContext.getRedundancyManager();

        // The master check runs before the body is read, so a backup node rejects the request
        // without parsing anything.
        boolean isMaster = redundancyManager.isMaster();
        if (!isMaster) {
            return error(
                res,
                HttpServletResponse.SC_CONFLICT,
                BundleUtil.i18n("Exception.IllegalBackupNodeModification")
            );
        }

        IdpAdapterConfig config = IdpAdapterConfig.fromJson(req.readBody());

        IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();
        try {
            idpAdapterManager.addConfig(config);
        }
        catch (NameCollisionException e) {
            //noinspection ConstantConditions
            error(res, HttpServletResponse.SC_CONFLICT);
            return null;
        }

        res.setStatus(HttpServletResponse.SC_CREATED);
        return null;
    }

    /**
     * Looks up one config by the name parameter and returns its JSON string. A blank name gives
     * 400, and a missing config or a blank JSON string gives 404.
     */
    @Nullable
    private Object getIdpAdapter(RequestContext req, HttpServletResponse res) throws IOException {

        String name = req.getParameter("name");
        if (StringUtils.isBlank(name)) {
            return error(res, HttpServletResponse.SC_BAD_REQUEST);
        }

        // An absent config maps to null, and the isBlank check below catches both null and an
        // empty serialization.
        String configStr = req
            .getGatewayContext()
            .getIdpAdapterManager()
            .getConfig(name)
            .map(IdpAdapterConfig::toJson)
            .orElse(null);

        if (StringUtils.isBlank(configStr)) {
            return error(res, HttpServletResponse.SC_NOT_FOUND);
        }

        return configStr;
    }

    /**
     * Replaces the config stored under the name parameter with the one parsed from the body. The
     * body name may differ from the path name, so the manager can report a collision (409) as well
     * as a missing original (404); the method returns null in every case.
     */
    @Nullable
    private String updateIdpAdapter(RequestContext req, HttpServletResponse res)
        throws IOException, IdpAdapterManagerException {

        GatewayContext gatewayContext = req.getGatewayContext();
        RedundancyManager redundancyManager = gatewayContext.getRedundancyManager();

        boolean isMaster = redundancyManager.isMaster();
        if (!isMaster) {
            return error(
                res,
                HttpServletResponse.SC_CONFLICT,
                BundleUtil.i18n("Exception.IllegalBackupNodeModification")
            );
        }

        String name = req.getParameter("name");
        if (StringUtils.isBlank(name)) {
            return error(res, HttpServletResponse.SC_BAD_REQUEST);
        }

        // The body is parsed only after the name check, so a blank name fails with 400 even when
        // the body is malformed.
        IdpAdapterConfig config = IdpAdapterConfig.fromJson(req.readBody());

        IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();
        try {
            idpAdapterManager.updateProviderConfig(name, config);
        }
        catch (NameCollisionException e) {
            //noinspection ConstantConditions
            error(res, HttpServletResponse.SC_CONFLICT);
        }
        catch (NotFoundException e) {
            //noinspection ConstantConditions
            error(res, HttpServletResponse.SC_NOT_FOUND);
        }

        return null;
    }

    /**
     * Deletes the config named by the name parameter. A backup node gives 409, a blank name 400
     * and an unknown name 404; otherwise the status is left as set by the route layer.
     */
    @Nullable
    private String removeIdpAdapter(RequestContext req, HttpServletResponse res)
        throws IOException, IdpAdapterManagerException {

        GatewayContext gatewayContext = req.getGatewayContext();
        RedundancyManager redundancyManager = gatewayContext.getRedundancyManager();

        boolean isMaster = redundancyManager.isMaster();
        if (!isMaster) {
            return error(
                res,
                HttpServletResponse.SC_CONFLICT,
                BundleUtil.i18n("Exception.IllegalBackupNodeModification")
            );
        }

        String name = req.getParameter("name");
        if (StringUtils.isBlank(name)) {
            return error(res, HttpServletResponse.SC_BAD_REQUEST);
        }

        IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();
        try {
            idpAdapterManager.removeProviderConfig(name);
        }
        catch (NotFoundException e) {
            //noinspection ConstantConditions
            error(res, HttpServletResponse.SC_NOT_FOUND);
        }

        return null;
    }

    /**
     * Per-HTTP-session store of test login sessions keyed by (adapter name, state). It is stored
     * as an HTTP session attribute and implements the binding listener, so when it is unbound, for
     * example because the HTTP session ends, every session it still holds is shut down.
     */
    private static class TestWebAuthSessionCollection implements HttpSessionBindingListener {

        /**
         * Attribute key under which the collection is stored in the HTTP session.
         */
        private static final String TEST_WEB_AUTH_SESSION_COLLECTION =
            "test-web-auth-session-collection";

        /**
         * Synchronized because several requests of one HTTP session, such as a login response and
         * a data query, can touch the map at the same time.
         */
        private final Map<Pair<String, String>, WebAuthSession> map
            = Collections.synchronizedMap(new HashMap<>());

        /**
         * request.getSession() creates an HTTP session when none exists, so calling this always
         * leaves a collection attached. Even a plain lookup through getWebAuthSession can
         * therefore create one.
         */
        @Nonnull
        private static TestWebAuthSessionCollection getOrCreate(
            @Nonnull HttpServletRequest request
        ) {
            HttpSession httpSession = request.getSession();
            TestWebAuthSessionCollection sessionCollection =
                (TestWebAuthSessionCollection) httpSession.getAttribute(
                    TEST_WEB_AUTH_SESSION_COLLECTION
                );
            if (sessionCollection == null) {
                sessionCollection = new TestWebAuthSessionCollection();
                httpSession.setAttribute(
                    TEST_WEB_AUTH_SESSION_COLLECTION,
                    sessionCollection
                );
            }
            return sessionCollection;
        }

        @Nonnull
        public Optional<WebAuthSession> get(@Nonnull String name, @Nonnull String state) {
            // Both parts of the pair must match: a state stored under adapter "a" is not found
            // when asked for under adapter "b".
            return Optional.ofNullable(map.get(Pair.of(name, state)));
        }

        @Nonnull
        public Optional<WebAuthSession> put(
            @Nonnull String name,
            @Nonnull String state,
            @Nonnull WebAuthSession value
        ) {

            // Returns the session this put replaced, if any; the caller in this document ignores
            // it.
            return Optional.ofNullable(map.put(Pair.of(name, state), value));
        }

        @Nonnull
        public Optional<WebAuthSession> remove(@Nonnull String name, @Nonnull String state) {
            return Optional.ofNullable(map.remove(Pair.of(name, state)));
        }

        @Override
        public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent) {
            // NoOp
        }

        /**
         * Iterating a synchronized map's values view needs a manual lock on the map, so shutdown
         * and clear run as one step and no put can slip in between.
         */
        @Override
        public void valueUnbound(HttpSessionBindingEvent httpSessionBindingEvent) {
            synchronized (map) {
                map.values().forEach(WebAuthSession::shutdown);
                map.clear();
            }
        }
    }

    /**
     * Common base for the two test response handlers; it keeps the adapter name the login or
     * logout was started for.
     */
    private abstract static class TestWebAuthResponseHandler
        implements WebAuthRequestCollection.WebAuthResponseHandler {

        final String name;

        private TestWebAuthResponseHandler(@Nonnull String name) {
            this.name = name;
        }
    }

    /**
     * Runs when the provider answers a test login. It builds a session for the adapter, feeds it
     * the response, stores it under the response's state, and sends the browser back to the config
     * page.
     */
    private static class TestLoginWebAuthResponseHandler extends TestWebAuthResponseHandler {

        private TestLoginWebAuthResponseHandler(@Nonnull String name) {
            super(name);
        }

        @Override
        @Nonnull
        public URI handle(
            @Nonnull RequestContext requestContext,
            @Nonnull WebAuthResponseContext webAuthResponseContext
        ) throws URISyntaxException {

            HttpServletRequest request = requestContext.getRequest();
            GatewayContext gatewayContext = requestContext.getGatewayContext();

            // Describes the current request (remote address, direct, secure flag, gateway scope)
            // so the security zone manager can find the zones the new session is created with.
            IdentityTraits identityTraits = IdentityTraits.newBuilder()
                .ipAddress(request.getRemoteAddr())
                .isDirect(true)
                .isSecure(request.isSecure())
                .gatewayScope()
                .build();

            ImmutableCollection<String> securityZones = gatewayContext
                .getSecurityZoneManager()
                .getZonesFor(identityTraits)
                .stream()
                .collect(ImmutableSet.toImmutableSet());

            WebAuthSession webAuthSession = gatewayContext
                .getIdpAdapterManager()
                .createSession(name, securityZones);

            // The session is started before it is given the login response and before it is
            // stored, so a stored session is always a started one.
            webAuthSession.startup();

            webAuthSession.onLoginResponse(webAuthResponseContext);

            // The state from the response becomes the lookup key and is also sent back in the
            // redirect; the page needs it to call the data and logout routes, e.g.
            // /idp-adapters/x/test/data/s.
            String state = webAuthResponseContext.webAuthState.state();
            TestWebAuthSessionCollection
                .getOrCreate(request)
                .put(name, state, webAuthSession);

            return URLEncodedData
                .builder()
                .addParam("idp", name)
                .addParam("action", "login")
                .addParam("state", state)
                .build()
                .toUri(IDP_CONFIG_PAGE_URI);
        }
    }

    /**
     * Runs when the provider answers a test logout. It carries the state chosen in testLogout
     * because the stored session is keyed by it.
     */
    private static class TestLogoutWebAuthResponseHandler extends TestWebAuthResponseHandler {

        private final String state;

        private TestLogoutWebAuthResponseHandler(@Nonnull String name, @Nonnull String state) {
            super(name);
            this.state = state;
        }

        @Override
        @Nonnull
        public URI handle(
            @Nonnull RequestContext requestContext,
            @Nonnull WebAuthResponseContext webAuthResponseContext
        ) throws URISyntaxException {

            TestWebAuthSessionCollection sessions =
                TestWebAuthSessionCollection.getOrCreate(requestContext.getRequest());

            // The session is removed before it handles the logout response, so no other request
            // can find it while it shuts down. If it is already gone, for example after the HTTP
            // session ended, only the redirect happens.
            WebAuthSession webAuthSession = sessions.remove(name, state).orElse(null);

            if (webAuthSession != null) {
                webAuthSession.onLogoutResponse(webAuthResponseContext);
                webAuthSession.shutdown();
            }

            return URLEncodedData
                .builder()
                .addParam("idp", name)
                .addParam("action", "logout")
                .build()
                .toUri(IDP_CONFIG_PAGE_URI);
        }
    }

    /**
     * Bundles the request with the name and state checked by TestWebAuthRouteHandlerAdapter; state
     * is null or blank when the route does not require it.
     */
    private static class TestWebAuthRequestContext {

        private final RequestContext requestContext;
        private final String name;
        private final String state;

        private TestWebAuthRequestContext(
            @Nonnull RequestContext requestContext,
            @Nonnull String name,
            @Nullable String state
        ) {

            this.requestContext = requestContext;
            this.name = name;
            this.state = state;
        }

        @Nonnull
        private RequestContext getRequestContext() {
            return requestContext;
        }

        @Nonnull
        private String getName() {
            return name;
        }

        @Nonnull
        private Optional<String> getState() {
            return Optional.ofNullable(state);
        }

        /**
         * Empty when there is no state; otherwise looks up the session stored for (name, state) in
         * this request's HTTP session.
         */
        @Nonnull
        private Optional<WebAuthSession> getWebAuthSession() {
            return Optional.ofNullable(state).flatMap(
                s -> TestWebAuthSessionCollection
                    .getOrCreate(requestContext.getRequest())
                    .get(name, s)
            );
        }
    }

    /**
     * Handler shape for the test routes: like RouteHandler, but it receives the already-checked
     * name and state.
     */
    @FunctionalInterface
    private interface TestWebAuthRouteHandler {
        Object handle(TestWebAuthRequestContext context, HttpServletResponse response)
            throws Exception;
    }

    /**
     * Wraps a test handler as a RouteHandler. It rejects a blank name with 400 and, when
     * stateRequired is set, a blank state with 400, before building the context and delegating.
     * When state is optional it is passed through as given, null or blank included.
     */
    private static class TestWebAuthRouteHandlerAdapter implements RouteHandler {

        private final TestWebAuthRouteHandler delegate;
        private final boolean stateRequired;

        private TestWebAuthRouteHandlerAdapter(
            @Nonnull TestWebAuthRouteHandler delegate,
            boolean stateRequired
        ) {

            this.delegate = delegate;
            this.stateRequired = stateRequired;
        }

        @Nullable
        @Override
        public Object handle(RequestContext req, HttpServletResponse res) throws Exception {

            String name = req.getParameter("name");
            if (StringUtils.isBlank(name)) {
                return error(res, HttpServletResponse.SC_BAD_REQUEST);
            }

            String state = req.getParameter("state");
            if (stateRequired && StringUtils.isBlank(state)) {
                return error(res, HttpServletResponse.SC_BAD_REQUEST);
            }

            return delegate.handle(new TestWebAuthRequestContext(req, name, state), res);
        }
    }

    /**
     * Starts a test login: it registers a login request whose response goes to a
     * TestLoginWebAuthResponseHandler and redirects the browser to the URI the builder returns.
     * The result is null because the redirect is already the response.
     */
    @Nullable
    private Object testLogin(TestWebAuthRequestContext req, HttpServletResponse res)
        throws Exception {

        RequestContext requestContext = req.getRequestContext();
        WebAuthRequestCollection webAuthRequests =
            WebAuthRequestCollection.getOrCreate(requestContext);

        String name = req.getName();
        URI requestUri = requestContext.getRequestUri();
        TestLoginWebAuthResponseHandler webAuthResponseHandler =
            new TestLoginWebAuthResponseHandler(name);

        // Provider errors are sent back to the config page. Native-app mode and forced
        // re-authentication are both off for the test.
        URI redirectUri = webAuthRequests
            .createLoginRequest()
            .setIdp(name)
            .setApp("gateway")
            .setRequestUri(requestUri)
            .setHandler(webAuthResponseHandler)
            .setErrorRedirectUri(IDP_CONFIG_PAGE_URI)
            .setNativeApp(false)
            .setForceAuth(false)
            .build();

        res.sendRedirect(redirectUri.toString());

        return null;
    }

    /**
     * Starts a test logout for the session stored under (name, state). A missing session gives
     * 404; otherwise the browser is redirected to the provider's logout, or straight back to the
     * config page when the strategy cannot build a logout request.
     */
    @Nullable
    private Object testLogout(TestWebAuthRequestContext req, HttpServletResponse res)
        throws Exception {

        RequestContext requestContext = req.getRequestContext();
        WebAuthRequestCollection webAuthRequests =
            WebAuthRequestCollection.getOrCreate(requestContext);

        String name = req.getName();
        URI requestUri = requestContext.getRequestUri();
        // The route adapter requires state for this route, so it is present here; the exception
        // only guards a call through another path.
        String state = req.getState().orElseThrow(() -> new IllegalStateException("Missing state"));
        TestLogoutWebAuthResponseHandler webAuthResponseHandler =
            new TestLogoutWebAuthResponseHandler(name, state);

        WebAuthSession webAuthSession = req.getWebAuthSession().orElse(null);
        if (webAuthSession == null) {
            return error(res, HttpServletResponse.SC_NOT_FOUND);
        }

        // Whatever the session's logout returns, if anything, is passed on as the signed
        // attributes document; empty becomes null.
        String signAttributesDocument = webAuthSession.logout().orElse(null);

        URI redirectUri;
        try {
            redirectUri = webAuthRequests
                .createLogoutRequest()
                .setIdp(name)
                .setApp("gateway")
                .setRequestUri(requestUri)
                .setHandler(webAuthResponseHandler)
                .setErrorRedirectUri(IDP_CONFIG_PAGE_URI)
                .setSignedAttributesDocument(signAttributesDocument)
                .setNativeApp(false)
                .build();
        }
        catch (UnsupportedOperationException e) {
            // Fallback when the strategy does not support a logout request: no provider round trip
            // happens, and the browser goes directly to the config page with action=logout and no
            // state.
            redirectUri = URLEncodedData
                .builder()
                .addParam("idp", name)
                .addParam("action", "logout")
                .build()
                .toUri(IDP_CONFIG_PAGE_URI);
        }

        res.sendRedirect(redirectUri.toString());

        return null;
    }

    /**
     * Returns the stored test session's context as JSON using the registered context adapter, or
     * 404 when no session matches (name, state).
     */
    @Nullable
    private Object testLoginData(TestWebAuthRequestContext req, HttpServletResponse res)
        throws IOException {

        WebAuthSession webAuthSession = req.getWebAuthSession().orElse(null);
        if (webAuthSession == null) {
            return error(res, HttpServletResponse.SC_NOT_FOUND);
        }

        return GSON.toJson(webAuthSession.getContext(), WebAuthSessionContext.class);
    }

    /**
     * Searches users through one adapter. Checks run in order (name, attribute_name,
     * attribute_value), and each failure gives 400. Results come back as {"results": [...]} in the
     * order the manager returns them.
     */
    @Nullable
    private String searchUser(RequestContext req, HttpServletResponse res) throws IOException {

        String name = req.getParameter("name");
        if (StringUtils.isBlank(name)) {
            return error(res, HttpServletResponse.SC_BAD_REQUEST);
        }

        UserAttribute attributeName;
        try {
            // Enum.valueOf throws for a missing parameter (null) and for an unknown name, and both
            // are caught here. For example "username" passes, while "email" fails either here or
            // at the allow-list check.
            attributeName = UserAttribute.valueOf(req.getParameter("attribute_name"));
        }
        catch (Exception e) {
            return error(res, HttpServletResponse.SC_BAD_REQUEST);
        }
        if (!SEARCH_ATTRIBUTES.contains(attributeName)) {
            return error(res, HttpServletResponse.SC_BAD_REQUEST);
        }

        String attributeValue = req.getParameter("attribute_value");
        if (StringUtils.isBlank(attributeValue)) {
            return error(res, HttpServletResponse.SC_BAD_REQUEST);
        }

        GatewayContext gatewayContext = req.getGatewayContext();
        IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();

        ImmutableCollection<String> searchResults = idpAdapterManager.search(
            name,
            attributeName,
            attributeValue
        );

        JsonArray jsonArray = searchResults
            .stream()
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("results", jsonArray);

        return jsonObject.toString();
    }

    /**
     * Lists the registered adapter types. Each triple's left, middle and right become type, name
     * and description in {"types": [...]}.
     */
    private String getAllTypes(RequestContext req) {
        JsonArray jsonArray = req.getGatewayContext()
            .getIdpAdapterManager()
            .getAllTypes()
            .stream()
            .map(triple -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("type", triple.getLeft());
                entry.addProperty("name", triple.getMiddle());
                entry.addProperty("description", triple.getRight());
                return entry;
            })
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("types", jsonArray);

        return jsonObject.toString();
    }

    /**
     * Lists the user source profiles from persistence, sorted by name ascending, as
     * {"userSources": [{"id", "name"}]}. Objects.toString turns a null id into the string "null".
     */
    private String getAllUserSources(RequestContext req) {
        JsonArray jsonArray = req.getGatewayContext()
            .getPersistenceInterface()
            .query(new SQuery<>(UserSourceProfileRecord.META)
                .ascending(UserSourceProfileRecord.Name))
            .stream()
            .map(record -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", Objects.toString(record.getId()));
                entry.addProperty("name", record.getName());
                return entry;
            })
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("userSources", jsonArray);

        return jsonObject.toString();
    }

    /**
     * Turns a provider's metadata document into a strategy config JSON for the given adapter type.
     * It checks master (409), a blank type (400) and an unknown type (404). The src parameter then
     * chooses the source: "url" fetches the document, "file" reads it from the request body, and
     * anything else gives 400.
     */
    @SuppressWarnings("UnstableApiUsage")
    @Nullable
    private Object importProviderMetadata(RequestContext req, HttpServletResponse res)
        throws IOException, URISyntaxException, WebAuthStrategyAdapterException {

        GatewayContext gatewayContext = req.getGatewayContext();
        RedundancyManager redundancyManager = gatewayContext.getRedundancyManager();

        boolean isMaster = redundancyManager.isMaster();
        if (!isMaster) {
            return error(
                res,
                HttpServletResponse.SC_CONFLICT,
                BundleUtil.i18n("Exception.IllegalBackupNodeModification")
            );
        }

        String type = req.getParameter("type");
        if (StringUtils.isBlank(type)) {
            return error(res, HttpServletResponse.SC_BAD_REQUEST);
        }

        Optional<WebAuthStrategyAdapter> optionalWebAuthStrategyAdapter =
            gatewayContext.getWebAuthStrategyAdapter(type);
        if (optionalWebAuthStrategyAdapter.isEmpty()) {
            return error(res, HttpServletResponse.SC_NOT_FOUND);
        }
        WebAuthStrategyAdapter webAuthStrategyAdapter = optionalWebAuthStrategyAdapter.get();

        String src = req.getParameter("src");
        if ("url".equals(src)) {
            // In url mode the body is a JSON object whose "url" string is fetched with a GET
            // through the gateway's shared HTTP client.
            JsonObject jsonObject = JSON_PARSER.parse(req.getRequest().getReader())
                .getAsJsonObject();
            URI uri = new URI(jsonObject.get("url").getAsString());
            HttpClientManager httpClientManager = gatewayContext.getHttpClientManager();
            HttpClient httpClient = httpClientManager.getHttpClient();
            HttpUriRequest httpUriRequest = RequestBuilder.get(uri).build();
            HttpResponse httpResponse = httpClient.execute(httpUriRequest);
            HttpEntity responseEntity = httpResponse.getEntity();
            // Charset from the response's Content-Type; when the header names no charset, UTF-8 is
            // used, e.g. "application/xml" decodes as UTF-8.
            Charset charset = Optional
                .of(responseEntity)
                .map(ContentType::getOrDefault)
                .map(ContentType::getCharset)
                .orElse(StandardCharsets.UTF_8);
            // Both the reader and the underlying stream are closed once the metadata is converted,
            // whether or not the import throws.
            try (
                InputStream content = responseEntity.getContent();
                Reader reader = new InputStreamReader(content, charset)
            ) {
                return GSON.toJson(
                    webAuthStrategyAdapter.importProviderMetadata(reader),
                    WebAuthStrategyConfig.class
                );
            }
        }

        if ("file".equals(src)) {
            // In file mode the raw request body is the metadata document itself.
            Reader reader = req.getRequest().getReader();
            return GSON.toJson(
                webAuthStrategyAdapter.importProviderMetadata(reader),
                WebAuthStrategyConfig.class
            );
        }

        // Reached for a missing src as well as an unknown one.
        return error(res, HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * Registers every route on the group, each restricted to the config section. The CRUD and test
     * routes are also marked no-cache; search, types, import and user sources are not. Handlers
     * read the name, state and type values through getParameter.
     */
    public void mount(@Nonnull RouteGroup routes) {

        routes.newRoute("/idp-adapters")
            .type("application/json")
            .handler((req, res) -> getAllIdpAdapters(req))
            .method(HttpMethod.GET)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/idp-adapters")
            .type("application/json")
            .handler(this::createIdpAdapter)
            .method(HttpMethod.POST)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/idp-adapters/:name")
            .type("application/json")
            .handler(this::getIdpAdapter)
            .method(HttpMethod.GET)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/idp-adapters/:name")
            .type("application/json")
            .handler(this::updateIdpAdapter)
            .method(HttpMethod.PUT)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/idp-adapters/:name")
            .type("application/json")
            .handler(this::removeIdpAdapter)
            .method(HttpMethod.DELETE)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        // No response type is set on the login and logout routes because they answer with a
        // redirect. State is optional for login because it comes from the provider's response.
        routes.newRoute("/idp-adapters/:name/test/login")
            .handler(new TestWebAuthRouteHandlerAdapter(this::testLogin, false))
            .method(HttpMethod.GET)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        // The logout and data routes require state, since it is half of the key of the stored
        // session.
        routes.newRoute("/idp-adapters/:name/test/logout/:state")
            .handler(new TestWebAuthRouteHandlerAdapter(this::testLogout, true))
            .method(HttpMethod.GET)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/idp-adapters/:name/test/data/:state")
            .type("application/json")
            .handler(new TestWebAuthRouteHandlerAdapter(this::testLoginData, true))
            .method(HttpMethod.GET)
            .nocache()
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/idp-adapters/:name/search")
            .type("application/json")
            .handler(this::searchUser)
            .method(HttpMethod.GET)
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/idp-adapter-types")
            .type("application/json")
            .handler((req, res) -> getAllTypes(req))
            .method(HttpMethod.GET)
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        // POST because the metadata document, or the JSON holding its URL, travels in the request
        // body.
        routes.newRoute("/idp-adapter-types/:type/import")
            .type("application/json")
            .handler(this::importProviderMetadata)
            .method(HttpMethod.POST)
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/user-sources")
            .type("application/json")
            .handler((req, res) -> getAllUserSources(req))
            .method(HttpMethod.GET)
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();
    }
}
