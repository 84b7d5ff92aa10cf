/*
 * Exposes HTTP verbs to Jython scripts: each public method parses Python positional and keyword
 * arguments against the shared ARGUMENTS and ARGTYPES tables, then passes them to buildRequest
 * along with its own name for error messages and the HTTP verb. The built request goes to send,
 * which blocks and returns a Response, or to sendAsync, which returns a Promise. buildRequest
 * works in a fixed order: query string, URL, default User-Agent, Basic authorization, headers,
 * body, file and timeout. A charset found in a Content-Type header decides how string and JSON
 * bodies are encoded. The replaceable gson instance turns data that is neither text nor bytes into
 * JSON.
 */
package com.garvozo.ignition.common.script.builtin.http;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.CommonContext;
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.python.core.Py;
import org.python.core.PyArray;
import org.python.core.PyBaseString;
import org.python.core.PyByteArray;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyNone;
import org.python.core.PyObject;

public class JythonHttpClient {

    // Thread pool for handling the asynchronous callbacks
    private static final ExecutorService THREAD_POOL =
        Executors.newCachedThreadPool(TPC.newThreadFactory("HttpClientWorker", "Scripts"));

    /**
     * Captures the token after "charset=". For "text/html; charset=ISO-8859-1" group 1 is
     * "ISO-8859-1". Matching stops at ';' or whitespace because those characters are not in the
     * class.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=([a-zA-Z0-9-+:_.]*)", Pattern.CASE_INSENSITIVE);

    /**
     * Names are in positional order, and ARGTYPES at the same index gives each one's expected
     * type, so the two arrays must stay aligned. request and requestAsync insert "method" at index
     * 1 of both, making it the second positional argument after url.
     */
    private static final String[] ARGUMENTS = {
        "url", "params", "data", "file",
        "headers", "username", "password", "timeout"
    };

    private static final Class<?>[] ARGTYPES = {
        Object.class, Object.class, Object.class, Object.class,
        Object.class, Object.class, Object.class, Long.class
    };

    /**
     * 60000 ms, used as the per-request timeout when the caller passes no timeout.
     */
    static final long DEFAULT_READ_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    private final HttpClient client;

    private final CookieManager cookieManager;

    private final CommonContext context;

    /**
     * Not final because setGson can replace it; later calls to buildRequest use whichever instance
     * is current.
     */
    private Gson gson;

    JythonHttpClient(HttpClient backingClient, CommonContext context, CookieManager cookieManager) {
        this.client = backingClient;
        this.context = context;
        this.cookieManager = cookieManager;
        this.gson = new GsonBuilder().create();
    }

    Response send(HttpRequest request) throws IOException {
        try {
            return new Response(client.send(request, HttpResponse.BodyHandlers.ofByteArray()), this);
        } catch (IOException | InterruptedException ex) {
            throw new IOException(String.format("Unable to %s %s", request.method(), request.uri()), ex);
        }
    }

    /**
     * The Response is built on THREAD_POOL rather than on the HTTP client's completion thread, and
     * the Promise is tied to the context's script manager.
     */
    Promise<Response> sendAsync(HttpRequest request) {
        return new Promise<>(
            client.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApplyAsync(httpResponse -> new Response(httpResponse, this), THREAD_POOL),
            context.getScriptManager()
        );
    }

    @Nonnull
    private HttpRequest buildRequest(PyArgParser argMap, String methodName, String httpVerb) {
        String url = argMap.requireString("url");

        // Lambdas cannot assign locals, so these holders carry the header loop's Content-Type
        // findings forward to the body step.
        AtomicReference<Charset> charset = new AtomicReference<>();
        AtomicBoolean automaticContentType = new AtomicBoolean(true);

        // Build the query string from the params argument
        String params = argMap.getPyObject("params")
            .map(paramObject -> {
                // A string is used as-is, without encoding. For a dict, each key and value is
                // URL-encoded, so {"q": "a b"} gives "q=a+b" and a None value gives "q=". Any
                // other object has its whole toString() encoded.
                if (paramObject instanceof PyBaseString) {
                    return paramObject.asString();
                } else if (paramObject.isMappingType()) {
                    // Encode both the keys and the values of the params dict
                    return PyUtilities.streamEntries(paramObject)
                        .map(JythonHttpClient::coerceToString)
                        .<Pair<String, String>>map(pair -> Pair.of(
                            URLEncoder.encode(pair.getKey(), StandardCharsets.UTF_8),
                            URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8)
                        ))
                        .map(pair -> pair.getKey() + "=" + pair.getValue())
                        .collect(Collectors.joining("&"));
                } else if (paramObject instanceof PyNone) {
                    // Returning null makes Optional.map empty, so orElse yields "" and no query is
                    // appended.
                    return null;
                } else {
                    return URLEncoder.encode(paramObject.toString(), StandardCharsets.UTF_8);
                }
            })
            .orElse("");

        if (StringUtils.isNotBlank(params)) {
            url = url.contains("?") ? StringUtils.appendIfMissing(url, "&", "?") : url + "?";
            url = url + params;
        }

        HttpRequest.Builder request;
        try {
            // new URL rejects unknown protocols, and toURI rejects characters that are illegal in
            // a URI, such as an unencoded space. Both failures surface to the script as a Python
            // ValueError.
            request = HttpRequest.newBuilder(new URL(url).toURI());
        } catch (URISyntaxException | MalformedURLException e) {
            throw Py.ValueError(String.format("Invalid URL - %s", e.getMessage()));
        }

        // Set before the headers step so that a "User-Agent" entry there can replace this value.
        request.header("User-Agent", "Ignition");

        // A username alone turns on Basic auth and a missing password counts as empty, so "bob"
        // encodes "bob:". Newlines are stripped so the token stays on one header line. An
        // "Authorization" entry in headers is added alongside this one through header(), not in
        // place of it.
        argMap.getString("username").ifPresent(username -> {
            String password = argMap.getString("password").orElse(null);
            byte[] challengeBytes = (username + ":" + StringUtils.defaultString(password, "")).getBytes(StandardCharsets.UTF_8);
            String authToken = Base64.encodeBytes(challengeBytes).replace("\n", "");
            request.setHeader("Authorization", "Basic " + authToken);
        });

        // An explicit Content-Type header turns off the automatic one and may set the charset
        argMap.getPyObject("headers").ifPresent(headerObject -> {
            // peek runs before forEach for each entry, so the Content-Type checks happen as each
            // header is added. If headers is not a dict, a TypeError naming the calling method is
            // raised.
            if (headerObject.isMappingType()) {
                PyUtilities.streamEntries(headerObject)
                    .map(JythonHttpClient::coerceToString)
                    .peek(pair -> {
                        if (pair.getKey().equalsIgnoreCase("Content-Type")) {
                            automaticContentType.set(false);
                            // When several Content-Type entries are present, the last one with a
                            // recognised charset wins; an unknown charset leaves the earlier
                            // choice in place.
                            parseCharset(pair.getValue()).ifPresent(charset::set);
                        }
                    })
                    .forEach(pair -> {
                        if (pair.getKey().equalsIgnoreCase("User-Agent")) {
                            // Replace the default User-Agent instead of adding a second one
                            request.setHeader(pair.getKey(), pair.getValue());
                        } else {
                            request.header(pair.getKey(), pair.getValue());
                        }
                    });
            } else {
                throw Py.TypeError(String.format("Argument 'headers' to %s must be a dictionary, got a %s", methodName, headerObject.getType()));
            }
        });

        // Falls back to UTF-8 when no header named a usable charset.
        if (charset.get() == null) {
            charset.set(StandardCharsets.UTF_8);
        }

        argMap.getPyObject("data").ifPresentOrElse(
            data -> {
                // The body type is chosen from the data type: strings are encoded in the chosen
                // charset as text/plain, a bytearray is sent raw as application/octet-stream, and
                // anything else goes through JSON. Content-Type is set only when the caller gave
                // none.
                if (PyUtilities.isString(data)) {
                    request.method(httpVerb, HttpRequest.BodyPublishers.ofString(data.asString(), charset.get()));

                    if (automaticContentType.get()) {
                        // For UTF-8 this yields "text/plain; charset=utf-8".
                        request.setHeader("Content-Type", "text/plain; charset=" + charset.get().name().toLowerCase());
                    }
                } else if (data instanceof PyByteArray) {
                    request.method(httpVerb, HttpRequest.BodyPublishers.ofByteArray(((PyByteArray) data).getBuffer(0).getNIOByteBuffer().array()));

                    if (automaticContentType.get()) {
                        request.setHeader("Content-Type", "application/octet-stream");
                    }
                } else if (data instanceof PyArray) {
                    Object theArray = ((PyArray) data).getArray();

                    // Only arrays whose backing store is byte[] are sent raw. Other array.array
                    // types are sent as the text returned by asString.
                    if (theArray.getClass().equals(byte[].class)) {
                        request.method(httpVerb, HttpRequest.BodyPublishers.ofByteArray((byte[]) theArray));

                        if (automaticContentType.get()) {
                            request.setHeader("Content-Type", "application/octet-stream");
                        }
                    } else {
                        request.method(httpVerb, HttpRequest.BodyPublishers.ofString(data.asString(), charset.get()));

                        if (automaticContentType.get()) {
                            request.setHeader("Content-Type", "text/plain; charset=" + charset.get().name().toLowerCase());
                        }
                    }
                } else {
                    // For example, {"a": 1} becomes the body {"a":1} with an application/json
                    // content type, converted through the current gson.
                    JsonElement jsonPayload = TypeUtilities.pyToGson(data, gson);

                    if (automaticContentType.get()) {
                        request.setHeader("Content-Type", "application/json; charset=" + charset.get().name().toLowerCase());
                    }

                    request.method(httpVerb, HttpRequest.BodyPublishers.ofString(gson.toJson(jsonPayload), charset.get()));
                }
            },
            () -> request.method(httpVerb, HttpRequest.BodyPublishers.noBody())
        );

        // Runs after data, so a file replaces any data body, while a Content-Type already chosen
        // for that data stays. A missing file raises a ValueError naming the calling method.
        argMap.getString("file").ifPresent(file -> {
            try {
                request.method(httpVerb, HttpRequest.BodyPublishers.ofFile(Path.of(file)));
            } catch (FileNotFoundException e) {
                throw Py.ValueError(String.format("File argument '%s' to %s not found - %s", file, methodName, e.getMessage()));
            }
        });

        // Milliseconds allowed for this request's response, separate from the client's connect
        // timeout.
        long timeout = argMap.getLong("timeout").orElse(DEFAULT_READ_TIMEOUT);
        request.timeout(Duration.ofMillis(timeout));

        return request.build();
    }

    /**
     * None or null values become "" so that such entries are still sent, for example "k="; keys
     * are converted without this substitution.
     */
    private static Pair<String, String> coerceToString(Pair<?, ?> tuple) {
        Object value = tuple.getValue();
        if (value instanceof PyNone || value == null) {
            value = "";
        }

        return Pair.of(TypeUtilities.toString(tuple.getLeft()), TypeUtilities.toString(value));
    }

    /**
     * Looks for a {@code charset} parameter in the given {@code Content-Type} value.
     * Returns an empty Optional if there is none or if it names an unknown {@link Charset}.
     */
    public static Optional<Charset> parseCharset(String contentType) throws PyIgnoreMethodTag {
        // The substring test skips the regex for most values. Charset.forName gets the name
        // uppercased, and any exception it throws, such as for "charset=" with no name or an
        // unsupported name, yields empty.
        if (contentType.toLowerCase().contains("charset")) {
            Matcher matcher = CHARSET_PATTERN.matcher(contentType);
            try {
                if (matcher.find()) {
                    return Optional.of(Charset.forName(matcher.group(1).toUpperCase()));
                }
            } catch (Exception ignored) {}
        }

        return Optional.empty();
    }


    /**
     * Every verb method pair differs only in the name reported in errors and the verb string; all
     * of them accept the same eight arguments.
     */
    public Response head(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser argMap = PyArgParser.parseArgs(pyArgs, keywords, ARGUMENTS, ARGTYPES, "head");
        return send(buildRequest(argMap, "head", "HEAD"));
    }

    public Promise<Response> headAsync(PyObject[] pyArgs, String[] keywords) {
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
        PyArgParser argMap = PyArgParser.parseArgs(
                pyArgs,
                keywords,
                ArrayUtils.insert(1, ARGUMENTS, "method"),
                ArrayUtils.insert(1, ARGTYPES,  Object.class),
                "request"
        );
        // The method string is passed through as the verb exactly as given, with no case change.
        String method = argMap.requireString("method");
        return send(buildRequest(argMap, "request", method));
    }

    public Promise<Response> requestAsync(PyObject[] pyArgs, String[] keywords) {
        PyArgParser argMap = PyArgParser.parseArgs(
                pyArgs,
                keywords,
                ArrayUtils.insert(1, ARGUMENTS, "method"),
                ArrayUtils.insert(1, ARGTYPES,  Object.class),
                "requestAsync"
        );
        String method = argMap.requireString("method");
        return sendAsync(buildRequest(argMap, "requestAsync", method));
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(Gson gson) {
        this.gson = Objects.requireNonNull(gson);
    }

    public long getConnectTimeout() {
        // -1 when no connect timeout is set on the client
        return client.connectTimeout().map(Duration::toMillis).orElse(-1L);
    }

    public String getRedirectPolicy() {
        return client.followRedirects().name();
    }

    public HttpClient getJavaClient() {
        return client;
    }

    @Override
    public String toString() {
        boolean isBypassCert;
        try {
            // Compared by identity, so any SSL context other than the JVM default reports as
            // bypassing validation, and so does a failure to obtain the default.
            isBypassCert = client.sslContext() != SSLContext.getDefault();
        } catch (NoSuchAlgorithmException impossible) {
            isBypassCert = true;
        }

        return "<JythonHttpClient@" + hashCode() + " " +
            "timeout=" + getConnectTimeout() + ", " +
            "bypass_cert_validation=" + Py.newBoolean(isBypassCert) + ", " +
            "has_credentials=" + Py.newBoolean(client.authenticator().isPresent()) + ", " +
            "proxy=" + client.proxy()
                .flatMap(p -> p.select(URI.create("http://localhost")).stream().findFirst().map(Proxy::toString))
                .map(proxy -> "'" + proxy + "'")
                .orElse("None") + ", " +
            "cookie_policy='" + cookieManager.getCookiePolicy() + "', " +
            "redirect_policy='" + client.followRedirects() + "'" +
        ">";
    }

}
