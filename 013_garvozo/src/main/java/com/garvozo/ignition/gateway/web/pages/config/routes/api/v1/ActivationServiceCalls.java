/*
 * Calls a remote licensing service over HTTPS to check whether it can be reached and to activate,
 * reload or unactivate a license, sending JSON and reading JSON back. Each public service method
 * builds a small JSON body holding a Base64 request or notice and passes the endpoint name to the
 * shared call method. That method opens a new connection for each request, writes the body when
 * there is one and parses the reply. Parsing goes through the Gson instance built in the
 * constructor, whose adapter maps the service's status, response_code, message and data fields
 * onto ActivationResponse. Only isAccessible catches IO errors; the other methods pass them on to
 * the caller.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes.api.v1;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

public class ActivationServiceCalls {

    /**
     * Endpoint names are appended directly to this base, so it must keep its trailing slash; for
     * example "activate" gives ".../activation/activate".
     */
    private static final String URL = "https://api.licensing.example/activation/";

    private final LoggerEx log = LoggerEx.newBuilder().build("routes.config.ActivationWS");

    private final Gson gson;

    public ActivationServiceCalls() {
        // The adapter must be registered here because call deserializes every reply as
        // ActivationResponse through this instance.
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(ActivationResponse.class, new ActivationResponseGsonAdapter())
            .create();
    }

    // Service call methods
    // --------------------------------------------------------

    public record SimpleSuccessResponse(boolean success) {}

    public SimpleSuccessResponse isAccessible() {
        try {
            // Uses shorter timeouts than the other calls (5 s to connect, 10 s to read) and passes
            // no argument, so the GET request carries no body.
            return new SimpleSuccessResponse(call("is_accessible", HttpMethod.GET, null, 5000, 10000).success);
        } catch (IOException e) {
            // After logging through the throttled helper, the method falls through to return null
            // instead of throwing, so callers must handle a null result.
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, "IO error during \"is_accessible\" call.", e);
        }
        return null;
    }

    public ActivationResponse activate(ActivationRequest request) throws IOException {
        // Encodes the request to Base64 and delegates to the String overload, so both entry points
        // send the same JSON field.
        return activate(request.toBase64());
    }

    public ActivationResponse activate(String activationRequestB64) throws IOException {
        final JsonObject postParam = new JsonObject();
        postParam.addProperty("activation_request_base_64", activationRequestB64);
        return call("activate", HttpMethod.POST, postParam);
    }

    public ActivationResponse reload(ActivationRequest request) throws IOException {
        return reload(request.toBase64());
    }

    public ActivationResponse reload(String activationRequestB64) throws IOException {
        final JsonObject postParam = new JsonObject();
        postParam.addProperty("activation_request_base_64", activationRequestB64);
        return call("reload", HttpMethod.POST, postParam);
    }

    public ActivationResponse unactivate(UnactivationNotice notice) throws IOException {
        final JsonObject postParam = new JsonObject();
        postParam.addProperty("unactivation_notice_base_64", notice.toBase64());
        return call("unactivate", HttpMethod.POST, postParam);
    }

    // Generic call method
    // --------------------------------------------------------

    private ActivationResponse call(String service, HttpMethod method, JsonObject request) throws IOException {
        // Default timeouts for the activation calls are 10 s to connect and 30 s to read.
        return call(service, method, request, 10000, 30000);
    }

    private ActivationResponse call(String service, HttpMethod method, JsonObject argument,
                                    int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(URL + service).openConnection();
        con.setRequestMethod(method.toString());
        // Output is enabled only when there is a body to write; a null argument leaves the request
        // without a body.
        con.setDoOutput(argument != null);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);

        if (argument != null) {
            con.setRequestProperty("Content-type", "application/json");
            // Closing the writer in try-with-resources flushes the JSON before the response is
            // read below.
            try (Writer writer = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8)) {
                writer.write(argument.toString());
            }
        }

        // Reading the input stream completes the exchange; for an error HTTP status
        // HttpURLConnection throws IOException here, and it propagates to the caller.
        try (Reader reader = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, ActivationResponse.class);
        }
    }

    public record ActivationResponse(
        @Description("Whether the request was successful.") boolean success,
        @Nullable @Description("Optional. Response code from the Acme license service") Integer responseCode,
        @Nullable @Description("Optional. Description from the Acme license service") String responseDescription,
        @Nullable @Description("Optional. Failure message from the Acme license service") String failureMessage,
        @Nullable @Description("Optional. Data returned from the Acme license service") String data

    ) {
        @Override
        public String toString() {
            // For example, code 3 with description "Denied" and failure message "Expired" gives
            // [code=3, message="Denied, Expired"]; a blank failure message leaves only "Denied".
            final String message = StringUtils.isBlank(failureMessage) ? responseDescription : responseDescription + ", " + failureMessage;
            return String.format("[code=%d, message=\"%s\"]", responseCode, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getData() {
            return data;
        }

        public ResponseCode toResponseCode() {
            // Throws NullPointerException with this message when responseCode is null, so it is
            // only usable on responses that carry a code.
            return new ResponseCode(Objects.requireNonNull(responseCode, "responseCode is null"), responseDescription);
        }
    }

    public static class ActivationResponseGsonAdapter implements JsonDeserializer<ActivationResponse> {
        @Override
        public ActivationResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject obj = jsonElement.getAsJsonObject();
            if (obj != null) {
                // The nested response_code object supplies the code and description, and the
                // top-level fields supply the status, message and data.
                JsonObject response = obj.getAsJsonObject("response_code");

                return new ActivationResponse(
                    "Success".equals(obj.get("status").getAsString()),
                    JsonUtilities.readInteger(response, "code", -1),
                    JsonUtilities.readString(response, "desc", ""),
                    JsonUtilities.readString(obj, "message", ""),
                    JsonUtilities.readString(obj, "data", "")
                );
            }
            return null;
        }
    }
}
