/*
 * Models the reply to a nonce request, pairing the echoed client nonce with a server nonce, and
 * maps it to a JSON object with two properties. The nested Wrapper binds this payload to the
 * generic ResponseWrapper, so a reply carries a request id plus either this response or an
 * ErrorResponse. Its adapter supplies the concrete payload class and the factory methods that the
 * generic adapter calls while decoding.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;

import java.lang.reflect.Type;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

@SuppressWarnings({"CanBeFinal", "unused"})
public class NonceResponse {

    private final String clientNonce;
    private final String serverNonce;

    public NonceResponse(String clientNonce, String serverNonce) {
        this.clientNonce = clientNonce;
        this.serverNonce = serverNonce;
    }

    public String getClientNonce() {
        return clientNonce;
    }

    public String getServerNonce() {
        return serverNonce;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NonceResponse that = (NonceResponse) o;
        // Both nonces must match, with null equal only to null, and hashCode() combines the same
        // two fields, so equal responses always hash alike.
        return Objects.equals(clientNonce, that.clientNonce) &&
            Objects.equals(serverNonce, that.serverNonce);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientNonce, serverNonce);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("clientNonce", clientNonce)
            .append("serverNonce", serverNonce)
            .toString();
    }

    public static class GsonAdapter implements JsonSerializer<NonceResponse>, JsonDeserializer<NonceResponse> {

        private static final String CLIENT_NONCE = "clientNonce";
        private static final String SERVER_NONCE = "serverNonce";

        @Override
        public NonceResponse deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {

            JsonObject jsonObject = json.getAsJsonObject();
            // Both values are read right after the check with no fallback for absence, so this
            // adapter relies on the check for missing properties before get() and getAsString()
            // run.
            LeasedActivationGson.checkRequiredProperties(jsonObject, CLIENT_NONCE, SERVER_NONCE);

            String clientNonce = jsonObject.get(CLIENT_NONCE).getAsString();
            String serverNonce = jsonObject.get(SERVER_NONCE).getAsString();

            return new NonceResponse(clientNonce, serverNonce);
        }

        @Override
        public JsonElement serialize(
            NonceResponse src,
            Type typeOfSrc,
            JsonSerializationContext context) {

            String clientNonce = src.getClientNonce();
            String serverNonce = src.getServerNonce();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CLIENT_NONCE, clientNonce);
            jsonObject.addProperty(SERVER_NONCE, serverNonce);

            return jsonObject;
        }
    }

    // Ties ResponseWrapper to NonceResponse, so a caller can hold either outcome under one type
    // and branch on isSuccess().
    public interface Wrapper extends ResponseWrapper<NonceResponse> {

        class Success extends ResponseWrapper.Success<NonceResponse> implements Wrapper {

            /**
             * The constructor is private, so instances come only from of(), which the adapter
             * below calls.
             */
            private Success(String requestId, NonceResponse successResponse) {
                super(requestId, successResponse);
            }

            public static Wrapper.Success of(String requestId, NonceResponse nonceResponse) {
                return new Wrapper.Success(requestId, nonceResponse);
            }
        }

        class Error extends ResponseWrapper.Error<NonceResponse> implements Wrapper {

            private Error(String requestId, ErrorResponse errorResponse) {
                super(requestId, errorResponse);
            }

            /**
             * Pairs the request id with an ErrorResponse; no NonceResponse is stored, so calling
             * getSuccessResponse() on the result throws.
             */
            public static Wrapper.Error of(String requestId, ErrorResponse errorResponse) {
                return new Wrapper.Error(requestId, errorResponse);
            }
        }

        /**
         * Gives the generic adapter NonceResponse.class for decoding the payload and the two
         * factories that build Success and Error wrappers for a decoded request id.
         */
        class GsonAdapter extends ResponseWrapper.GsonAdapter<NonceResponse, Wrapper, Wrapper.Success, Wrapper.Error> {

            @Override
            protected Class<NonceResponse> getSuccessResponseType() {
                return NonceResponse.class;
            }

            @Override
            protected Wrapper.Success createSuccessResponseWrapper(
                String requestId, NonceResponse successResponse) {

                return Wrapper.Success.of(requestId, successResponse);
            }

            @Override
            protected Wrapper.Error createErrorResponseWrapper(
                String requestId, ErrorResponse errorResponse) {

                return Wrapper.Error.of(requestId, errorResponse);
            }

            /**
             * Success and Error here already implement Wrapper, so both overloads return their
             * argument unchanged; the generic adapter calls them only to turn S or E into W.
             */
            @Override
            protected Wrapper createResponseWrapper(
                Wrapper.Success successResponseWrapper) {

                return successResponseWrapper;
            }

            @Override
            protected Wrapper createResponseWrapper(
                Wrapper.Error errorResponseWrapper) {

                return errorResponseWrapper;
            }
        }
    }
}
