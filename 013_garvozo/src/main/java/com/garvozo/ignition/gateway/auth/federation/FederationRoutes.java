/*
 * Implements the gateway's federated sign-in routes under the "federate" route group: identity
 * provider callbacks, a broker that relays IdP responses to an app listening on a loopback port,
 * chunked delivery of large relayed POST bodies, and an IdP logout form. A browser first hits
 * broker/redirect, which checks the IdP URI and registers a handler under the request's state in
 * the WebAuthRequestCollection. The IdP then calls back, and callback removes that handler by the
 * parsed state and lets it build the redirect target. For the broker's POST responses, the handler
 * stores the base64url body in a per-session chunk cache keyed by state. broker/chunk then hands
 * out one loopback URL per request until the cache entry runs out.
 */
package com.garvozo.ignition.gateway.auth.federation;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.MoreCollectors;
import com.garvozo.ignition.common.auth.redirect.FormClientRedirect;
import com.garvozo.ignition.common.auth.redirect.WindowLocationClientRedirect;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderException;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderTypeException;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.route.CrossSiteRouteHandler;
import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSession;
import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSessionManager;
import com.garvozo.ignition.gateway.auth.session.SessionCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionInstanceCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCacheConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCookieConfig;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.InstantSource;
import java.util.Base64;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Level;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jspecify.annotations.NonNull;

public class FederationRoutes {
  private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.FederationRoutes");

  public static final String ROUTE_GROUP_KEY = "federate";

  private static final String IDP_AUTHN_PAGE_TITLE = "IdP Authentication";

  /**
   * Holds one chunk collection per browser session, identified by the "idp-chunk" cookie;
   * handlePost writes into it and brokerChunk reads from it.
   */
  private final ChunkedWebAuthResponseCollectionManager chunkedWebAuthResponseCollectionManager;

  public FederationRoutes(
      GatewayContext gatewayContext,
      RandomGenerator random,
      InstantSource clock,
      LongSupplier ticker) {
    // The random source, clock and ticker are passed in so that session ids and cache timing come
    // from the caller rather than from fixed system sources.
    var context =
        SessionManagerContext.builder()
            .setGatewayContext(gatewayContext)
            .setLog(LOG)
            .setRandom(random)
            .setClock(clock)
            .setTicker(ticker)
            .build();
    // Cache limits for the chunk sessions are read from system properties under the
    // "ignition.chunkedWebAuthResponses" prefix.
    var cacheConfig =
        SessionManagerCacheConfig.fromSystemProperties("ignition.chunkedWebAuthResponses");
    var cookieConfig = new SessionManagerCookieConfig("idp-chunk", "/", Collections.emptyMap());
    var config = new SessionManagerConfig(cacheConfig, cookieConfig);
    chunkedWebAuthResponseCollectionManager = new ChunkedWebAuthResponseCollectionManager(context, config);
  }

  /**
   * Registers every federation route as open, because the IdP and the loopback app reach them
   * without a gateway login, and as no-cache, because each response depends on one-time state.
   * Each "/bridge" variant uses the bare handler, so it skips the same-site check done by
   * IdpCrossSiteRouteHandler.
   */
  public void mount(RouteGroup routes) {
    // IdP redirects to UA
    routes
        .newRoute("/callback/:type")
        .method(HttpMethod.GET)
        .accessControl(AccessControlStrategy.OPEN_ROUTE)
        .handler(new IdpCrossSiteRouteHandler(this::callback, LOG, IDP_AUTHN_PAGE_TITLE))
        .nocache()
        .mount();
    // IdP posts to UA
    routes
        .newRoute("/callback/:type")
        .method(HttpMethod.POST)
        .accessControl(AccessControlStrategy.OPEN_ROUTE)
        .handler(new IdpCrossSiteRouteHandler(this::callback, LOG, IDP_AUTHN_PAGE_TITLE))
        .nocache()
        .mount();
    // /callback without same-site validation
    routes
        .newRoute("/callback/:type/bridge")
        .method(HttpMethod.GET)
        .accessControl(AccessControlStrategy.OPEN_ROUTE)
        .handler(this::callback)
        .nocache()
        .mount();
    // Same bridge path for IdPs that return their response as a POST body.
    routes
        .newRoute("/callback/:type/bridge")
        .method(HttpMethod.POST)
        .accessControl(AccessControlStrategy.OPEN_ROUTE)
        .handler(this::callback)
        .nocache()
        .mount();
    // Entry point of the broker flow. No cross-site wrapper is used here, because this request
    // starts the flow and no pending web auth request exists yet to make isSameSite pass.
    routes
        .newRoute("/broker/redirect")
        .method(HttpMethod.GET)
        .accessControl(AccessControlStrategy.OPEN_ROUTE)
        .handler(this::brokerRedirect)
        .nocache()
        .mount();
    // Chunked redirect
    routes
        .newRoute("/broker/chunk/:relay_state")
        .method(HttpMethod.GET)
        .accessControl(AccessControlStrategy.OPEN_ROUTE)
        .type("text/html")
        .handler(new IdpCrossSiteRouteHandler(this::brokerChunk, LOG, IDP_AUTHN_PAGE_TITLE))
        .nocache()
        .mount();
    // Bridge form of the chunk route, used when the same-site check has to be skipped.
    routes
        .newRoute("/broker/chunk/:relay_state/bridge")
        .method(HttpMethod.GET)
        .accessControl(AccessControlStrategy.OPEN_ROUTE)
        .type("text/html")
        .handler(this::brokerChunk)
        .nocache()
        .mount();
    // Serves an auto-submitting logout form for a pending end-session request stored under the
    // relay state.
    routes
        .newRoute("/logout/:relay_state")
        .method(HttpMethod.GET)
        .accessControl(AccessControlStrategy.OPEN_ROUTE)
        .type("text/html")
        .handler(this::logout)
        .nocache()
        .mount();
  }

  /**
   * Counts a request as same-site only when the request carries a live web auth request session,
   * which exists only after the browser started a login on this gateway.
   */
  private static class IdpCrossSiteRouteHandler extends CrossSiteRouteHandler {

    private IdpCrossSiteRouteHandler(RouteHandler handler, LoggerEx logger, String pageTitle) {
      super(handler, logger, pageTitle);
    }

    @Override
    protected boolean isSameSite(RequestContext request) {
      var webAuthRequestCollectionManager =
          IgnitionGateway.get().getWebAuthRequestCollectionManager();
      return webAuthRequestCollectionManager.findSession(request).isPresent();
    }
  }

  /**
   * Sends the status code and returns null typed as whatever the caller returns, so handlers that
   * return Void, String or Object can all end with a single return error(...).
   */
  private static <T> T error(HttpServletResponse response, int code) throws IOException {
    response.sendError(code);
    return null;
  }

  /**
   * Copies every header and every repeated value of each header into an immutable multimap, so IdP
   * types that parse state from headers see the request as it arrived. The body is read here, so
   * nothing after this call should read the servlet input stream again.
   */
  private static HttpRequest toHttpRequest(RequestContext requestContext) throws IOException {
    var httpServletRequest = requestContext.getRequest();
    var requestUri = requestContext.getRequestUri();
    var headersBuilder = ImmutableMultimap.<String, String>builder();
    var headerNames = httpServletRequest.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      var headerName = headerNames.nextElement();
      var headerValues = httpServletRequest.getHeaders(headerName);
      while (headerValues.hasMoreElements()) {
        headersBuilder.put(headerName, headerValues.nextElement());
      }
    }
    var headers = headersBuilder.build();
    var entity = requestContext.readBody();
    return new HttpRequest(requestUri, headers, entity);
  }

  /**
   * Treats the relay state as a JWT and reads its "uri" claim as the redirect target. A state that
   * is not a JWT, lacks the claim or holds a malformed URI throws, and callers turn that into a
   * 400.
   */
  private static URI parseErrorUri(String state) throws InvalidJwtException, URISyntaxException {
    var jwtClaims = AuthUtil.deserializeJwt(state);
    var uri = (String) jwtClaims.getClaimValue("uri");
    return new URI(uri);
  }

  /**
   * Resolves the IdP type from the ":type" path parameter, asks it to pull the state out of the
   * request, and removes the pending callback registered under that state. Because the entry is
   * removed, a repeated callback with the same state finds nothing and falls to the error-JWT
   * path. A missing type gives 400, an unknown type 404, a state the type cannot parse 400, and
   * any exception from the registered handler 500.
   */
  private Void callback(RequestContext req, HttpServletResponse res) throws IOException {
    var type = req.getParameter("type");
    if (StringUtils.isBlank(type)) {
      LOG.debug("'type' parameter is missing from the request");
      return error(res, 400);
    }
    var optIdentityProviderType =
        IgnitionGateway.get()
            .getIdentityProviderManager()
            .getExtensionPointCollection()
            .getType(type);
    if (optIdentityProviderType.isEmpty()) {
      LOG.debugf(
          "No such Identity Provider Type registered for the given type ID '%s'",
          type);
      return error(res, 404);
    }
    var identityProviderType = optIdentityProviderType.get();
    var httpRequest = toHttpRequest(req);
    String state;
    try {
      state = identityProviderType.parseState(httpRequest);
    } catch (IdentityProviderTypeException e) {
      LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to parse relay state", e);
      return error(res, 400);
    }
    // WebAuthRequestCollection.get can be empty when the browser has no web auth session, and that
    // case is handled the same as an unknown state.
    var optWebAuthCallback =
        WebAuthRequestCollection.get(req).flatMap(webAuthRequestCollection -> webAuthRequestCollection.remove(state));
    URI redirectUri;
    if (optWebAuthCallback.isEmpty()) {
      // Try to get the redirect URI from the error JWT
      try {
        // With no pending request, the state is expected to be an error JWT whose "uri" claim
        // tells where to send the browser.
        redirectUri = parseErrorUri(state);
      } catch (Exception e) {
        LOG.debug("Unable to parse the error redirect URI from the relay state JWT", e);
        return error(res, 400);
      }
    } else {
      var webAuthCallback = optWebAuthCallback.get();
      var handler = webAuthCallback.handler;
      // The handler receives both the raw request copy and the WebAuthState saved when the login
      // began, so it can validate the response against what was requested.
      var webAuthResponseContext = new WebAuthResponseContext(httpRequest, webAuthCallback.webAuthState);
      try {
        redirectUri = handler.handle(req, res, webAuthResponseContext);
      } catch (Exception e) {
        LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to handle response", e);
        return error(res, 500);
      }
    }
    // Both branches end here with a redirect, so each handler must return a non-null URI.
    res.sendRedirect(redirectUri.toString());
    return null;
  }

  private class BrokerWebAuthResponseHandler implements WebAuthRequestCollection.WebAuthResponseHandler {
    /**
     * URL length limit, in characters, that each loopback URL must fit within when chunking
     * applies.
     */
    static final int MAX_URL_LEN = 2048;
    private static final String SCHEME = "http";
    private static final String HOST = "127.0.0.1";

    private final int port;
    private final String state;

    /**
     * The port arrives as a request string and is parsed here, so a non-numeric port throws
     * NumberFormatException at registration time.
     */
    private BrokerWebAuthResponseHandler(String port, String state) {
      this.port = Integer.parseInt(port);
      this.state = Objects.requireNonNull(state, "state cannot be null");
    }

    private URI handleGet(RequestContext requestContext, WebAuthResponseContext webAuthResponseContext)
        throws URISyntaxException {
      // GET
      var requestUri = webAuthResponseContext.httpRequest().getUri();
      var urlEncodedData = URLEncodedData.parse(requestUri);
      var mobileAuthUri =
          new URIBuilder()
              .setScheme(SCHEME)
              .setHost(HOST)
              .setPort(port)
              .setPath("/" + state + requestContext.getRequest().getRequestURI())
              .build();
      return urlEncodedData.toUri(mobileAuthUri);
    }

    /**
     * Converts the POST body to unpadded base64url and plans loopback URLs of the form
     * /chunk?s=state&t=total&d=data. It stores the plan in the chunk cache and returns the
     * broker/chunk route, so the browser fetches the URLs one at a time. A missing body is sent as
     * empty data.
     */
    private URI handlePost(
        RequestContext requestContext,
        HttpServletResponse response,
        WebAuthResponseContext webAuthResponseContext) throws URISyntaxException {
      // POST
      var httpRequest = webAuthResponseContext.httpRequest();
      var decodedEntity = httpRequest.getEntity().orElse("");
      var decodedBytes = decodedEntity.getBytes(StandardCharsets.UTF_8);
      // URL-safe base64 without padding keeps the data free of '+', '/' and '=', so it can sit in
      // a query parameter without escaping and its length counts exactly toward MAX_URL_LEN. For
      // example, a 6-byte body becomes 8 characters.
      var encoder = Base64.getUrlEncoder().withoutPadding();
      var encodedBytes = encoder.encode(decodedBytes);
      var encodedEntity = new String(encodedBytes, StandardCharsets.UTF_8);
      var prefix =
          new URIBuilder()
              .setScheme(SCHEME)
              .setHost(HOST)
              .setPort(port)
              .setPath("/chunk")
              .addParameter("s", state)
              .build();
      // The single-URL candidate carries t=1, meaning the whole body arrives in one request.
      var full =
          new URIBuilder(prefix)
              .addParameter("t", "1")
              .addParameter("d", encodedEntity)
              .build();
      var fullLength = full.toString().length();
      var redirectUri = URI.create(String.format("/data/%s/broker/chunk/%s", FederationRoutes.ROUTE_GROUP_KEY, state));
      var chunkedWebAuthResponses =
          chunkedWebAuthResponseCollectionManager.getOrCreate(requestContext, response);
      // When the whole URL fits, the cache entry just returns full as its first URL.
      if (fullLength <= MAX_URL_LEN) {
        chunkedWebAuthResponses.newChunkedWebAuthResponse(state, prefix, encodedEntity, encodedEntity.length(), full);
        return redirectUri;
      }

      // Chunk it
      var partialUriPrefix =
          new URIBuilder(prefix)
              .addParameter("t", Integer.toString(Integer.MAX_VALUE))
              .addParameter("d", "")
              .toString();
      var partialUriPrefixLength = partialUriPrefix.length();
      var firstChunkLength = MAX_URL_LEN - partialUriPrefixLength;
      // If the parameters alone use up the limit, no data could fit, so the single oversized URL
      // is stored instead.
      if (firstChunkLength < 1) {
        LOG.warnf(
            "Giving up on chunking the IdP response. URL length without data is '%d'",
            partialUriPrefixLength);
        chunkedWebAuthResponses.newChunkedWebAuthResponse(state, prefix, encodedEntity, encodedEntity.length(), full);
        return redirectUri;
      }

      var encodedEntityLength = encodedEntity.length();
      var effectiveFirstChunkLength = Math.min(firstChunkLength, encodedEntityLength);
      var firstChunk = encodedEntity.substring(0, effectiveFirstChunkLength);

      //noinspection DuplicatedCode
      if (effectiveFirstChunkLength == encodedEntityLength) {
        chunkedWebAuthResponses.newChunkedWebAuthResponse(state, prefix, encodedEntity, encodedEntity.length(), full);
        return redirectUri;
      }

      var remainingEncodedEntity = encodedEntity.substring(effectiveFirstChunkLength);

      // Get the remaining chunk count
      var remainingEncodedEntityLength = remainingEncodedEntity.length();
      // Later chunks carry only s and d (ChunkedWebAuthResponse.getNextChunk adds only d to
      // prefix), so their overhead is measured without t.
      var remainingPartialUriPrefix = new URIBuilder(prefix).addParameter("d", "").toString();
      var remainingPartialUriPrefixLength = remainingPartialUriPrefix.length();
      var remainingChunkLen = MAX_URL_LEN - remainingPartialUriPrefixLength;
      // Ceiling division gives the follow-up chunk count. For example, with a first-URL overhead
      // of 148 and a body of 5000 characters, the first chunk takes 1900 characters and 3100
      // remain. If the later overhead is 136, each later chunk takes 1912 characters, giving
      // quotient 1, remainder 1188, two more chunks and t=3.
      var quotient = remainingEncodedEntityLength / remainingChunkLen;
      var remainder = remainingEncodedEntityLength % remainingChunkLen;
      var remainingChunkCount = quotient + (remainder > 0 ? 1 : 0);
      var totalChunkCount = remainingChunkCount + 1;
      // Only the first URL carries t, so the receiver learns the total count from the first
      // request.
      var first =
          new URIBuilder(prefix)
              .addParameter("t", Integer.toString(totalChunkCount))
              .addParameter("d", firstChunk)
              .build();
      //noinspection DuplicatedCode
      chunkedWebAuthResponses.newChunkedWebAuthResponse(state, prefix, remainingEncodedEntity, remainingChunkLen, first);
      return URI.create(String.format("/data/%s/broker/chunk/%s", FederationRoutes.ROUTE_GROUP_KEY, state));
    }

    @Override
    public URI handle(
        RequestContext requestContext,
        HttpServletResponse response,
        WebAuthResponseContext webAuthResponseContext)
        throws Exception {
      // GET and POST match the two callback routes. Any other method throws, and callback turns
      // that into a 500.
      var httpMethod = requestContext.getMethod();
      return switch (httpMethod) {
        case GET -> handleGet(requestContext, webAuthResponseContext);
        case POST -> handlePost(requestContext, response, webAuthResponseContext);
        default ->
            throw new UnsupportedOperationException(
                "Unsupported HTTP method '%s'".formatted(httpMethod));
      };
    }
  }

  private static boolean validIdpUri(String authRedirect, URI authRequest, String port) {
    var redirect = URI.create(authRedirect);
    var matchesAuthRequest = redirect.getScheme().equalsIgnoreCase(authRequest.getScheme())
        && redirect.getHost().equalsIgnoreCase(authRequest.getHost())
        && redirect.getPort() == authRequest.getPort();
    var matchesMobileRedirect = "http".equalsIgnoreCase(redirect.getScheme())
        && "127.0.0.1".equalsIgnoreCase(redirect.getHost())
        && Integer.parseInt(port) == redirect.getPort();
    return matchesAuthRequest || matchesMobileRedirect;
  }

  private static URI applyHostIfMissing(URI requestUri, URI uriToApplyTo) throws URISyntaxException {
    if (uriToApplyTo.getHost() != null && !uriToApplyTo.getHost().isBlank()) {
      return uriToApplyTo;
    }
    var urlEncodedData = URLEncodedData.parse(uriToApplyTo);
    var uri = new URIBuilder()
        .setScheme(requestUri.getScheme())
        .setHost(requestUri.getHost())
        .setPort(requestUri.getPort())
        .setPath(uriToApplyTo.getPath())
        .build();
    return urlEncodedData.toUri(uri);
  }

  /**
   * Registers the loopback handler under the request's "state" parameter for the given app, then
   * sends the browser on to the IdP. The state must be present, because the handler constructor
   * rejects null.
   */
  private Void registerBrokerHandler(RequestContext requestContext, HttpServletResponse response, String app, String port,
      String actualIdpUri) throws IOException {
    var state = requestContext.getRequest().getParameter("state");
    var handler = new BrokerWebAuthResponseHandler(port, state);
    WebAuthRequestCollection.getOrCreate(requestContext, response).registerHandler(state, app, handler);
    response.sendRedirect(actualIdpUri);
    return null;
  }

  /**
   * Validates a broker login start and registers the loopback handler. Requests with only the
   * "mobileAuthPort" parameter are accepted, with app defaulting to "perspective". With neither
   * port parameter, a plain message string is returned as the response. Otherwise app defaults to
   * "gateway".
   */
  private Object brokerRedirect(RequestContext req, HttpServletResponse res) throws IdentityProviderException, IOException, URISyntaxException {
    var request = req.getRequest();
    var port = request.getParameter("port");
    var app = request.getParameter("app");
    if (port == null) {
      port = request.getParameter("mobileAuthPort");
      if (port == null) {
        return "SSO on this version of the app is not compatible with the Gateway. Please upgrade your app to newest version.";
      }
      // Assume "perspective"
      if (app == null) {
        app = "perspective";
      }
    }
    if (app == null) {
      app = "gateway";
    }
    var identityProviderManager = IgnitionGateway.get().getIdentityProviderManager();
    var idpName = request.getParameter("idpId");
    var requestUri = req.getRequestUri();
    var webAuthStateBuilder = WebAuthState.builder(app, null);
    // An unknown idpId throws NoSuchElementException here, before any URI is compared.
    var optIdentityProvider = identityProviderManager.getIdentityProvider(idpName);
    if (optIdentityProvider.isEmpty()) {
      throw new NoSuchElementException("Identity Provider '%s' does not exist".formatted(idpName));
    }
    var identityProvider = optIdentityProvider.get();
    // The login URI the provider would produce wraps the real IdP address in its "idpUri" query
    // parameter. onlyElement throws if that parameter is present more or less than once.
    var expectedIdpUri =
        identityProvider.createLoginRequestUri(requestUri, webAuthStateBuilder, true, false);
    // We need to unwrap the IdP URI from the auth request
    expectedIdpUri =
        URI.create(URLDecoder.decode(URLEncodedData.parse(expectedIdpUri).getAll().get("idpUri").stream().collect(MoreCollectors.onlyElement()), StandardCharsets.UTF_8));
    expectedIdpUri = applyHostIfMissing(requestUri, expectedIdpUri);
    // The supplied idpUri arrives encoded once more than a normal parameter (see
    // createBrokerRedirectRequestUri), so it is decoded again here before comparison.
    var actualIdpUri = URLDecoder.decode(request.getParameter("idpUri"), StandardCharsets.UTF_8);
    if (validIdpUri(actualIdpUri, expectedIdpUri, port)) {
      return registerBrokerHandler(req, res, app, port, actualIdpUri);
    }
    // Gen #2
    expectedIdpUri = identityProvider.createLoginRequestUri(requestUri, webAuthStateBuilder, true, true);
    expectedIdpUri = URI.create(URLDecoder.decode(URLEncodedData.parse(expectedIdpUri).getAll().get("idpUri").stream().collect(MoreCollectors.onlyElement()), StandardCharsets.UTF_8));
    expectedIdpUri = applyHostIfMissing(requestUri, expectedIdpUri);
    if (validIdpUri(actualIdpUri, expectedIdpUri, port)) {
      return registerBrokerHandler(req, res, app, port, actualIdpUri);
    }
    // Gen #3
    webAuthStateBuilder = WebAuthState.builder(app, true, null);
    expectedIdpUri = identityProvider.createLoginRequestUri(requestUri, webAuthStateBuilder, true, false);
    expectedIdpUri = URI.create(URLDecoder.decode(URLEncodedData.parse(expectedIdpUri).getAll().get("idpUri").stream().collect(MoreCollectors.onlyElement()), StandardCharsets.UTF_8));
    expectedIdpUri = applyHostIfMissing(requestUri, expectedIdpUri);
    if (validIdpUri(actualIdpUri, expectedIdpUri, port)) {
      return registerBrokerHandler(req, res, app, port, actualIdpUri);
    }
    // Gen #4
    expectedIdpUri = identityProvider.createLoginRequestUri(requestUri, webAuthStateBuilder, true, true);
    expectedIdpUri = URI.create(URLDecoder.decode(URLEncodedData.parse(expectedIdpUri).getAll().get("idpUri").stream().collect(MoreCollectors.onlyElement()), StandardCharsets.UTF_8));
    expectedIdpUri = applyHostIfMissing(requestUri, expectedIdpUri);
    if (validIdpUri(actualIdpUri, expectedIdpUri, port)) {
      return registerBrokerHandler(req, res, app, port, actualIdpUri);
    }
    throw new IllegalArgumentException("Invalid Idp URI");
  }

  public static URI createWebAuthCallbackUri(String type, URI requestUri)
      throws URISyntaxException {
    return new URIBuilder()
        .setScheme(requestUri.getScheme())
        .setHost(requestUri.getHost())
        .setPort(requestUri.getPort())
        .setPath(String.format("/data/%s/callback/%s", FederationRoutes.ROUTE_GROUP_KEY, type))
        .build();
  }

  /**
   * Builds the broker/redirect URL that brokerRedirect consumes, carrying the IdP name, the
   * absolute auth request, the state and the app from the builder. The auth request is URL-encoded
   * before setParameter encodes it again, which is why brokerRedirect applies URLDecoder.decode to
   * the parameter it reads.
   */
  public static URI createBrokerRedirectRequestUri(
      URI requestUri,
      URI authRequest,
      String name,
      WebAuthState.Builder webAuthStateBuilder)
      throws URISyntaxException {
    var state = webAuthStateBuilder.getState();
    authRequest = applyHostIfMissing(requestUri, authRequest);
    return new URIBuilder()
        .setScheme(requestUri.getScheme())
        .setHost(requestUri.getHost())
        .setPort(requestUri.getPort())
        .setPath(String.format("/data/%s/broker/redirect", FederationRoutes.ROUTE_GROUP_KEY))
        .setParameter("idpId", name)
        .setParameter("idpUri", URLEncoder.encode(authRequest.toString(), StandardCharsets.UTF_8))
        .setParameter("state", state)
        .setParameter("app", webAuthStateBuilder.getApp())
        .build();
  }

  /**
   * Session manager whose sessions are the per-browser chunk collections. getOrCreate ties a
   * collection to the request and response through the manager's cookie.
   */
  private static class ChunkedWebAuthResponseCollectionManager extends
      AbstractDefaultSessionManager<
          SessionCreationContext,
          ChunkedWebAuthResponseCollectionManager,
          ChunkedWebAuthResponseCollection> {

    private ChunkedWebAuthResponseCollectionManager(SessionManagerContext context, SessionManagerConfig config) {
      super(context, config);
    }

    /**
     * Each collection gets the id chosen by the base manager and a back reference to this manager.
     */
    @Override
    protected ChunkedWebAuthResponseCollection createSessionInstance(
        SessionInstanceCreationContext<SessionCreationContext> instanceCreationContext) {
      var id = instanceCreationContext.id();
      return new ChunkedWebAuthResponseCollection(this, id);
    }

    private ChunkedWebAuthResponseCollection getOrCreate(
        RequestContext requestContext, HttpServletResponse response) {
      var creationContext = new SessionCreationContext(requestContext, response);
      return super.getOrCreateSession(creationContext);
    }
  }

  /** Per-session. */
  private static class ChunkedWebAuthResponseCollection extends AbstractDefaultSession<ChunkedWebAuthResponseCollectionManager> {
    private ChunkedWebAuthResponseCollection(ChunkedWebAuthResponseCollectionManager manager, String id) {
      super(manager, id);
    }

    /**
     * One step of a chunk plan: the URL prefix, the data not yet sent, and the maximum data length
     * per URL.
     */
    private class ChunkedWebAuthResponse {
      final URI prefix;
      final String remaining;
      final int chunkLength;

      private ChunkedWebAuthResponse(URI prefix, String remaining, int chunkLength) {
        this.prefix = Objects.requireNonNull(prefix, "prefix cannot be null");
        this.remaining = Objects.requireNonNull(remaining, "remaining cannot be null");
        this.chunkLength = chunkLength;
      }

      /**
       * Returns the URL for the next chunk and stores what is left under the same relay state. For
       * example, 3100 remaining with a chunk length of 1912 returns 1912 characters and stores
       * 1188. The next call sees 1188, which is not more than 1912, so it returns the rest and
       * stores nothing, which ends the plan.
       */
      URI getNextChunk(String relayState) {
        var remainingLength = remaining.length();
        String chunk;
        if (chunkLength < remainingLength) {
          chunk = remaining.substring(0, chunkLength);
          var nextRemaining = remaining.substring(chunkLength);
          var nextChunkedWebAuthResponse = new ChunkedWebAuthResponse(prefix, nextRemaining, chunkLength);
          cache.put(relayState, nextChunkedWebAuthResponse);
        } else {
          chunk = remaining;
        }
        try {
          return new URIBuilder(prefix).addParameter("d", chunk).build();
        } catch (URISyntaxException e) {
          throw new IllegalArgumentException(e.getMessage(), e);
        }
      }

      @Override
      public String toString() {
        return new ToStringBuilder(this)
            .append("prefix", prefix)
            .append("remaining", remaining)
            .append("chunkLength", chunkLength)
            .build();
      }
    }

    /**
     * Head of a chunk plan: it returns a precomputed first URL (the one carrying t) instead of
     * cutting a piece from remaining.
     */
    private class FirstChunkedWebAuthResponse extends ChunkedWebAuthResponse {
      private final URI first;
      private FirstChunkedWebAuthResponse(URI prefix, String remaining, int chunkLength, URI first) {
        super(prefix, remaining, chunkLength);
        this.first = Objects.requireNonNull(first, "first cannot be null");
      }

      @Override
      URI getNextChunk(String relayState) {
        // The follow-up entry keeps the full remaining string, because the first URL's data was
        // already cut off by handlePost.
        var nextChunkedWebAuthResponse = new ChunkedWebAuthResponse(prefix, remaining, chunkLength);
        cache.put(relayState, nextChunkedWebAuthResponse);
        return first;
      }
    }

    /**
     * Logs at debug level on each removal, including the explicit removal done when a chunk is
     * read and two-minute expiry.
     */
    private static class ChunkedWebAuthResponseRemovalListener
        implements RemovalListener<String, ChunkedWebAuthResponse> {

      @Override
      public void onRemoval(@NonNull RemovalNotification<String, ChunkedWebAuthResponse> notification) {
        LOG.debugf("Chunk '%s' was removed. Reason: '%s'", notification, notification.getCause());
      }
    }

    /**
     * Entries expire two minutes after write, and every read re-puts the next step, so each step
     * of a plan gets its own two-minute window.
     */
    private final Cache<String, ChunkedWebAuthResponse> cache =
        CacheBuilder.newBuilder()
            .expireAfterWrite(2, TimeUnit.MINUTES)
            .removalListener(new ChunkedWebAuthResponseRemovalListener())
            .build();

    /**
     * Removes the entry before computing the chunk, and the entry's own getNextChunk re-puts any
     * successor. A relay state with no entry, whether unknown, expired or fully read, gives empty.
     */
    private Optional<URI> getNextChunk(String relayState) {
      var chunkedWebAuthResponse = cache.asMap().remove(relayState);
      if (chunkedWebAuthResponse == null) {
        return Optional.empty();
      }
      return Optional.of(relayState).map(chunkedWebAuthResponse::getNextChunk);
    }

    /**
     * Replaces any earlier plan stored under the same relay state.
     */
    private void newChunkedWebAuthResponse(
        String relayState, URI prefix, String remaining, int chunkLength, URI first) {
      var firstChunkedWebAuthResponse =
          new FirstChunkedWebAuthResponse(prefix, remaining, chunkLength, first);
      cache.put(relayState, firstChunkedWebAuthResponse);
    }

    /**
     * Drops all pending chunk plans when the session shuts down.
     */
    @Override
    protected void onShutdown() {
      cache.invalidateAll();
    }
  }

  /**
   * Serves one chunk per request as an HTML page whose href is the next loopback URL. When no
   * chunk is pending, the relay state is treated as an error JWT and the browser is redirected to
   * its "uri" claim, or sent a 400 if it does not parse.
   */
  private String brokerChunk(RequestContext req, HttpServletResponse res) throws IOException {
    var relayState = req.getParameter("relay_state");
    if (StringUtils.isBlank(relayState)) {
      LOG.debug("'relay_state' parameter is missing from the request");
      return error(res, 400);
    }
    // getOrCreate can start a new, empty collection when the browser has no chunk session, and
    // then the error-JWT path applies.
    var chunkedWebAuthResponses =
        chunkedWebAuthResponseCollectionManager.getOrCreate(req, res);
    var optionalNextChunk = chunkedWebAuthResponses.getNextChunk(relayState);
    if (optionalNextChunk.isEmpty()) {
      URI redirectUri;
      try {
        redirectUri = parseErrorUri(relayState);
      } catch (Exception e) {
        LOG.debug("Unable to parse the error redirect URI from the relay state JWT", e);
        return error(res, 400);
      }
      res.sendRedirect(redirectUri.toString());
      return null;
    }
    var nextChunk = optionalNextChunk.get();
    return WindowLocationClientRedirect.builder()
        .setTitle("Chunked %s".formatted(IDP_AUTHN_PAGE_TITLE))
        .setHref(nextChunk)
        .build()
        .toHtml();
  }

  /**
   * Builds an HTML form that POSTs the end-session parameters to the IdP's end-session endpoint.
   * Unlike callback, the pending entry is read with get rather than removed, so it stays
   * registered under the relay state.
   */
  private String logout(RequestContext req, HttpServletResponse res) throws IOException {
    var relayState = req.getParameter("relay_state");
    if (relayState == null || relayState.isBlank()) {
      return error(res, 400);
    }
    // Look up the entry using the relay state
    var webAuthCallback =
        WebAuthRequestCollection.get(req)
            .flatMap(webAuthRequests -> webAuthRequests.get(relayState))
            .orElse(null);
    // An unknown relay state is handled like callback does: redirect to the "uri" claim of the
    // error JWT, or 400.
    if (webAuthCallback == null) {
      // Try to get the redirect URI from the error JWT
      URI redirectUri;
      try {
        redirectUri = parseErrorUri(relayState);
      } catch (Exception e) {
        LOG.debug("Unable to parse the error redirect URI from the relay state JWT", e);
        return error(res, 400);
      }
      res.sendRedirect(redirectUri.toString());
      return null;
    }
    // We know a Request exists, so let's get it
    OIDCEndSessionRequest logoutRequest;
    try {
      // The state value under "auth-request" must be an OIDCEndSessionRequest. A value of another
      // type (ClassCastException) or no value gives a 500.
      logoutRequest =
          webAuthCallback
              .webAuthState
              .get("auth-request", OIDCEndSessionRequest.class)
              .orElse(null);
    } catch (ClassCastException e) {
      LOG.debug("Unable to get the Logout request from the state object", e);
      return error(res, 500);
    }
    if (logoutRequest == null) {
      LOG.debug("Logout request does not exist in the state");
      return error(res, 500);
    }
    // Get the logout request URI and its parameters
    URI action = logoutRequest.getEndSessionEndpoint();
    URI uri;
    try {
      uri = logoutRequest.toURI();
    } catch (URISyntaxException e) {
      LOG.debug("Unable to convert logout request to a URI", e);
      return error(res, 500);
    }
    // The form fields are taken from the query of the full end-session URI, while the form action
    // is the bare endpoint, so the parameters travel in the POST body.
    var parameters = URLEncodedData.parse(uri).getAll();
    return FormClientRedirect.builder()
        .setTitle("Logging out of IdP")
        .setAction(action)
        .setMethod("post")
        .setParameters(ImmutableListMultimap.copyOf(parameters))
        .build()
        .toHtml();
  }
}
