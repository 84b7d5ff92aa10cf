/*
 * Exposes three admin HTTP routes that test a configured OAuth2 client by starting an
 * authorization-code flow, polling for its outcome, or requesting a token directly. Each route
 * goes through OAuth2ClientConfigRouteHandlerAdapter, which resolves the ":name" path parameter to
 * a managed client (or answers 400 or 404) and hands a per-request context to the handler. Request
 * bodies are parsed by per-request Gson deserializers that read the live request and client, while
 * results are written with two shared static Gson instances. The authorization test stores a
 * pending request in the caller's client session under a random token, and the GET route later
 * reads any exchange recorded for that token.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.util.URIUtil;

public final class OAuth2ClientConfigRoutes {
    private static final LoggerEx LOG = LoggerEx.newBuilder()
        .build("gateway.OAuth2ClientConfigRoutes");

    /**
     * Path prefix for the authorization callback URL; the deserializer appends the escaped client
     * name and "/test-authorization" to it after the request's scheme, host and port.
     */
    private static final String REDIRECT_URI =
        "/app/platform/security/oauth2/";

    /**
     * Shared, request-independent serializer used only to write an OAuth2AuthorizationExchange
     * back to the caller; the Success and Error adapters receive the UTC wall clock and
     * System::nanoTime as their time sources.
     */
    private static final Gson TEST_AUTHORIZATION_GSON = new GsonBuilder()
        .registerTypeAdapter(
            OAuth2AuthorizationRequest.class,
            new OAuth2AuthorizationRequest.GsonAdapter()
        )
        .registerTypeAdapter(
            OAuth2AuthorizationResponse.class,
            new OAuth2AuthorizationResponse.GsonAdapter()
        )
        .registerTypeAdapter(
            OAuth2AuthorizationExchange.class,
            new OAuth2AuthorizationExchange.GsonAdapter()
        )
        .registerTypeAdapter(
            OAuth2AuthorizationExchange.Success.class,
            new OAuth2AuthorizationExchange.Success.GsonAdapter(
                Clock.systemUTC(),
                System::nanoTime
            )
        )
        .registerTypeAdapter(
            OAuth2AuthorizationExchange.Error.class,
            new OAuth2AuthorizationExchange.Error.GsonAdapter(
                Clock.systemUTC(),
                System::nanoTime
            )
        )
        .create();

    /**
     * Counterpart of TEST_AUTHORIZATION_GSON for the token test, covering the request, response
     * and exchange types (with their Success and Error variants) that an OAuth2AccessTokenExchange
     * may contain.
     */
    private static final Gson TEST_TOKEN_GSON = new GsonBuilder()
        .registerTypeAdapter(
            OAuth2AccessTokenRequest.class,
            new OAuth2AccessTokenRequest.GsonAdapter()
        )
        .registerTypeAdapter(
            OAuth2AccessTokenResponse.class,
            new OAuth2AccessTokenResponse.GsonAdapter()
        )
        .registerTypeAdapter(
            OAuth2AccessTokenResponse.Success.class,
            new OAuth2AccessTokenResponse.Success.GsonAdapter()
        )
        .registerTypeAdapter(
            OAuth2AccessTokenResponse.Error.class,
            new OAuth2AccessTokenResponse.Error.GsonAdapter()
        )
        .registerTypeAdapter(
            OAuth2AccessTokenExchange.class,
            new OAuth2AccessTokenExchange.GsonAdapter()
        )
        .registerTypeAdapter(
            OAuth2AccessTokenExchange.Success.class,
            new OAuth2AccessTokenExchange.Success.GsonAdapter(
                Clock.systemUTC(),
                System::nanoTime
            )
        )
        .registerTypeAdapter(
            OAuth2AccessTokenExchange.Error.class,
            new OAuth2AccessTokenExchange.Error.GsonAdapter(
                Clock.systemUTC(),
                System::nanoTime
            )
        )
        .create();

    /**
     * Throws rather than just being private, so instantiation through reflection also fails.
     */
    private OAuth2ClientConfigRoutes() {
        throw new UnsupportedOperationException(
            "cannot instantiate util class"
        );
    }

    /**
     * Registers the three test routes on the given group; none are cached, and the two POST routes
     * that start work need WRITE permission while the result lookup needs only READ.
     */
    public static void mount(
        final RouteGroup routeGroup
    ) {
        // Starts an authorization test and replies with a token that the caller then passes to the
        // GET route below.
        routeGroup
            .newRoute("/oauth2/client/:name/test-authorization")
            .method(HttpMethod.POST)
            .handler(
                OAuth2ClientConfigRouteHandlerAdapter
                    .adapt(OAuth2ClientConfigRoutes::testAuthorization)
            )
            .requirePermission( PermissionType.WRITE )
            .nocache()
            .mount();

        // Polls for the outcome of an authorization test; ":token" must be a value returned by the
        // POST route for the same client, or the handler answers 404.
        routeGroup
            .newRoute("/oauth2/client/:name/test-authorization/:token")
            .method(HttpMethod.GET)
            .handler(
                OAuth2ClientConfigRouteHandlerAdapter.adapt(
                    OAuth2ClientConfigRoutes::getTestAuthorizationResult
                )
            )
            .requirePermission( PermissionType.READ )
            .nocache()
            .mount();

        // Runs a token request synchronously and returns the whole exchange, success or error, in
        // the response body.
        routeGroup
            .newRoute("/oauth2/client/:name/test-token")
            .method(HttpMethod.POST)
            .handler(
                OAuth2ClientConfigRouteHandlerAdapter
                    .adapt(OAuth2ClientConfigRoutes::testToken)
            )
            .requirePermission( PermissionType.WRITE )
            .nocache()
            .mount();
    }

    /**
     * Bundles the request, the response and the resolved client so handlers and deserializers do
     * not repeat the name lookup; built only by the adapter after the client is found.
     */
    private record OAuth2ClientConfigRequestContext(
        RequestContext requestContext,
        HttpServletResponse httpServletResponse,
        OAuth2ClientManager.ManagedOAuth2Client managedClient
    ) {
        /**
         * Rejects nulls up front so every handler can dereference all three components without
         * checks.
         */
        private OAuth2ClientConfigRequestContext {
            requestContext = Objects.requireNonNull(
                requestContext,
                "requestContext cannot be null"
            );

            httpServletResponse = Objects.requireNonNull(
                httpServletResponse,
                "httpServletResponse cannot be null"
            );

            managedClient = Objects.requireNonNull(
                managedClient,
                "managedClient cannot be null"
            );
        }

        /**
         * Looks up an existing session only and never creates one, so a caller with no session, or
         * no session for this client name, gets an empty result.
         */
        private Optional<OAuth2ClientSession> getClientSession() {
            return IgnitionGateway.get()
                .getOAuth2ClientSessionCollectionManager()
                .findSession(requestContext)
                .flatMap(
                    clientSessions -> clientSessions.getClientSession(
                        managedClient.getDecodedResource().name()
                    )
                );
        }

        /**
         * Calls the client and wraps the outcome in an exchange record with nanoTime readings
         * taken before and after the call; any exception is captured as an Error exchange instead
         * of propagating, so testToken can always write a response body.
         */
        private OAuth2AccessTokenExchange requestAccessToken(
            final OAuth2AccessTokenRequest accessTokenRequest
        ) {
            final OAuth2Client client = managedClient.getClient();
            final long accessTokenRequestTimestamp = System.nanoTime();
            final OAuth2AccessTokenResponse accessTokenResponse;
            try {
                accessTokenResponse = client.requestAccessToken(
                    accessTokenRequest
                );
            } catch ( final Exception e ) {
                // The error exchange keeps the original request and exception so the caller can
                // see what failed and how long it took.
                return OAuth2AccessTokenExchange.Error.of(
                    accessTokenRequest,
                    accessTokenRequestTimestamp,
                    e,
                    System.nanoTime()
                );
            }

            return OAuth2AccessTokenExchange.Success.of(
                accessTokenRequest,
                accessTokenRequestTimestamp,
                accessTokenResponse,
                System.nanoTime()
            );
        }
    }

    /**
     * Route body that receives the already resolved client context instead of the raw request and
     * response.
     */
    @FunctionalInterface
    private interface OAuth2ClientConfigRouteHandler {
        void handle(
            final OAuth2ClientConfigRequestContext requestContext
        ) throws Exception;
    }

    /**
     * Bridges the framework's RouteHandler to OAuth2ClientConfigRouteHandler by validating and
     * resolving the client name shared by all three routes.
     */
    private record OAuth2ClientConfigRouteHandlerAdapter(
        OAuth2ClientConfigRouteHandler handler
    ) implements RouteHandler {
        private OAuth2ClientConfigRouteHandlerAdapter {
            handler = Objects.requireNonNull(
                handler,
                "handler cannot be null"
            );
        }

        @Override
        public Void handle(
            final RequestContext req,
            final HttpServletResponse resp
        ) throws Exception {
            // Taken from the ":name" segment of the route path.
            final String name = req.getParameter( "name" );
            // Blank or missing names get 400 without a lookup, which keeps the 404 below meaning
            // that no client has that name.
            if ( StringUtils.isBlank( name ) ) {
                resp.sendError( 400 );
                return null;
            }

            // A name with no managed client gets 404 and the wrapped handler never runs.
            final Optional<OAuth2ClientManager.ManagedOAuth2Client> optManagedClient =
                IgnitionGateway.get()
                    .getOAuth2ClientManager()
                    .getClient( name );
            if ( optManagedClient.isEmpty() ) {
                resp.sendError( 404 );
                return null;
            }

            final OAuth2ClientManager.ManagedOAuth2Client managedClient =
                optManagedClient.get();

            final OAuth2ClientConfigRequestContext context =
                new OAuth2ClientConfigRequestContext(
                    req,
                    resp,
                    managedClient
                );

            // The handler writes its own status and body; any exception it throws propagates to
            // the route framework.
            handler.handle(context);

            // The response has already been written, so the Void result carries nothing.
            return null;
        }

        /**
         * Used as a method-reference wrapper in mount so each route registration reads as a single
         * expression.
         */
        private static OAuth2ClientConfigRouteHandlerAdapter adapt(
            final OAuth2ClientConfigRouteHandler handler
        ) {
            return new OAuth2ClientConfigRouteHandlerAdapter(handler);
        }
    }

    /**
     * Base for body deserializers that need the current request context; subclasses are created
     * per request and are not shared between threads.
     */
    private abstract static class RequestDeserializer<T>
        implements JsonDeserializer<T> {
        final OAuth2ClientConfigRequestContext context;

        RequestDeserializer(
            final OAuth2ClientConfigRequestContext context
        ) {
            this.context = context;
        }

        /**
         * An absent "scope" key yields empty, which callers turn into a null scope; a present
         * value is parsed by OAuth2Scope.fromJsonTree.
         */
        static Optional<OAuth2Scope> deserializeScope(
            final JsonObject jsonObject
        ) {
            if ( !jsonObject.has( "scope" ) ) {
                return Optional.empty();
            }

            final JsonElement scopeJsonElement = jsonObject.get( "scope" );

            final OAuth2Scope scope =
                OAuth2Scope.fromJsonTree( scopeJsonElement );

            return Optional.of( scope );
        }

        /**
         * Expects an object with string "name" and "value" members, e.g.
         * {"name":"prompt","value":"login"} becomes the pair (prompt, login).
         */
        static Pair<String, String> deserializeAdditionalRequestParameter(
            final JsonElement jsonElement
        ) {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            final String name = jsonObject.get( "name" ).getAsString();

            final String value = jsonObject.get( "value" ).getAsString();

            return Pair.of( name, value );
        }

        /**
         * Reads the optional "additionalRequestParameters" array into a multimap; an absent key
         * yields empty, while an empty array yields an empty multimap, so callers can tell the two
         * apart.
         */
        static Optional<LinkedListMultimap<String, String>>
        deserializeAdditionalRequestParameters(
            final JsonObject jsonObject
        ) {
            if ( !jsonObject.has( "additionalRequestParameters" ) ) {
                return Optional.empty();
            }

            final JsonArray additionalRequestParametersJsonArray =
                jsonObject.getAsJsonArray( "additionalRequestParameters" );

            // LinkedListMultimap keeps entries in array order and allows repeated names, so two
            // entries named "prompt" with values "login" then "consent" are both kept, in that
            // order.
            final LinkedListMultimap<String, String> additionalRequestParameters =
                LinkedListMultimap.create();

            for (
                var additionalRequestParameterJsonElement :
                    additionalRequestParametersJsonArray
            ) {
                final Pair<String, String> additionalRequestParameter =
                    deserializeAdditionalRequestParameter(
                        additionalRequestParameterJsonElement
                    );

                final String additionalRequestParameterName =
                    additionalRequestParameter.getKey();
                final String additionalRequestParameterValue =
                    additionalRequestParameter.getValue();

                additionalRequestParameters.put(
                    additionalRequestParameterName,
                    additionalRequestParameterValue
                );
            }

            return Optional.of( additionalRequestParameters );
        }
    }

    /**
     * Builds a pending authorization request from the POST body plus a callback URI derived from
     * the incoming request and the client name.
     */
    private static class OAuth2AuthorizationRequestDeserializer
        extends RequestDeserializer<
            OAuth2ClientSession.PendingOAuth2AuthorizationRequest
        > {

        private OAuth2AuthorizationRequestDeserializer(
            final OAuth2ClientConfigRequestContext context
        ) {
            super(context);
        }

        @Override
        public OAuth2ClientSession.PendingOAuth2AuthorizationRequest
        deserialize(
            final JsonElement jsonElement,
            final Type type,
            final JsonDeserializationContext jsonDeserializationContext
        ) {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            // Scope and extra parameters are both optional in the body and passed on as null when
            // absent.
            final OAuth2Scope scope = deserializeScope( jsonObject ).orElse( null );

            final LinkedListMultimap<String, String> additionalRequestParameters =
                deserializeAdditionalRequestParameters( jsonObject ).orElse( null );

            final HttpServletRequest httpServletRequest = context.requestContext.getRequest();

            // Starts from the scheme, server name and port the gateway saw on this request, so the
            // callback points at the same host the caller used.
            final StringBuilder callbackUrlBuilder = new StringBuilder( 128 );

            URIUtil.appendSchemeHostPort(
                callbackUrlBuilder,
                httpServletRequest.getScheme(),
                httpServletRequest.getServerName(),
                httpServletRequest.getServerPort()
            );

            final String clientName =
                context.managedClient.getDecodedResource().name();

            // The client name is escaped as one path segment, so a name such as "My Client"
            // becomes "My%20Client" and a "/" in a name becomes %2F instead of adding a segment.
            final String urlEncodedClientName =
                UrlEscapers.urlPathSegmentEscaper().escape( clientName );

            final String callbackUrl = callbackUrlBuilder
                .append( REDIRECT_URI )
                .append( urlEncodedClientName )
                .append( "/test-authorization" )
                .toString();

            // URI.create throws IllegalArgumentException if the assembled string is not a valid
            // URI.
            final URI callbackUri = URI.create( callbackUrl );

            // The nanoTime reading records when this pending request was created.
            return new OAuth2ClientSession.PendingOAuth2AuthorizationRequest(
                callbackUri,
                scope,
                additionalRequestParameters,
                System.nanoTime()
            );
        }
    }

    /**
     * Parses the body into a pending authorization request, stores it in the caller's session for
     * this client under a new random token, and replies with {"token": ...}.
     */
    private static void testAuthorization(
        final OAuth2ClientConfigRequestContext context
    ) throws IOException {
        final OAuth2AuthorizationRequestDeserializer authorizationRequestDeserializer =
            new OAuth2AuthorizationRequestDeserializer( context );

        // Built per call because the deserializer captures this request's context; the static Gson
        // instances cannot carry it.
        final Gson gson = new GsonBuilder()
            .registerTypeAdapter(
                OAuth2ClientSession.PendingOAuth2AuthorizationRequest.class,
                authorizationRequestDeserializer
            )
            .create();

        final HttpServletRequest httpServletRequest = context.requestContext.getRequest();

        final BufferedReader bufferedReader = httpServletRequest.getReader();

        final OAuth2ClientSession.PendingOAuth2AuthorizationRequest pendingAuthorizationRequest;
        try {
            // Only JsonParseException is turned into a 400 here; other exceptions from parsing
            // propagate out of the handler.
            pendingAuthorizationRequest = gson.fromJson(
                bufferedReader,
                OAuth2ClientSession.PendingOAuth2AuthorizationRequest.class
            );
        } catch ( final JsonParseException e ) {
            LOG.debug( "Unable to deserialize PendingOAuth2AuthorizationRequest", e );
            context.httpServletResponse.sendError( 400 );
            return;
        }

        // Unlike getTestAuthorizationResult, this creates the session collection and the client
        // session when missing, passing the response so the collection manager can write to it.
        final OAuth2ClientSessionCollection clientSessions =
            IgnitionGateway.get()
                .getOAuth2ClientSessionCollectionManager()
                .getOrCreateClientSessionCollection(
                    context.requestContext,
                    context.httpServletResponse
                );

        final OAuth2ClientSession clientSession =
            clientSessions.getOrCreateClientSession(
                context.managedClient.getDecodedResource().name()
            );

        // The random token is the only key for the pending request, so the result can be read only
        // by a caller that received it.
        final String token = AuthUtil.generateRandomBase64String( 32 );

        // Stored before the response is written, so the token returned to the caller already
        // refers to a saved request.
        clientSession.putPendingAuthorizationRequest(
            token,
            pendingAuthorizationRequest
        );

        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty( "token", token );

        // Content type and encoding are set before getWriter, as the servlet API applies the
        // character encoding only if it is set before the writer is obtained.
        context.httpServletResponse.setContentType( "application/json" );
        context.httpServletResponse.setCharacterEncoding( StandardCharsets.UTF_8.toString() );

        final PrintWriter printWriter = context.httpServletResponse.getWriter();
        // println writes the JSON object followed by a line separator.
        printWriter.println( jsonObject );
        printWriter.flush();
    }

    /**
     * Returns the recorded exchange for a token in the caller's session; answers 400 for a blank
     * token and 404 when there is no session or no exchange for that token yet.
     */
    private static void getTestAuthorizationResult(
        final OAuth2ClientConfigRequestContext context
    ) throws IOException {
        final String token = context.requestContext.getParameter( "token" );
        if ( StringUtils.isBlank( token ) ) {
            context.httpServletResponse.sendError( 400 );
            return;
        }

        final Optional<OAuth2ClientSession> optClientSession =
            context.getClientSession();

        if ( optClientSession.isEmpty() ) {
            context.httpServletResponse.sendError( 404 );
            return;
        }

        final OAuth2ClientSession clientSession = optClientSession.get();

        // Empty both for tokens the session never issued and for pending requests that have no
        // recorded exchange yet, so callers polling early also receive 404.
        final Optional<OAuth2ClientSession.PendingOAuth2AuthorizationExchange> optPendingAuthorizationExchange =
            clientSession.getPendingAuthorizationExchange( token );

        if ( optPendingAuthorizationExchange.isEmpty() ) {
            context.httpServletResponse.sendError( 404 );
            return;
        }

        final OAuth2ClientSession.PendingOAuth2AuthorizationExchange pendingAuthorizationExchange =
            optPendingAuthorizationExchange.get();

        final OAuth2AuthorizationExchange authorizationExchange =
            pendingAuthorizationExchange.authorizationExchange();

        context.httpServletResponse.setContentType( "application/json" );
        context.httpServletResponse.setCharacterEncoding( StandardCharsets.UTF_8.toString() );

        final PrintWriter writer = context.httpServletResponse.getWriter();

        // Serializes against the declared base type so the registered OAuth2AuthorizationExchange
        // adapter handles the value whatever its variant.
        TEST_AUTHORIZATION_GSON.toJson(
            authorizationExchange,
            OAuth2AuthorizationExchange.class,
            writer
        );

        writer.flush();
    }

    /**
     * Builds one of three access-token request kinds, chosen by the body's "grantType" member,
     * using the current client's settings where needed.
     */
    private static class OAuth2AccessTokenRequestDeserializer
        extends RequestDeserializer<OAuth2AccessTokenRequest> {

        private OAuth2AccessTokenRequestDeserializer(
            final OAuth2ClientConfigRequestContext context
        ) {
            super(context);
        }

        /**
         * Requires a string "authorizationCode"; "redirectUri" and the extra parameters are
         * optional and become null when absent.
         */
        private OAuth2AccessTokenRequest.AuthorizationCode
        deserializeAuthorizationCode(
            final JsonObject jsonObject
        ) {
            final String authorizationCode =
                jsonObject.get( "authorizationCode" ).getAsString();

            // Chains on the key name so that a missing "redirectUri" ends as null without a
            // separate check; a present value must parse as a URI.
            final URI redirectUri = Optional.of( "redirectUri" )
                .filter( jsonObject::has )
                .map( jsonObject::get )
                .map( JsonElement::getAsString )
                .map( URI::create )
                .orElse( null );

            final LinkedListMultimap<String, String> additionalRequestParameters =
                deserializeAdditionalRequestParameters( jsonObject )
                    .orElse( null );

            // The client ID comes from the stored client settings, not from the request body, so a
            // test can only exchange codes for the configured client.
            final String clientId =
                context.managedClient.getDecodedResource().config()
                    .getClientId();

            return OAuth2AccessTokenRequest.AuthorizationCode.builder()
                .setAuthorizationCode( authorizationCode )
                .setClientId( clientId )
                .setRedirectUri( redirectUri )
                .setAdditionalParameters(
                    additionalRequestParameters
                )
                .build();
        }

        /**
         * Reads only scope and extra parameters from the body, both optional, so
         * {"grantType":"client_credentials"} alone produces a request with null scope and
         * parameters.
         */
        private OAuth2AccessTokenRequest.ClientCredentials
        deserializeClientCredentials(
            final JsonObject jsonObject
        ) {
            final OAuth2Scope scope = deserializeScope( jsonObject )
                .orElse( null );

            final LinkedListMultimap<String, String> additionalRequestParameters =
                deserializeAdditionalRequestParameters( jsonObject )
                    .orElse( null );

            return OAuth2AccessTokenRequest.ClientCredentials.builder()
                .setScope( scope )
                .setAdditionalParameters( additionalRequestParameters )
                .build();
        }

        /**
         * Requires a string "refreshToken"; scope and extra parameters are optional as for client
         * credentials.
         */
        private OAuth2AccessTokenRequest.RefreshToken
        deserializeRefreshToken(
            final JsonObject jsonObject
        ) {
            final String refreshToken =
                jsonObject.get( "refreshToken" ).getAsString();

            final OAuth2Scope scope = deserializeScope( jsonObject )
                .orElse( null );

            final LinkedListMultimap<String, String> additionalRequestParameters =
                deserializeAdditionalRequestParameters( jsonObject )
                    .orElse( null );

            return OAuth2AccessTokenRequest.RefreshToken.builder()
                .setRefreshToken( refreshToken )
                .setScope( scope )
                .setAdditionalParameters( additionalRequestParameters )
                .build();
        }

        /**
         * Reads "grantType" first and dispatches on the parsed constant; a missing "grantType" or
         * an unparseable value fails before any grant-specific field is read.
         */
        @Override
        public OAuth2AccessTokenRequest deserialize(
            final JsonElement jsonElement,
            final Type type,
            final JsonDeserializationContext jsonDeserializationContext
        ) {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            final String grantTypeValue = jsonObject.get( "grantType" )
                .getAsString();

            final OAuth2AccessTokenRequest.WellKnownGrantType grantType =
                OAuth2AccessTokenRequest.WellKnownGrantType.parse( grantTypeValue );

            // The switch expression names every constant of the enum, so adding a grant type there
            // requires a matching case here or this class stops compiling.
            return switch ( grantType ) {
                case authorization_code ->
                    deserializeAuthorizationCode( jsonObject );
                case client_credentials ->
                    deserializeClientCredentials( jsonObject );
                case refresh_token ->
                    deserializeRefreshToken( jsonObject );
            };
        }
    }

    /**
     * Parses the body into an access-token request, performs it against the client right away, and
     * writes the resulting exchange, whether success or error, as JSON.
     */
    private static void testToken(
        final OAuth2ClientConfigRequestContext context
    ) throws IOException {
        final OAuth2AccessTokenRequestDeserializer accessTokenRequestDeserializer =
            new OAuth2AccessTokenRequestDeserializer( context );

        // Built per call because the deserializer needs this request's client for the
        // authorization-code client ID.
        final Gson gson = new GsonBuilder()
            .registerTypeAdapter(
                OAuth2AccessTokenRequest.class,
                accessTokenRequestDeserializer
            )
            .create();

        final HttpServletRequest httpServletRequest = context.requestContext.getRequest();

        final BufferedReader bufferedReader = httpServletRequest.getReader();

        final OAuth2AccessTokenRequest accessTokenRequest;
        try {
            accessTokenRequest = gson.fromJson(
                bufferedReader,
                OAuth2AccessTokenRequest.class
            );
        } catch ( final JsonParseException e ) {
            LOG.debug( "Unable to deserialize OAuth2AccessTokenRequest", e );
            context.httpServletResponse.sendError( 400 );
            return;
        }

        // Runs on the request thread, so the HTTP response waits until the token endpoint answers
        // or the call fails.
        final OAuth2AccessTokenExchange accessTokenExchange =
            context.requestAccessToken( accessTokenRequest );

        context.httpServletResponse.setContentType( "application/json" );
        context.httpServletResponse.setCharacterEncoding( StandardCharsets.UTF_8.toString() );

        final PrintWriter writer = context.httpServletResponse.getWriter();

        // Serialized against the base OAuth2AccessTokenExchange type so the registered adapter
        // selects the Success or Error form.
        TEST_TOKEN_GSON.toJson(
            accessTokenExchange,
            OAuth2AccessTokenExchange.class,
            writer
        );

        writer.flush();
    }
}
