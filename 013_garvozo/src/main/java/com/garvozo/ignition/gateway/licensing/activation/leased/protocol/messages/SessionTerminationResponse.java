/*
 * Carries the client nonce returned when a session is terminated, and converts it to and from a
 * one-property JSON object through the nested GsonAdapter. It also defines Wrapper, which pairs a
 * request id with either this response or an ErrorResponse. Success and Error can only be built
 * through their static of methods, since their constructors are private. Wrapper.GsonAdapter
 * supplies the success type, the two factory methods and the conversions to Wrapper that
 * ResponseWrapper.GsonAdapter is parameterized over.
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

/**
 * Data structure that represents a response after terminating a Session via sending a
 * {@link SessionTerminationRequest} to the License Server.
 *
 * @see SessionTerminationRequest
 */
public class SessionTerminationResponse {

    /**
     * This is the only value kept, so equality, the hash code, toString and the JSON form all
     * depend on this one field alone.
     */
    private final String clientNonce;

    public SessionTerminationResponse(String clientNonce) {
        this.clientNonce = clientNonce;
    }

    public String getClientNonce() {
        return clientNonce;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The getClass comparison means a subclass instance never compares equal to an instance of
        // this class.
        if (o == null || getClass() != o.getClass())
            return false;
        SessionTerminationResponse that = (SessionTerminationResponse) o;
        return Objects.equals(clientNonce, that.clientNonce);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientNonce);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("clientNonce", clientNonce)
                .toString();
    }

    public static class GsonAdapter implements JsonSerializer<SessionTerminationResponse>, JsonDeserializer<SessionTerminationResponse> {

        private static final String CLIENT_NONCE = "clientNonce";

        @Override
        public SessionTerminationResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            // The presence of clientNonce is checked before it is read as a string on the next
            // line.
            LeasedActivationGson.checkRequiredProperties(jsonObject, CLIENT_NONCE);

            String clientNonce = jsonObject.get(CLIENT_NONCE).getAsString();
            return new SessionTerminationResponse(clientNonce);
        }

        @Override
        public JsonElement serialize(SessionTerminationResponse src, Type typeOfSrc, JsonSerializationContext context) {
            String clientNonce = src.getClientNonce();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CLIENT_NONCE, clientNonce);
            return jsonObject;
        }
    }

    // ===-------- Wrapper(s) --------===

    public interface Wrapper extends ResponseWrapper<SessionTerminationResponse> {

        /**
         * The private constructor means outside code creates success wrappers only through of.
         */
        class Success extends ResponseWrapper.Success<SessionTerminationResponse> implements Wrapper {
            private Success(String requestId, SessionTerminationResponse successResponse) {
                super(requestId, successResponse);
            }

            public static Wrapper.Success of(String requestId, SessionTerminationResponse sessionTerminationResponse) {
                return new Wrapper.Success(requestId, sessionTerminationResponse);
            }
        }

        /**
         * Mirrors Success for the failure case, carrying an ErrorResponse instead of a
         * SessionTerminationResponse, and is again built only through of.
         */
        class Error extends ResponseWrapper.Error<SessionTerminationResponse> implements Wrapper {
            private Error(String requestId, ErrorResponse errorResponse) {
                super(requestId, errorResponse);
            }

            public static Wrapper.Error of(String requestId, ErrorResponse errorResponse) {
                return new Wrapper.Error(requestId, errorResponse);
            }
        }

        /**
         * Binds the generic wrapper adapter to this message: the success payload class is
         * SessionTerminationResponse, and the factory methods delegate to Success.of and Error.of
         * with the given request id.
         */
        class GsonAdapter extends ResponseWrapper.GsonAdapter<SessionTerminationResponse, Wrapper, Wrapper.Success, Wrapper.Error> {
            @Override
            protected Class<SessionTerminationResponse> getSuccessResponseType() {
                return SessionTerminationResponse.class;
            }

            @Override
            protected Wrapper.Success createSuccessResponseWrapper(String requestId, SessionTerminationResponse successResponse) {
                return Success.of(requestId, successResponse);
            }

            @Override
            protected Wrapper.Error createErrorResponseWrapper(String requestId, ErrorResponse errorResponse) {
                return Error.of(requestId, errorResponse);
            }

            @Override
            protected Wrapper createResponseWrapper(Success successResponseWrapper) {
                // No conversion is needed here or in the Error overload below, because Success and
                // Error both implement Wrapper, so each is returned as is.
                return successResponseWrapper;
            }

            @Override
            protected Wrapper createResponseWrapper(Error errorResponseWrapper) {
                return errorResponseWrapper;
            }
        }
    }
}
