/*
 * Wraps a byte-array HTTP response for scripts, turning the body into text or JSON only when
 * asked. The charset comes from the Content-type header, or UTF-8 if there is none, and a script
 * can override it with an "encoding" argument. Decoded strings are cached per charset name. The
 * parsed JSON and its Python form are kept after first use. A nested wrapper exposes the request
 * that produced the response.
 */
package com.garvozo.ignition.common.script.builtin.http;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Encapsulates the response to an HTTP request.
 */
public class Response {

    private final HttpResponse<byte[]> httpResponse;
    private final byte[] body;

    private final String responseCharset;
    private final JythonHttpClient client;

    private JsonElement bodyJson = null;
    private PyObject pyEncodedJson = null;

    /**
     * Keys are charset names. An unknown name makes the String constructor throw
     * UnsupportedEncodingException, which getUnchecked rethrows as an unchecked Guava exception.
     */
    private final LoadingCache<String, String> decodedCache = CacheBuilder.newBuilder().build(
        new CacheLoader<String, String>() {
            @Override
            public String load(@NonNull String key) throws Exception {
                return new String(body, key);
            }
        });

    public Response(HttpResponse<byte[]> httpResponse, JythonHttpClient client) {
        this.httpResponse = httpResponse;
        this.body = httpResponse.body();
        // When the header is absent or parseCharset finds no charset, the name of UTF-8 is stored
        // instead.
        this.responseCharset = httpResponse.headers().firstValue("Content-type")
            .flatMap(JythonHttpClient::parseCharset).orElse(StandardCharsets.UTF_8).name();
        this.client = client;
    }

    public byte[] getBody() {
        return body;
    }

    public PyObject getJson() {
        return getJson(new PyObject[0], new String[0]);
    }

    public @NonNull PyObject getJson(PyObject[] args, String[] kwargs) {
        var argumentMap = PyArgumentMap.interpretPyArgs(args, kwargs, new String[] {"encoding"}, new Class[] {Object.class});

        // Once the Python form is cached, every later call returns it and ignores "encoding". A
        // first call with one charset fixes the result for all calls after it.
        if (pyEncodedJson == null) {
            if (bodyJson == null) {
                // The "encoding" keyword wins over the header charset. Both JSON and text go
                // through the same cache, so one charset decodes the body only once.
                String decodedBody = decodedCache.getUnchecked(argumentMap.getIfString("encoding").orElse(responseCharset));
                try {
                    bodyJson = JsonParser.parseString(decodedBody);
                } catch (JsonParseException jsone) {
                    // Parse failures reach scripts as a Python ValueError carrying the parser
                    // message. bodyJson stays null, so the next call tries again.
                    throw Py.ValueError("Unable to parse response body as JSON: " + jsone.getMessage());
                }
            }

            // Converted once and stored, so repeated calls hand back the same Python object.
            pyEncodedJson = TypeUtilities.gsonToPy(bodyJson);
        }

        return pyEncodedJson;
    }

    public String getText() {
        return getText(new PyObject[0], new String[0]);
    }

    public @NonNull String getText(PyObject[] args, String[] kwargs) {
        var argumentMap = PyArgumentMap.interpretPyArgs(args, kwargs, new String[] {"encoding"}, new Class[] {Object.class});

        // Returns the cached string for the chosen charset, decoding only on the first request for
        // that name.
        return decodedCache.getUnchecked(argumentMap.getIfString("encoding").orElse(responseCharset));
    }

    public String getUrl() {
        return httpResponse.uri().toString();
    }

    public Map<String, List<String>> getHeaders() {
        return httpResponse.headers().map();
    }

    public int getStatusCode() {
        return httpResponse.statusCode();
    }

    /**
     * Only codes from 400 through 600 count as not good. For example, 200, 302 and 601 give true,
     * while 404, 503 and 600 give false.
     */
    public boolean isGood() {
        return httpResponse.statusCode() < 400 || httpResponse.statusCode() > 600;
    }

    /**
     * Covers 400 through 499.
     */
    public boolean isClientError() {
        return httpResponse.statusCode() >= 400 && httpResponse.statusCode() < 500;
    }

    /**
     * Covers 500 through 599, so 600 is neither a client nor a server error here.
     */
    public boolean isServerError() {
        return httpResponse.statusCode() >= 500 && httpResponse.statusCode() < 600;
    }

    public java.net.CookieManager getCookieManager() {
        return client.getCookieManager();
    }

    public HttpResponse<byte[]> getJavaResponse() {
        return httpResponse;
    }

    public RequestWrapper getRequest() {
        // Creates a new wrapper on each call around the request that the response reports.
        return new RequestWrapper(this.httpResponse.request());
    }

    @Override
    public String toString() {
        return "<Response@" + hashCode() + " '" + httpResponse.uri() + "' [" + httpResponse.statusCode() + "]>";
    }

    public static class RequestWrapper {

        private final HttpRequest request;

        private RequestWrapper(HttpRequest request) {
            this.request = request;
        }

        public String getUrl() {
            return request.uri().toString();
        }

        public String getMethod() {
            return request.method();
        }

        public Map<String, List<String>> getHeaders() {
            return request.headers().map();
        }

        public long getTimeout() {
            // Gives -1 when the request set no timeout of its own. Otherwise the timeout is given
            // in milliseconds.
            return request.timeout().map(Duration::toMillis).orElse(-1L);
        }

        public String getVersion() {
            // Reports HTTP_1_1 when the request carries no explicit version.
            return request.version().orElse(HttpClient.Version.HTTP_1_1).name();
        }

        public HttpRequest getJavaRequest() {
            return request;
        }

        @Override
        public String toString() {
            return "<Request@" + hashCode() + " '" + request.uri() + "' [" + request.method() + "] > ";
        }
    }
}
