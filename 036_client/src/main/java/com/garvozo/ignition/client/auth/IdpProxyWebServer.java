/*
 * Runs a loopback-only HTTP server that sits between the system browser and the gateway during
 * identity-provider login. newLoginRequest gets a login URI, records its `state` value with a
 * relay mode, adds this server's port (and for SAML a rewritten idpUri) and opens the browser.
 * Later browser callbacks reach IdpProxyHttpHandler, which matches the path, consumes the relay
 * state once and replays the request to the gateway through an HTTP client that shares the gateway
 * interface's cookie store. A successful round trip runs onLoginComplete and answers the browser
 * with a rendered status page. onStartup starts both the server and the client, and onShutdown
 * stops them and clears both caches.
 */
package com.garvozo.ignition.client.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.common.auth.redirect.WindowLocationClientRedirect;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.Level;
import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class IdpProxyWebServer extends AbstractLifecycle {

    /**
     * Matches "/<relayState><path>", where the first segment is the relay state and the rest,
     * query included, is forwarded to the gateway; e.g. "/abc/data/x?code=1" gives "abc" and
     * "/data/x?code=1". Because it also matches SAML and static paths, doHandle tests it last.
     */
    private static final Pattern HTTP_SERVER_REQUEST_STANDARD_URI_PATTERN =
        Pattern.compile("^/([^/]+)(/.+)$");

    /**
     * The one group is the final segment, which newLoginRequest uses to choose SAML mode and
     * doHandle uses as the relay-state key.
     */
    private static final Pattern HTTP_SERVER_REQUEST_SAML_URI_PATTERN =
        Pattern.compile("^/data/saml/sso/([^/]+)$");

    /**
     * Chunk callbacks must carry a query string, since the parameters s, d and t are read from it.
     */
    private static final Pattern HTTP_SERVER_REQUEST_CHUNK_URI_PATTERN =
        Pattern.compile("^/chunk\\?.+$");

    private static final Pattern FAVICON_PATTERN =
        Pattern.compile("^/favicon.ico$");

    /**
     * Group 1 is the resource folder and group 2 the file name: up to 28 lowercase letters, digits
     * or hyphens, one dot, then a 3 to 5 character extension of lowercase letters or the digit 2
     * (so "woff2" fits). With no slash or second dot allowed, the lookup stays inside
     * static/<folder>/.
     */
    private static final Pattern HTTP_SERVER_REQUEST_STATIC_URI_PATTERN =
        Pattern.compile("^/static/(svg|css|png|font)/([0-9a-z\\-]{0,28}\\.[2a-z]{3,5})$");


    private static final String TEXT_HTML_UTF8_MIME_TYPE = "text/html; charset=UTF-8";

    private static final String IMAGE_SVG_MIME_TYPE = "image/svg+xml";

    private static final String IMAGE_PNG_MIME_TYPE = "image/png";

    private static final String TEXT_CSS_MIME_TYPE = "text/css; charset=UTF-8";

    private static final String FONT_MIME_TYPE = "font";

    private static final String ICON_MIME_TYPE = "image/x-icon";

    private final LoggerEx log;

    /**
     * Maps a login URI's `state` value to the mode chosen for it; entries expire ten minutes after
     * being written and are removed on their first successful match, so each login link is
     * honoured once.
     */
    private final Cache<String, RelayMode> relayStates;

    private final HttpClient httpClient;

    private final HttpServer httpServer;

    private final FragileSupplier<URI,? extends Exception> loginRequestSupplier;

    private final FragileRunnable<? extends Exception> onLoginComplete;

    /**
     * Keyed by relay state, holding the data joined so far, the number of chunks received and the
     * expected total; each new chunk rewrites the entry, so the ten-minute expiry restarts with
     * every chunk.
     */
    private final Cache<String, Triple<String, Long, Long>> incompletePartitionedResponses;


    public IdpProxyWebServer(FragileSupplier<URI,? extends Exception> loginRequestSupplier, FragileRunnable<? extends Exception> onLoginComplete) throws IOException {
        this.log = LoggerEx.newBuilder().build(String.format("%s.IdpProxyWebServer", ApplicationScope.getScopePrefix()));

        this.relayStates = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .removalListener(notification -> log.debugf("relayState '%s' removed: '%s'", notification, notification.getCause()))
            .build();

        this.incompletePartitionedResponses = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .removalListener(notification -> log.debugf("incomplete partitioned response with relayState '%s' removed: '%s'", notification, notification.getCause()))
            .build();

        this.loginRequestSupplier = loginRequestSupplier;
        this.onLoginComplete = onLoginComplete;
        this.httpClient = createHttpClient();

        var loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        var socket = new InetSocketAddress(loopback, 0);

        // A backlog of 0 leaves the connection queue length to the system default.
        this.httpServer = HttpServer.create(socket, 0);

        var httpHandler = new IdpProxyHttpHandler();
        // One root context sends every path to a single handler, which does its own routing.
        httpServer.createContext("/", httpHandler);
        httpServer.setExecutor(null); // creates a default executor
    }

    /**
     * Builds the client that replays browser requests to the gateway. Sharing the gateway
     * interface's cookie store makes these requests carry the same cookies as the client's other
     * gateway traffic, and any cookies they receive land in that store too.
     */
    private static @NonNull HttpClient createHttpClient() {
        var client = new HttpClient();
        client.setHttpCookieStore(GatewayConnectionManager.getInstance().getGatewayInterface().getCookieStore());

        var sslContextFactory = new SslContextFactory.Client();
        try {
            sslContextFactory.setSslContext(SSLContext.getDefault());
        } catch (NoSuchAlgorithmException e) {
            // A missing default SSL context is rethrown unchecked and escapes the constructor as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
        client.setSslContextFactory(sslContextFactory);

        // Redirects are not followed so onCompleteResponse sees the gateway's 302 itself;
        // following it would replace that status with the target's and produce a 500 page.
        client.setFollowRedirects(false);

        // These bound connecting and idle time only; whole requests are limited to two minutes
        // where they are built.
        client.setConnectTimeout(30000L);
        client.setIdleTimeout(30000L);

        return client;
    }

    @Override
    protected void onStartup() {
        httpServer.start();
        LifeCycle.start(httpClient);
    }

    @Override
    protected void onShutdown() {
        httpServer.stop(10);
        LifeCycle.stop(httpClient);
        relayStates.invalidateAll();
        incompletePartitionedResponses.invalidateAll();
    }

    /**
     * Its port is the real one the system chose for port 0, which newLoginRequest passes on in the
     * login URI.
     */
    public InetSocketAddress getAddress() {
        return httpServer.getAddress();
    }

    /**
     * Starts one login: gets the login URI, registers its relay state and opens it in the system
     * browser. A null URI means no browser step is needed, so onLoginComplete runs at once. A URI
     * without a `state` parameter throws before anything is registered or opened.
     */
    public void newLoginRequest() throws Exception {
        var idpLoginUri = loginRequestSupplier.get();
        log.debugf("Got idpLoginUri of '%s'", idpLoginUri);
        if (idpLoginUri == null) {
            onLoginComplete.run();
            return;
        }

        // URLEncodedUtils.parse returns the query parameters already percent-decoded.
        var loginRequestUriParams = URLEncodedUtils.parse(idpLoginUri, StandardCharsets.UTF_8);
        var optRelayState = loginRequestUriParams.stream()
            .filter(nvp -> "state".equals(nvp.getName()))
            .map(NameValuePair::getValue)
            .reduce(Reducers::reduceRight);
        if (optRelayState.isEmpty()) {
            throw new Exception(String.format("Unable to open login page: 'state' param missing from idpLoginUri '%s'", idpLoginUri));
        }
        var relayState = optRelayState.get();

        // The idpUri value is decoded once more with URLDecoder before parsing; a value that still
        // isn't a valid URI is logged and, because Optional.map turns null into empty, treated as
        // absent, which selects STANDARD mode.
        var optIdpUri = loginRequestUriParams.stream()
            .filter(nvp -> "idpUri".equals(nvp.getName()))
            .map(NameValuePair::getValue)
            .reduce(Reducers::reduceRight)
            .map(idpUriStr -> URLDecoder.decode(idpUriStr, StandardCharsets.UTF_8))
            .map(idpUriStr -> {
                try {
                    return new URI(idpUriStr);
                } catch (URISyntaxException e) {
                    log.debugf("Unable to parse idpUriStr '%s' as a URI", idpUriStr, e);
                    return null;
                }
            });

        var port = getAddress().getPort();
        RelayMode relayMode;
        if (optIdpUri.isPresent()) {
            var idpUri = optIdpUri.get();
            var idpUriPath = idpUri.getPath();
            var matcher = HTTP_SERVER_REQUEST_SAML_URI_PATTERN.matcher(idpUriPath);
            if (matcher.matches()) {
                idpUri = new URIBuilder(idpUri)
                    .setScheme("http")
                    .setHost("127.0.0.1")
                    .setPort(port)
                    .build();

                idpLoginUri = new URIBuilder(idpLoginUri)
                    .setParameter("idpUri", idpUri.toString())
                    .build();

                relayMode = RelayMode.SAML;
            } else {
                relayMode = RelayMode.STANDARD;
            }
        } else {
            relayMode = RelayMode.STANDARD;
        }

        // Every login URI gets this server's port as `port`, added after any idpUri rewrite so
        // both changes are kept.
        idpLoginUri = new URIBuilder(idpLoginUri)
            .setParameter("port", Integer.toString(port))
            .build();

        // The relay state is registered before the browser opens so a fast callback already finds
        // it. The SAML callback is looked up by its final path segment, so it only matches when
        // that segment equals this `state` value.
        relayStates.put(relayState, relayMode);
        BrowserLauncher.openURL(idpLoginUri.toString());
    }

    /**
     * STANDARD callbacks are replayed to the gateway and must get a 302 back, which completes the
     * login; SAML callbacks fetch a page from the gateway and stream it to the browser without
     * completing the login.
     */
    private enum RelayMode {
        STANDARD,
        SAML
    }

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private class IdpProxyHttpHandler implements HttpHandler {

        // Every response goes through here, so all pages get the same no-cache and
        // framing/sniffing headers. contentLength follows HttpExchange rules, where 0 means a
        // chunked body of unknown length.
        private void sendResponseHeaders(HttpExchange exchange, int statusCode, long contentLength, String contentType) throws IOException {
            var responseHeaders = exchange.getResponseHeaders();
            responseHeaders.set(HttpHeader.CONTENT_TYPE.asString(), contentType);
            responseHeaders.set(HttpHeader.CACHE_CONTROL.asString(), "no-cache, no-store, must-revalidate");
            responseHeaders.set(HttpHeader.PRAGMA.asString(), "no-cache");
            responseHeaders.set(HttpHeader.EXPIRES.asString(),"0");
            responseHeaders.set("Referrer-Policy", "strict-origin-when-cross-origin");
            responseHeaders.set("X-Content-Type-Options", "nosniff");
            responseHeaders.set("X-Frame-Options", "SAMEORIGIN");
            responseHeaders.set("X-XSS-Protection", "1; mode=block");

            exchange.sendResponseHeaders(statusCode, contentLength);
        }

        // Sends a body of known length; closing the response stream ends the exchange.
        private void sendResponseWithMimeType(HttpExchange exchange, int code, byte[] body, String mimetype) throws IOException {
            sendResponseHeaders(exchange, code, (long) body.length, mimetype);
            try (var os = exchange.getResponseBody()) {
                os.write(body);
                os.flush();
            }
        }

        private void sendResponse(HttpExchange exchange, int code, byte[] body) throws IOException {
            sendResponseWithMimeType(exchange, code, body, TEXT_HTML_UTF8_MIME_TYPE);
        }

        // The edition name picks the CSS and footer logo files; for "standard" the logo name
        // "standard-edition-footer-logo" is 28 characters, the most the static URI pattern accepts
        // before the extension.
        private String getEditionString() {
            if (PlatformEdition.isStandard()) {
                return "standard";
            } else {
                return PlatformEdition.get().name().toLowerCase();
            }
        }

        // Fills idp-terminus.html from idp-terminus.properties, with keyPrefix selecting the image
        // and the "<prefix>.header" and "<prefix>.description" properties. The description is a
        // MessageFormat pattern whose {0} gets the application name, e.g. "client" becomes "Vision
        // Client". If the template is missing or any step throws, including a property absent from
        // the file, the error is logged and an empty body is returned, so callers still send their
        // status code.
        private byte[] renderTemplateToBytes(String keyPrefix) {
            String rendered = "";

            String app = ApplicationScope.getScopePrefix();
            try (
                InputStream htmlStream = IdpProxyWebServer.class.getResourceAsStream("idp-terminus.html");
                InputStream propStream = IdpProxyWebServer.class.getResourceAsStream("idp-terminus.properties")
            ) {
                if (htmlStream != null) {
                    String footerImageUrl  = String.format("/static/png/%s-edition-footer-logo.png", getEditionString());
                    String cssUrl = String.format("/static/css/idp-terminus-%s.css", getEditionString());

                    // "cancelled" shares the 400 image even though cancelled sends status 403.
                    var imageUrl = switch(keyPrefix) {
                        case "cancelled", "error400" -> "/static/svg/error400.svg";
                        case "error404" -> "/static/svg/error404.svg";
                        case "error405" -> "/static/svg/error405.svg";
                        case "error500" -> "/static/svg/error500.svg";
                        default -> "/static/svg/success.svg";
                    };

                    Properties props = new Properties();
                    if (propStream != null) {
                        props.load(propStream);
                    } else {
                        log.debug("IdpProxyWebServer propStream returned null!");
                    }

                    // Any other scope prefix is shown as it is.
                    String appName = switch(app) {
                        case "designer" -> "Designer";
                        case "client" -> "Vision Client";
                        default -> app;
                    };

                    var writer = new StringWriter();
                    IOUtils.copy(htmlStream, writer, StandardCharsets.UTF_8);
                    rendered = writer.toString()
                            .replace("__CSS_URL__", cssUrl)
                            .replace("__HEADER__", props.getProperty(String.format("%s.header", keyPrefix)))
                            .replace("__STATUS__", MessageFormat.format(props.getProperty(String.format("%s.description", keyPrefix)), appName))
                            .replace("__FOOTER_URL__", footerImageUrl)
                            .replace("__IMAGE_URL__", imageUrl)
                            .replace("__ALT_TEXT__", keyPrefix);
                } else {
                    log.debug("IdpProxyWebServer htmlStream returned null!");
                }
            } catch (Exception e) {
                log.error("Error rendering terminal page for IdP Login", e);
            }

            return rendered.getBytes(StandardCharsets.UTF_8);
        }

        private void ok(HttpExchange exchange) throws IOException {
            sendResponse(exchange, 200, renderTemplateToBytes("success"));
        }

        private void badRequest(HttpExchange exchange) throws IOException {
            sendResponse(exchange, 400, renderTemplateToBytes("error400"));
        }

        private void cancelled(HttpExchange exchange) throws IOException {
            sendResponse(exchange, 403, renderTemplateToBytes("cancelled"));
        }

        private void notFound(HttpExchange exchange) throws IOException {
            sendResponse(exchange, 404, renderTemplateToBytes("error404"));
        }


        private void methodNotAllowed(HttpExchange exchange) throws IOException {
            sendResponse(exchange, 405, renderTemplateToBytes("error405"));
        }

        private void internalServerError(HttpExchange exchange) throws IOException {
            sendResponse(exchange, 500, renderTemplateToBytes("error500"));
        }

        // Sends the prepared gateway request and turns its outcome into the browser page: a send
        // failure or any status other than 302 gives 500; otherwise onLoginComplete runs and
        // decides between the success page, the 403 cancelled page and 500.
        private void onCompleteResponse(HttpExchange exchange, Request httpRequest) throws IOException {
            ContentResponse httpResponse;
            try {
                httpResponse = httpRequest.send();
            } catch (Exception e) {
                LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    "Unable to send IdP response to Gateway",
                    e
                );
                internalServerError(exchange);
                // The interrupt flag is restored after the error page is sent, so code further up
                // the thread can still see it.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                return;
            }

            var statusCode = httpResponse.getStatus();
            // Only a 302 counts as success; with redirects not followed, the redirect itself is
            // what arrives here.
            if (statusCode != 302) {
                LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Expected response status code of 302 but got %d", statusCode)
                );
                internalServerError(exchange);
                return;
            }

            try {
                onLoginComplete.run();
            } catch (Exception e) {
                // error code 322: the user declined the IdP login
                if (e instanceof GatewayException gwe && gwe.getErrorCode() == 322) {
                    log.debug("User cancelled the IdP login attempt", e);
                    cancelled(exchange);
                } else {
                    LogUtil.logOncePerMinute(
                        log,
                        Level.ERROR,
                        Level.DEBUG,
                        "Unable to complete IdP login",
                        e
                    );
                    internalServerError(exchange);
                }
                return;
            }

            ok(exchange);
        }

        // Replays the path and query that followed the relay state as a GET to the gateway, e.g.
        // "/abc/data/cb?code=1" is sent to "<gatewayWebURL>/data/cb?code=1".
        private void doHandleStandard(HttpExchange exchange, String redirectUriStr) throws IOException {
            var redirectUri = getRequestUri(exchange, redirectUriStr);
            if (redirectUri == null) {
                return;
            }

            var httpRequest = httpClient.newRequest(redirectUri)
                .method(HttpMethod.GET)
                .timeout(2, TimeUnit.MINUTES);

            onCompleteResponse(exchange, httpRequest);
        }

        // Reads a response body to its end and discards it, so an error response from the gateway
        // is fully received before the browser gets its error page; a read failure is only logged.
        private void consumeResponse(InputStreamResponseListener responseListener) {
            try (InputStream in = responseListener.getInputStream();
                 OutputStream out = OutputStream.nullOutputStream()) {
                in.transferTo(out);
            } catch (IOException e) {
                log.debug("Unable to consume HTTP response body", e);
            }
        }

        // Fetches the SAML page for the same path from the gateway and relays it; unlike the
        // standard path it neither expects a redirect nor runs onLoginComplete. A stream listener
        // lets the body be copied out as it arrives rather than buffered whole.
        private void doHandleSaml(HttpExchange exchange, String requestUriStr) throws IOException {
            var requestUri = getRequestUri(exchange, requestUriStr);
            if (requestUri == null) {
                return;
            }

            var httpRequest = httpClient.newRequest(requestUri)
                .method(HttpMethod.GET);

            var responseListener = new InputStreamResponseListener();
            Response response;
            try {
                httpRequest.send(responseListener);
                // The two-minute limit covers only waiting for the response headers; the body is
                // read later from the listener's stream.
                response = responseListener.get(2, TimeUnit.MINUTES);
            } catch (Exception e) {
                LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    "Unable to get SAML Request from Gateway",
                    e
                );
                internalServerError(exchange);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                return;
            }

            var statusCode = response.getStatus();
            if (statusCode != 200) {
                LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Expected response status code of 200 but got %d", statusCode)
                );
                consumeResponse(responseListener);
                internalServerError(exchange);
                return;
            }

            // The gateway's Content-Type is passed through, with HTML UTF-8 as the default when
            // none is sent.
            var contentType = response.getHeaders()
                .getValuesList(HttpHeader.CONTENT_TYPE)
                .stream()
                .reduce(Reducers::reduceRight)
                .orElse(TEXT_HTML_UTF8_MIME_TYPE);
            // Length 0 starts a chunked response, because the body size isn't known before the
            // stream is copied.
            sendResponseHeaders(exchange, 200, 0, contentType);
            try (InputStream is = responseListener.getInputStream();
                 OutputStream os = exchange.getResponseBody()) {
                is.transferTo(os);
                os.flush();
            }
        }

        // Prefixes the gateway web URL to a path taken from the browser request. When null comes
        // back the 500 page has already been sent, so callers must return without writing anything
        // else.
        private @Nullable URI getRequestUri(HttpExchange exchange, String requestUriStr) throws IOException {
            var gatewayConnection = GatewayConnectionManager.getInstance();
            requestUriStr = gatewayConnection.getGatewayWebURL() + requestUriStr;
            try {
                return new URI(requestUriStr);
            } catch (URISyntaxException e) {
                LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format ("Unable to parse '%s' as URI", requestUriStr),
                    e
                );
                internalServerError(exchange);
            }
            return null;
        }

        // Stores the data joined so far under the relay state, then answers with a page that moves
        // the browser to the gateway's chunk URL for that relay state; the entry is saved before
        // the page is sent so it is in place for any later chunk.
        private void onIncompletePartitionedResponse(HttpExchange exchange, String relayState, String data, long count, long total) throws IOException {
            var incompletePartitionedResponse = Triple.of(data, count, total);
            incompletePartitionedResponses.put(relayState, incompletePartitionedResponse);

            var gatewayConnection = GatewayConnectionManager.getInstance();
            String gatewayWebUrl = gatewayConnection.getGatewayWebURL();
            String path = String.format("/data/federate/broker/chunk/%s", relayState);
            String redirectUriStr = gatewayWebUrl + path;
            URI redirectUri;
            try {
                redirectUri = new URI(redirectUriStr);
            } catch (URISyntaxException e) {
                LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Unable to parse '%s' as URI", redirectUriStr),
                    e
                );
                internalServerError(exchange);
                return;
            }


            var responseHtml = WindowLocationClientRedirect.builder()
                .setTitle("Chunked IdP Authentication")
                .setHref(redirectUri)
                .build()
                .toHtml();
            sendResponse(exchange, 200, responseHtml.getBytes(StandardCharsets.UTF_8));
        }

        // With all chunks joined, the data is URL-safe Base64 decoded and POSTed as a form body to
        // the gateway's SAML callback; the reply is then checked by onCompleteResponse like a
        // standard callback.
        private void onCompletePartitionedResponse(HttpExchange exchange, String data) throws IOException {
            var gatewayConnection = GatewayConnectionManager.getInstance();
            String redirectUriStr = String.format(
                "%s/data/federate/callback/saml",
                gatewayConnection.getGatewayWebURL()
            );

            URI redirectUri;
            try {
                redirectUri = new URI(redirectUriStr);
            } catch (URISyntaxException e) {
                LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Unable to parse '%s' as URI", redirectUriStr),
                    e
                );
                internalServerError(exchange);
                return;
            }

            var decodedData = Base64.getUrlDecoder().decode(data);
            var httpRequest = httpClient.newRequest(redirectUri)
                .method(HttpMethod.POST)
                .body(new BytesRequestContent("application/x-www-form-urlencoded", decodedData))
                .timeout(2, TimeUnit.MINUTES);

            onCompleteResponse(exchange, httpRequest);
        }

        // Assembles data that arrives split across several /chunk requests with parameters s
        // (relay state), d (data) and t (total chunks). Unlike the other callbacks, the relay
        // state here is not checked against relayStates.
        private void doHandlePartitionedResponse(HttpExchange exchange, URI requestUri) throws IOException {
            var requestUriParams = URLEncodedUtils.parse(requestUri, StandardCharsets.UTF_8);

            var optRelayState = requestUriParams.stream()
                .filter(nvp -> "s".equals(nvp.getName()))
                .map(NameValuePair::getValue)
                .reduce(Reducers::reduceRight);
            if (optRelayState.isEmpty()) {
                log.debugf("Relay State parameter 's' is missing from request URI '%s'", requestUri);
                badRequest(exchange);
                return;
            }
            var relayState = optRelayState.get();

            var optData = requestUriParams.stream()
                .filter(nvp -> "d".equals(nvp.getName()))
                .map(NameValuePair::getValue)
                .reduce(Reducers::reduceRight);
            if (optData.isEmpty()) {
                log.debugf("Data parameter 'd' is missing from request URI '%s'", requestUri);
                badRequest(exchange);
                return;
            }
            String data = optData.get();

            long count;
            long total;
            // The entry is taken out of the cache before being extended, so it is written back
            // only if more chunks remain; for later chunks, t is ignored and the total comes from
            // the first chunk.
            var incompletePartitionedResponse = incompletePartitionedResponses
                .asMap()
                .remove(relayState);
            if (incompletePartitionedResponse == null) {
                count = 1L;

                var optTotal = requestUriParams.stream()
                    .filter(nvp -> "t".equals(nvp.getName()))
                    .map(NameValuePair::getValue)
                    .reduce(Reducers::reduceRight)
                    .map(t -> {
                        try {
                            return Long.parseLong(t);
                        } catch (NumberFormatException e) {
                            log.debugf("Unable to parse total chunk count param '%s' as a long", t, e);
                            return null;
                        }
                    });
                if (optTotal.isEmpty()) {
                    log.debugf("Total parameter 't' is missing from request URI '%s'", requestUri);
                    badRequest(exchange);
                    return;
                }
                total = optTotal.get();
            } else {
                data = incompletePartitionedResponse.getLeft() + data;
                count = incompletePartitionedResponse.getMiddle() + 1;
                total = incompletePartitionedResponse.getRight();
            }

            // Example with t=3: chunk 1 gives count 1 and is cached; chunk 2 gives count 2 with
            // data1+data2 and is cached again; chunk 3 gives count 3, not below 3, so the joined
            // data is sent on. A t of 1, 0 or a negative number completes on the first chunk.
            if (count < total) {
                onIncompletePartitionedResponse(exchange, relayState, data, count, total);
            } else {
                onCompletePartitionedResponse(exchange, data);
            }
        }

        private void doHandleFavicon(HttpExchange exchange) throws IOException {
            doHandleStatic(exchange, "icon", "favicon.ico");
        }

        // Loads static/<type>/<name>, which as a relative resource name resolves against this
        // class's package. type picks the MIME type; a missing file gets a plain-text 404 body
        // rather than the rendered error page.
        private void doHandleStatic(HttpExchange exchange, String type, String resourcePath) throws IOException {
            String resource = String.format("static/%s/%s", type, resourcePath);
            try (InputStream inputStream = IdpProxyWebServer.class.getResourceAsStream(resource)) {
                if (inputStream != null) {
                    String mimeType = switch(type) {
                        case "svg" -> IMAGE_SVG_MIME_TYPE;
                        case "png" -> IMAGE_PNG_MIME_TYPE;
                        case "css" -> TEXT_CSS_MIME_TYPE;
                        case "icon" -> ICON_MIME_TYPE;
                        case "font" -> FONT_MIME_TYPE;
                        default -> TEXT_HTML_UTF8_MIME_TYPE;
                    };
                    sendResponseWithMimeType(exchange, 200, inputStream.readAllBytes(), mimeType);
                } else {
                    sendResponse(exchange, 404, "Resource not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        // Only GET is served. The order of checks matters: SAML and static paths also match the
        // standard pattern, so they must be tested before it.
        private void doHandle(HttpExchange exchange) throws IOException {
            var requestMethod = exchange.getRequestMethod();
            if (!"GET".equalsIgnoreCase(requestMethod)) {
                log.debugf("Request Method '%s' is not allowed", requestMethod);
                methodNotAllowed(exchange);
                return;
            }

            var requestUri = exchange.getRequestURI();
            log.debugf("Handling request for %s", requestUri);

            // The full URI string, query included, is matched, so the standard pattern forwards
            // the query along with the path.
            var requestUriStr = requestUri.toString();
            var matcher = HTTP_SERVER_REQUEST_CHUNK_URI_PATTERN.matcher(requestUriStr);
            if (matcher.matches()) {
                doHandlePartitionedResponse(exchange, requestUri);
                return;
            }

            matcher = HTTP_SERVER_REQUEST_SAML_URI_PATTERN.matcher(requestUriStr);
            if (matcher.matches()) {
                var relayState = matcher.group(1);
                // remove(key, value) consumes the relay state only if it was registered in SAML
                // mode, so a relay state can't be reused across modes, and a second request with
                // it gets 404.
                if (relayStates.asMap().remove(relayState, RelayMode.SAML)) {
                    doHandleSaml(exchange, requestUriStr);
                } else {
                    log.debugf("Relay State '%s' not found for Relay Mode '%s'", relayState, RelayMode.SAML);
                    notFound(exchange);
                }
                return;
            }

            matcher = FAVICON_PATTERN.matcher(requestUriStr);
            if (matcher.matches()) {
                doHandleFavicon(exchange);
                return;
            }

            matcher = HTTP_SERVER_REQUEST_STATIC_URI_PATTERN.matcher(requestUriStr);
            if (matcher.matches()) {
                var mimetype = matcher.group(1);
                var resource = matcher.group(2);
                doHandleStatic(exchange, mimetype, resource);
                return;
            }

            matcher = HTTP_SERVER_REQUEST_STANDARD_URI_PATTERN.matcher(requestUriStr);
            if (matcher.matches()) {
                var relayState = matcher.group(1);
                if (relayStates.asMap().remove(relayState, RelayMode.STANDARD)) {
                    var redirectUriStr = matcher.group(2);
                    doHandleStandard(exchange, redirectUriStr);
                } else {
                    log.debugf("relayState '%s' does not exist", relayState);
                    notFound(exchange);
                }
                return;
            }

            log.debugf("Request URI '%s' does not match expected pattern", requestUriStr);
            notFound(exchange);
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                doHandle(exchange);
            } catch (IOException e) {
                LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    "Unexpected problem handling HTTP request",
                    e
                );
                throw e;
            }
        }
    }

}
