/*
 * Wraps HTTP calls to a remote activation web service and turns each JSON reply into Java objects.
 * The public methods build a JSON body where one is needed and go through a chain of `call`
 * overloads that fill in default timeouts. The last overload opens a fresh `HttpURLConnection`,
 * writes any body, then reads the whole reply and parses it as one JSON object.
 * `ActivationResponse` pulls the status, response code, description, optional message and optional
 * data out of that object, so callers never handle raw JSON.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for making calls (over HTTP) to Ignitions activation web service. Handles converting the
 * results of those calls into java objects with additional methods attached, so that the callers
 * don't have to worry about parsing all that JSON manually on top of handling the web call.
 */
public class ActivationServiceCalls {

    /**
     * Base address that every service name is appended to directly, so it must end with the path
     * separator; for example `call("reload", ...)` requests this base followed by `reload`.
     */
    private static final String URL = "https://activation-service.example/activation/";

    private final LoggerEx log = LoggerEx.newBuilder().build("routes.config.ActivationWS");

    /**
     * @return true if the activation server is "alive" and ready to receive requests.
     */
    public boolean isAccessible() {
        try {
            // The probe uses shorter timeouts (5 s connect, 10 s read) than the other calls, so an
            // unreachable server is reported quickly.
            JSONObject json = call("is_accessible", HttpMethod.GET, null, 5000, 10000);
            // A reply whose status is anything but the exact, case-sensitive text "Success" counts
            // as not accessible. A reply with no status key throws `JSONException`, which is also
            // mapped to false.
            return "Success".equals(json.getString("status"));
        } catch (IOException e) {
            log.debug("IO error during \"is_accessible\" call.", e);
            return false;
        } catch (JSONException ignored) {
            return false;
        }
    }

    public ActivationResponse activate(ActivationRequest request) throws IOException, JSONException {
        // Serialises the request to Base64 and defers to the String overload, so both overloads
        // send the same body shape.
        return activate(request.toBase64());
    }

    public ActivationResponse activate(String activationRequestB64) throws IOException, JSONException {
        JSONObject postParam = new JSONObject();
        postParam.put("activation_request_base_64", activationRequestB64);
        // Besides network failures, a reply missing the fields `ActivationResponse` requires
        // surfaces here as `JSONException`.
        return new ActivationResponse(call("activate", HttpMethod.POST, postParam));
    }

    public ActivationResponse reload(ActivationRequest request) throws IOException, JSONException {
        return reload(request.toBase64());
    }

    public ActivationResponse reload(String activationRequestB64) throws IOException, JSONException {
        JSONObject postParam = new JSONObject();
        postParam.put("activation_request_base_64", activationRequestB64);
        return new ActivationResponse(call("reload", HttpMethod.POST, postParam));
    }

    public ActivationResponse unactivate(UnactivationNotice notice) throws IOException, JSONException {
        JSONObject postParam = new JSONObject();
        postParam.put("unactivation_notice_base_64", notice.toBase64());
        return new ActivationResponse(call("unactivate", HttpMethod.POST, postParam));
    }

    /**
     * Makes the call to the service with default timeout settings and method of GET.
     */
    private JSONObject call(String service) throws IOException, JSONException {
        return call(service, HttpMethod.GET, null);
    }

    /**
     * Calls with default timeout settings.
     */
    private JSONObject call(String service, HttpMethod method, JSONObject request) throws IOException, JSONException {
        // Default timeouts are 10 s to connect and 30 s to read, in milliseconds.
        return call(service, method, request, 10000, 30000);
    }

    private JSONObject call(String service,
            HttpMethod method,
            JSONObject argument,
            int connectTimeout,
            int readTimeout) throws IOException, JSONException {

        HttpURLConnection con = (HttpURLConnection) new URL(URL + service).openConnection();
        con.setRequestMethod(method.toString());
        // Output is enabled only when there is a body, so a call with a null argument sends only
        // the request line and headers.
        con.setDoOutput(argument != null);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);

        if (argument != null) {
            con.setRequestProperty("Content-type", "application/json");
            // Closing the writer at the end of this block flushes the body, so it is fully sent
            // before the response stream is opened below.
            try (Writer writer = new OutputStreamWriter(con.getOutputStream(), "UTF-8")) {
                argument.write(writer);
            }
        }

        // `HttpURLConnection.getInputStream` throws `IOException` for error statuses such as 4xx
        // and 5xx, so an error reply is never parsed and the caller sees an `IOException` instead.
        try (Reader reader = new InputStreamReader(con.getInputStream(), "UTF-8")) {
            String jsonString = IOUtils.toString(reader);
            // The whole body must be a single JSON object; an array or plain text throws
            // `JSONException`.
            return new JSONObject(jsonString);
        }
    }

    /**
     * Immutable view of one service reply, filled once in the constructor.
     */
    public static class ActivationResponse {

        private final boolean success;
        private final int responseCode;
        private final String responseDescription;
        private final String failureMessage;
        private final String data;

        /**
         * Requires `status` and a `response_code` object containing `code` and `desc`, and throws
         * if any of them is missing. `message` and `data` are optional and default to "", so the
         * getters never return null for them.
         */
        ActivationResponse(JSONObject obj) throws JSONException {
            success = "Success".equals(obj.getString("status"));
            JSONObject response = obj.getJSONObject("response_code");
            responseCode = response.getInt("code");
            responseDescription = response.getString("desc");
            failureMessage = response.optString("message", "");
            data = obj.optString("data", "");
        }

        @Override
        public String toString() {
            // Whitespace-only messages count as blank. For example, code 5 with desc "Invalid" and
            // message "" gives `[code=5, message="Invalid"]`, while message "expired" gives
            // `message="Invalid, expired"`.
            String message =
                    StringUtils.isBlank(failureMessage)
                            ? responseDescription
                            : responseDescription + ", " + failureMessage;

            return String.format("[code=%d, message=\"%s\"]", responseCode, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getData() {
            return data;
        }

        public ResponseCode getResponseCode() {
            // Builds a new `ResponseCode` on every call from the two stored fields.
            return new ResponseCode(responseCode, responseDescription);
        }

        public String getFailureMessage() {
            return failureMessage;
        }
    }
}
