/*
 * Turns Jython script calls into java.net.http requests and wraps the replies as Response objects.
 * Each verb method parses its arguments against ARGUMENTS and ARGTYPES and passes them to
 * buildRequest. That method assembles the query string, URL, headers, basic auth, body and
 * timeout. The request then goes to send, which blocks, or to sendAsync, which returns a Promise
 * backed by the shared THREAD_POOL and the instance's scriptExecutor. The static buildHttpClient
 * parses client-level options into a JythonHttpClientBuilder, and __call__ reuses it so a script
 * can create a further client from an existing one.
 */
package com.garvozo.ignition.common.script.builtin.http;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.script.PyArgParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.python.core.Py;
import org.python.core.PyArray;
import org.python.core.PyBaseString;
import org.python.core.PyByteArray;
import org.python.core.PyFunction;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyNone;
import org.python.core.PyObject;

public class JythonHttpClient {
    /**
     * Shared by every instance; the cached pool creates threads on demand and only runs the
     * conversion of finished async replies into Response objects.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(TPC.newThreadFactory("HttpClientWorker", "Scripts"));

    /**
     * Captures the token after "charset=", up to the first character outside letters, digits and
     * "-+:_."; for example "text/html; Charset=utf-8" yields "utf-8" because matching ignores
     * case.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=([a-zA-Z0-9-+:_.]*)", Pattern.CASE_INSENSITIVE);

    /**
     * Positional arguments bind in this order, and ARGTYPES must stay aligned index by index;
     * request() inserts "method" at index 1, so its positional order is url, method, params, data
     * and so on.
     */
    private static final String[] ARGUMENTS = {
            "url",
            "params",
            "data",
            "file",
            "headers",
            "username",
            "password",
            "timeout"
    };

    /**
     * Only timeout is converted to Long by the parser; every other argument arrives as a raw
     * object and is interpreted inside buildRequest.
     */
    private static final Class<?>[] ARGTYPES = {
            Object.class,
            Object.class,
            Object.class,
            Object.class,
            Object.class,
            Object.class,
            Object.class,
            Long.class
    };

    /**
     * Milliseconds, used as the per-request timeout when the script gives none, so 60000 is 60
     * seconds.
     */
    static final long DEFAULT_READ_TIMEOUT = 60000;

    private final HttpClient client;
    private final CookieManager cookieManager;
    private final PromiseExecutor scriptExecutor;
    /**
     * Not final so that setGson can swap it; buildRequest reads it for every non-string, non-byte
     * body.
     */
    private Gson gson;

    JythonHttpClient(HttpClient backingClient, PromiseExecutor scriptExecutor, CookieManager cookieManager) {
        this.client = backingClient;
        this.scriptExecutor = scriptExecutor;
        this.cookieManager = cookieManager;
        this.gson = new GsonBuilder().create();
    }

    Response send(HttpRequest request) throws IOException {
        try {
            // The whole reply body is buffered into a byte array before the Response is built, and
            // the Response receives this client.
            return new Response(client.send(request, HttpResponse.BodyHandlers.ofByteArray()), this);
        } catch (IOException | InterruptedException e) {
            // Both failure kinds surface as IOException naming the method and URI, with the
            // original exception kept as the cause.
            throw new IOException(String.format("Unable to %s %s", request.method(), request.uri()), e);
        }
    }

    Promise<Response> sendAsync(HttpRequest request) {
        // Returns at once; when the reply arrives, its conversion to Response runs on THREAD_POOL,
        // and the resulting future is handed to Promise together with scriptExecutor.
        return new Promise<>(
                client.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                        .thenApplyAsync(httpResponse -> new Response(httpResponse, this),
                                THREAD_POOL),
                scriptExecutor
        );
    }

    /**
     * Steps run in a fixed order: query string, URL check, default user agent, basic auth, user
     * headers, body from data, body from file, timeout. methodName only appears in error messages,
     * and httpVerb is passed to every body choice.
     */
    private @NonNull HttpRequest buildRequest(PyArgParser argMap, String methodName, String httpVerb) {
        String url = argMap.requireString("url");

        // Atomic holders are used because the lambdas below cannot reassign locals; user headers
        // can change both before the body is chosen.
        AtomicReference<Charset> charset = new AtomicReference<>();
        AtomicBoolean automaticContentType = new AtomicBoolean(true);

        // A string is used verbatim without encoding. A mapping becomes encoded key=value pairs
        // joined by "&", so {"a": "x y", "b": None} gives "a=x+y&b=". Any other object is encoded
        // as one whole token.
        String params = argMap.getPyObject("params").map(paramObject -> {
            if (paramObject instanceof PyBaseString) {
                return paramObject.asString();
            }
            if (paramObject.isMappingType()) {
                return PyUtilities.streamEntries(paramObject)
                        .map(JythonHttpClient::coerceToString)
                        .map(pair -> Pair.of(
                                URLEncoder.encode(pair.getKey(), StandardCharsets.UTF_8),
                                URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8)
                        ))
                        .map(pair -> pair.getKey() + "=" + pair.getValue())
                        .collect(Collectors.joining("&"));
            }
            if (paramObject instanceof PyNone) {
                // A null from map leaves the Optional empty, so orElse supplies "" and no query is
                // appended.
                return null;
            }
            return URLEncoder.encode(paramObject.toString(), StandardCharsets.UTF_8);
        }).orElse("");

        // A URL without a query gets "?"; one that already has a query gets "&" unless it ends
        // with "?" or "&".
        if (StringUtils.isNotBlank(params)) {
            url = url.contains("?") ? StringUtils.appendIfMissing(url, "&", "?") : url + "?";
            url = url + params;
        }

        HttpRequest.Builder request;

        try {
            // The string is parsed as a URL and then converted to a URI, so an unknown protocol
            // fails here as well as bad syntax; both failures become a Python ValueError.
            request = HttpRequest.newBuilder(new URL(url).toURI());
        } catch (URISyntaxException | MalformedURLException e) {
            throw Py.ValueError(String.format("Invalid URL - %s", e.getMessage()));
        }

        // Added before the user headers so that a "user-agent" entry can replace it through
        // setHeader.
        request.header("User-Agent", "Ignition");

        argMap.getString("username").ifPresent(username -> {
            // A missing password becomes empty, so username "bob" alone encodes "bob:".
            String password = argMap.getString("password").orElse(null);
            byte[] challengeBytes = (username + ":" + StringUtils.defaultString(password, ""))
                    .getBytes(StandardCharsets.UTF_8);

            // Strip any line breaks from the encoded credentials
            String authToken = Base64.encodeBytes(challengeBytes).replace("\n", "");

            request.setHeader("Authorization", "Basic " + authToken);
        });

        // Only mappings are accepted; keys and values pass through coerceToString, so a None value
        // is sent as an empty header value.
        argMap.getPyObject("headers").ifPresent(headerObject -> {
            if (headerObject.isMappingType()) {
                PyUtilities.streamEntries(headerObject)
                        .map(JythonHttpClient::coerceToString)
                        .forEach(pair -> {
                            String key = pair.getKey();
                            String value = pair.getValue();
                            // Lower-cased with the ROOT locale, so "Content-Type" and
                            // "CONTENT-TYPE" both take the first case.
                            switch (key.toLowerCase(Locale.ROOT)) {
                                // A user-supplied content-type suppresses the automatic one
                                // and may supply the body charset
                                case "content-type" -> {
                                    automaticContentType.set(false);
                                    // An unparseable charset leaves the holder untouched, so the
                                    // body falls back to UTF-8 below, while the header is still
                                    // sent exactly as given.
                                    parseCharset(value).ifPresent(charset::set);
                                    request.header(key, value);
                                }
                                // Replace the default user agent rather than adding a second value
                                case "user-agent" -> request.setHeader(key, value);
                                default -> request.header(key, value);
                            }
                        });
            } else {
                throw Py.TypeError(String.format("Argument 'headers' to %s must be a dictionary, got a %s", methodName,
                        headerObject.getType()));
            }

        });

        // Ensure a default charset so the content type has one supplied even
        // if none is present in the user headers.
        if (charset.get() == null) {
            charset.set(StandardCharsets.UTF_8);
        }

        // The body type follows the data: a string is encoded with the charset, a bytearray is
        // copied, a byte-backed array is sent raw, any other array goes through its string form,
        // and everything else becomes JSON. With no data the verb is sent with no body;
        // Content-Type is set only while automaticContentType is still true.
        argMap.getPyObject("data").ifPresentOrElse(data -> {
            if (PyUtilities.isString(data)) {
                request.method(httpVerb, HttpRequest.BodyPublishers.ofString(data.asString(), charset.get()));
                if (automaticContentType.get()) request.setHeader("Content-Type",
                        "text/plain; charset=" + charset.get().name().toLowerCase());
            } else if (data instanceof PyByteArray) {
                // The buffer's remaining bytes are copied into a fresh array before publishing.
                ByteBuffer liveBytes = ((PyByteArray) data).getBuffer(0).getNIOByteBuffer();
                byte[] body = new byte[liveBytes.remaining()];
                liveBytes.get(body);
                request.method(httpVerb, HttpRequest.BodyPublishers.ofByteArray(body));
                if (automaticContentType.get()) request.setHeader("Content-Type", "application/octet-stream");
            } else if (data instanceof PyArray) {

                Object theArray = ((PyArray) data).getArray();
                // Only an exact byte[] backing array is sent raw; arrays of other element types
                // fall to the string branch.
                if (theArray.getClass().equals(byte[].class)) {
                    request.method(httpVerb, HttpRequest.BodyPublishers.ofByteArray((byte[]) theArray));
                    if (automaticContentType.get()) request.setHeader("Content-Type", "application/octet-stream");
                } else {
                    request.method(httpVerb, HttpRequest.BodyPublishers.ofString(data.asString(), charset.get()));
                    if (automaticContentType.get()) request.setHeader("Content-Type",
                            "text/plain; charset=" + charset.get().name().toLowerCase());
                }

            } else {
                // Dicts, lists and other objects are converted with the current gson; for example
                // {"a": "b"} is sent as {"a":"b"} with "application/json; charset=utf-8".
                JsonElement jsonPayload = TypeUtilities.pyToGson(data, gson);
                if (automaticContentType.get()) request.setHeader("Content-Type", "application/json" + "; charset=" + charset.get().name().toLowerCase());
                request.method(httpVerb, HttpRequest.BodyPublishers.ofString(gson.toJson(jsonPayload), charset.get()));
            }
        }, () -> request.method(httpVerb, HttpRequest.BodyPublishers.noBody()));

        // Handled after data, so a file replaces whatever body and method the data set, while a
        // Content-Type chosen for that data stays on the request.
        argMap.getString("file").ifPresent(file -> {
            try {
                request.method(httpVerb, HttpRequest.BodyPublishers.ofFile(Path.of(file)));
            } catch (FileNotFoundException e) {
                throw Py.ValueError(String.format("File argument '%s' to %s not found - %s", file,
                        methodName, e.getMessage()));
            }
        });

        long timeout = argMap.getLong("timeout").orElse(DEFAULT_READ_TIMEOUT);
        // HttpRequest.Builder.timeout rejects a zero or negative duration with
        // IllegalArgumentException.
        request.timeout(Duration.ofMillis(timeout));
        return request.build();
    }

    private static Pair<String, String> coerceToString(Pair<?, ?> tuple) {
        Object value = tuple.getValue();
        // Only the value is blanked for None or null; the key always goes through
        // TypeUtilities.toString.
        if (value instanceof PyNone || value == null) value = "";

        return Pair.of(TypeUtilities.toString(tuple.getLeft()), TypeUtilities.toString(value));
    }

    /**
     * The cheap substring test skips the regex when no charset is named. Any failure, such as an
     * unknown name or an empty capture, is swallowed and yields empty; "application/json;
     * charset=utf-8" yields UTF-8.
     */
    public static Optional<Charset> parseCharset(String contentType) throws PyIgnoreMethodTag {
        if (contentType.toLowerCase().contains("charset")) {
            Matcher matcher = CHARSET_PATTERN.matcher(contentType);

            try {
                if (matcher.find()) {
                    return Optional.of(Charset.forName(matcher.group(1).toUpperCase()));
                }
            } catch (Exception ignored) {
            }
        }

        return Optional.empty();
    }

    public Response head(PyObject[] pyArgs, String[] keywords) throws IOException {
        // Each verb method passes its own name to the parser and to buildRequest so that errors
        // name the script call, and it fixes the HTTP verb.
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "head");
        return send(buildRequest(argMap, "head", "HEAD"));
    }

    public Promise<Response> headAsync(PyObject[] pyArgs, String[] keywords) {
        // The Async variants parse and build the same way and differ only in sending through
        // sendAsync.
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "headAsync");
        return sendAsync(buildRequest(argMap, "headAsync", "HEAD"));
    }

    public Response get(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "get");
        return send(buildRequest(argMap, "get", "GET"));
    }

    public Promise<Response> getAsync(PyObject[] pyArgs, String[] keywords) {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "getAsync");
        return sendAsync(buildRequest(argMap, "getAsync", "GET"));
    }

    public Response post(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "post");
        return send(buildRequest(argMap, "post", "POST"));
    }

    public Promise<Response> postAsync(PyObject[] pyArgs, String[] keywords) {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "postAsync");
        return sendAsync(buildRequest(argMap, "postAsync", "POST"));
    }

    public Response put(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "put");
        return send(buildRequest(argMap, "put", "PUT"));
    }

    public Promise<Response> putAsync(PyObject[] pyArgs, String[] keywords) {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "putAsync");
        return sendAsync(buildRequest(argMap, "putAsync", "PUT"));
    }

    public Response patch(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "patch");
        return send(buildRequest(argMap, "patch", "PATCH"));
    }

    public Promise<Response> patchAsync(PyObject[] pyArgs, String[] keywords) {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "patchAsync");
        return sendAsync(buildRequest(argMap, "patchAsync", "PATCH"));
    }

    public Response delete(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "delete");
        return send(buildRequest(argMap, "delete", "DELETE"));
    }

    public Promise<Response> deleteAsync(PyObject[] pyArgs, String[] keywords) {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "deleteAsync");
        return sendAsync(buildRequest(argMap, "deleteAsync", "DELETE"));
    }

    public Response trace(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "trace");
        return send(buildRequest(argMap, "trace", "TRACE"));
    }

    public Promise<Response> traceAsync(PyObject[] pyArgs, String[] keywords) {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "traceAsync");
        return sendAsync(buildRequest(argMap, "traceAsync", "TRACE"));
    }

    public Response options(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "options");
        return send(buildRequest(argMap, "options", "OPTIONS"));
    }

    public Promise<Response> optionsAsync(PyObject[] pyArgs, String[] keywords) {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "optionsAsync");
        return sendAsync(buildRequest(argMap, "optionsAsync", "OPTIONS"));
    }

    public Response request(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords,
                ArrayUtils.insert(1, ARGUMENTS, "method"),
                ArrayUtils.insert(1, ARGTYPES, Object.class),
                "request");
        // The method string is passed to the builder without case change;
        // HttpRequest.Builder.method rejects names that are not valid tokens with
        // IllegalArgumentException.
        String method = argMap.requireString("method");
        return send(buildRequest(argMap, "request", method));
    }

    public Promise<Response> requestAsync(PyObject[] pyArgs, String[] keywords) {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords,
                ArrayUtils.insert(1, ARGUMENTS, "method"),
                ArrayUtils.insert(1, ARGTYPES, Object.class),
                "requestAsync");
        String method = argMap.requireString("method");

        return sendAsync(buildRequest(argMap, "requestAsync", method));
    }

    public JythonHttpClient __call__(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Builds a separate client from new options; only scriptExecutor is passed along from this
        // instance.
        return buildHttpClient(pyArgs, keywords, scriptExecutor);
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(Gson gson) {
        // Rejects null with NullPointerException; the new Gson applies to requests built
        // afterwards.
        Objects.requireNonNull(gson);
        this.gson = gson;
    }

    public long getConnectTimeout() {
        // Reports -1 when the backing client has no connect timeout.
        return client.connectTimeout().map(Duration::toMillis).orElse(-1L);
    }

    public String getRedirectPolicy() {
        return client.followRedirects().name();
    }

    public String getVersion() {
        return client.version().name();
    }

    public HttpClient getJavaClient() {
        return client;
    }

    @Override
    public String toString() {
        boolean isBypassCert;

        try {
            // Any SSL context other than the JVM default instance counts as bypassed, and failing
            // to obtain the default is also reported as bypassed.
            isBypassCert = client.sslContext() != SSLContext.getDefault();
        } catch (NoSuchAlgorithmException impossible) {
            isBypassCert = true;
        }

        return "<JythonHttpClient@" + hashCode() + " timeout=" + getConnectTimeout()
                + ", bypass_cert_validation=" + Py.newBoolean(isBypassCert)
                + ", has_credentials="
                + Py.newBoolean(client.authenticator().isPresent())
                + ", proxy="
                + client.proxy().flatMap(p -> p.select(URI.create("http://localhost"))
                        .stream().findFirst()
                        .map(Proxy::toString)).map(proxy -> "'" + proxy + "'").orElse("None")
                + ", cookie_policy='" + cookieManager.getCookiePolicy()
                + "', redirect_policy='" + client.followRedirects()
                + "', version='" + client.version() + "'" + ">";
    }

    /**
     * Parses client-level options by name and applies each one present to the builder. Invalid
     * values become Python ValueError or TypeError naming system.net.httpClient() or the bad
     * argument.
     */
    public static JythonHttpClient buildHttpClient(PyObject[] pyArgs, String[] keywords, PromiseExecutor executor) throws Exception, PyIgnoreMethodTag {
        String[] names = new String[]{
                "timeout",
                "bypassCertValidation",
                "username",
                "password",
                "proxy",
                "cookiePolicy",
                "redirectPolicy",
                "version",
                "customizer"
        };
        Class<?>[] types = new Class<?>[]{
                Long.class,
                Boolean.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                PyFunction.class
        };

        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, names, types, "httpClient");
        JythonHttpClientBuilder clientBuilder = JythonHttpClientBuilder.newBuilder(executor);

        try {
            // Defaults to 10000 ms; an IllegalArgumentException from the builder is reported as a
            // ValueError.
            clientBuilder.setConnectTimeout(args.getLong("timeout").orElse(10000L));
        } catch (IllegalArgumentException iae) {
            throw Py.ValueError("Invalid duration provided for 'timeout' argument to system.net.httpClient(): " +
                    "'" + iae.getMessage() + "' - must be greater than 0.");
        }

        Optional<Boolean> bypassValidation = args.getBoolean("bypassCertValidation");
        // Only an explicit true enables bypass; false or absent leaves validation in place.
        if (bypassValidation.isPresent() && bypassValidation.get()) {
            clientBuilder.setBypassSslVerification();
        }

        // A username without a password passes null to the builder; a password without a username
        // raises TypeError.
        args.getString("username").ifPresentOrElse(username -> {
            clientBuilder.setAuthentication(username, args.getString("password").orElse(null));
        }, () -> {
            args.getString("password").ifPresent(password -> {
                throw Py.TypeError("Argument 'username' to system.net.httpClient() must be specified if 'password' is supplied");
            });
        });

        Optional<String> proxy = args.getString("proxy");
        if (proxy.isPresent()) {
            try {
                // Both URI syntax errors and IllegalArgumentException from the builder become
                // ValueError that quote the proxy string.
                clientBuilder.setProxy(proxy.get());
            } catch (URISyntaxException uri) {
                throw Py.ValueError("'" + proxy.get() + "' is not a valid proxy address - " + uri.getReason());
            } catch (IllegalArgumentException iae) {
                throw Py.ValueError("'" + proxy.get() + "' is not a valid proxy address - " + iae.getMessage());
            }
        }

        Optional<String> cookiePolicy = args.getString("cookiePolicy");
        if (cookiePolicy.isPresent()) {
            try {
                // An unknown policy name becomes ValueError listing the CookieManager.Policy
                // constants.
                clientBuilder.setCookiePolicy(cookiePolicy.get());
            } catch (IllegalArgumentException ignored) {
                throw Py.ValueError(cookiePolicy.get() + " is not a valid value for 'cookiePolicy' - " +
                        "must be one of " + collectEnum(CookieManager.Policy.class));
            }
        }

        Optional<String> redirectPolicy = args.getString("redirectPolicy");
        if (redirectPolicy.isPresent()) {
            try {
                // An unknown name becomes ValueError listing the HttpClient.Redirect constants,
                // for example "NEVER, ALWAYS, NORMAL".
                clientBuilder.setRedirectPolicy(redirectPolicy.get());
            } catch (IllegalArgumentException ignored) {
                throw Py.ValueError(redirectPolicy.get() + " is not a valid value for 'redirectPolicy' - " +
                        "must be one of " + collectEnum(HttpClient.Redirect.class));
            }
        }

        Optional<String> version = args.getString("version");
        if (version.isPresent()) {
            try {
                // An unknown name becomes ValueError listing the HttpClient.Version constants, for
                // example "HTTP_1_1, HTTP_2".
                clientBuilder.setVersion(version.get());
            } catch (IllegalArgumentException ignored) {
                throw Py.ValueError(version.get() + " is not a valid value for 'version' - " +
                        "must be one of " + collectEnum(HttpClient.Version.class));
            }
        }

        args.getPyObject("customizer").ifPresent(customizer -> {
            // The script function receives the builder converted with Py.java2py; when it runs
            // relative to build() is decided by runCustomizer.
            clientBuilder.runCustomizer(builder -> customizer.__call__(Py.java2py(builder)));
        });

        return clientBuilder.build();
    }

    private static String collectEnum(Class<? extends Enum<?>> enumToCollect) {
        // Names are joined with ", " in declaration order, as returned by getEnumConstants.
        return Arrays.stream(enumToCollect.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", "));
    }
}
