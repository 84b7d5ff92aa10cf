/*
 * Holds one completed HTTP exchange whose body is read as bytes once at construction and decoded
 * lazily. The text and JSON accessors decode through a cache keyed by charset name. That name
 * defaults to the charset parsed from the Content-type header, or to UTF-8. JSON is parsed and
 * converted to Python only on the first successful call. Status helpers classify the code by
 * range, and RequestWrapper exposes the originating request in script-friendly form.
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

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * A class which represents a Response object that is returned when a request is submitted.
 */
@SuppressWarnings("unused")
public class Response {

    private final HttpResponse<byte[]> httpResponse;
    private final byte[] body;
    private final String responseCharset;
    private final JythonHttpClient client;

    private JsonElement bodyJson = null;
    private PyObject pyEncodedJson = null;

    /**
     * Each charset name is decoded at most once per response. An unknown name makes new String
     * throw, and getUnchecked reports that as an unchecked exception.
     */
    private final LoadingCache<String, String> decodedCache = CacheBuilder.newBuilder()
        .build(new CacheLoader<>() {
            @Override
            public String load(@Nonnull String key) throws Exception {
                return new String(body, key);
            }
        });


    public Response(HttpResponse<byte[]> httpResponse, JythonHttpClient client) {
        this.httpResponse = httpResponse;
        body = httpResponse.body();
        // Only the first Content-type value is considered; when it is absent or parseCharset
        // returns empty, UTF-8 is used.
        responseCharset = httpResponse.headers()
            .firstValue("Content-type")
            .flatMap(JythonHttpClient::parseCharset)
            .orElse(StandardCharsets.UTF_8)
            .name();
        this.client = client;
    }


    public byte[] getBody() {
        return body;
    }

    public PyObject getJson() {
        return getJson(new PyObject[0], new String[0]);
    }

    @Nonnull
    public PyObject getJson(PyObject[] args, String[] kwargs) {
        PyArgumentMap argumentMap = PyArgumentMap.interpretPyArgs(args, kwargs, new String[] {"encoding"}, new Class[] {Object.class});

        // The converted result is memoized, so the encoding keyword only matters on the first
        // successful call; later calls return the same PyObject whatever encoding is passed.
        if (pyEncodedJson == null) {

            if (bodyJson == null) {

                String decodedBody;

                decodedBody = decodedCache.getUnchecked(argumentMap.getIfString("encoding").orElse(responseCharset));

                // If parsing fails, bodyJson and pyEncodedJson stay null, so a later call can
                // retry, for example with a different encoding.
                try {
                    bodyJson = new JsonParser().parse(decodedBody);
                } catch (JsonParseException jsone) {
                    throw Py.ValueError("Unable to parse response body as JSON: " + jsone.getMessage());
                }
            }

            pyEncodedJson = TypeUtilities.gsonToPy(bodyJson);
        }

        return pyEncodedJson;
    }


    public String getText() {
        return getText(new PyObject[0], new String[0]);
    }

    @Nonnull
    public String getText(PyObject[] args, String[] kwargs) {
        PyArgumentMap argumentMap = PyArgumentMap.interpretPyArgs(args, kwargs, new String[] {"encoding"}, new Class[] {Object.class});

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
     * Codes from 400 through 600 inclusive are not good: 200 and 302 give true, while 404, 503 and
     * 600 give false.
     */
    public boolean isGood() {
        return httpResponse.statusCode() < 400 || httpResponse.statusCode() > 600;
    }

    /**
     * Half-open range, so 400 through 499 count as client errors and 500 does not.
     */
    public boolean isClientError() {
        return httpResponse.statusCode() >= 400 && httpResponse.statusCode() < 500;
    }

    public boolean isServerError() {
        return httpResponse.statusCode() >= 500 && httpResponse.statusCode() < 600;
    }

    public CookieManager getCookieManager() {
        return client.getCookieManager();
    }


    public HttpResponse<byte[]> getJavaResponse() {
        return httpResponse;
    }


    /**
     * A new wrapper is built on each call around the request stored in the response.
     */
    public RequestWrapper getRequest() {
        return new RequestWrapper(httpResponse.request());
    }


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

        /**
         * Returns -1 when the request carries no timeout; otherwise returns the duration in
         * milliseconds.
         */
        public long getTimeout() {
            return request.timeout().map(Duration::toMillis).orElse(-1L);
        }

        public String getVersion() {
            // Requests with no explicit version report HTTP_1_1.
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
