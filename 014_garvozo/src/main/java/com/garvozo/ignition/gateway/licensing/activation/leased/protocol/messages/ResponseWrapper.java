/*
 * Wraps a response payload with a request id and a success flag, so each message is either a
 * Success carrying a typed payload or an Error carrying an ErrorResponse. AbstractResponseWrapper
 * holds the shared id. Success and Error fix the value of isSuccess() and throw from the getter
 * that does not apply, so callers must check isSuccess() first. The abstract GsonAdapter converts
 * to and from a JSON object with three properties and leaves the payload class and wrapper
 * construction to a subclass for each message type, as NonceResponse.Wrapper does.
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
 * This class allows a response object to be wrapped in some metadata. The requestId can be
 * used to correlate responses to their corresponding requests. In case of an error, an
 * ErrorResponse object is returned.
 *
 * @param <T> Type of the success response object which can be wrapped.
 */
public interface ResponseWrapper<T> {

    String getRequestId();

    boolean isSuccess();

    T getSuccessResponse();

    ErrorResponse getErrorResponse();

    /**
     * This abstract class provides a common implementation of the {@link ResponseWrapper}
     * interface.
     *
     * @param <T> Type of the success response object which can be wrapped.
     */
    abstract class AbstractResponseWrapper<T> implements ResponseWrapper<T> {

        private final String requestId;

        /**
         * Package-private constructor; requestId is stored as given, null included, and the final
         * getRequestId() keeps subclasses from changing what it returns.
         */
        AbstractResponseWrapper(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public final String getRequestId() {
            return requestId;
        }
    }

    abstract class Success<T> extends AbstractResponseWrapper<T> {

        private final T successResponse;

        Success(String requestId, T successResponse) {
            super(requestId);
            this.successResponse = successResponse;
        }

        @Override
        public final boolean isSuccess() {
            return true;
        }

        @Override
        public final T getSuccessResponse() {
            return successResponse;
        }

        @Override
        public final ErrorResponse getErrorResponse() {
            // Throws rather than returning null, so a caller that skips isSuccess() gets an
            // exception here instead of a null.
            throw new UnsupportedOperationException("A SuccessResponseWrapper does not have an error response");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Equality requires the exact same runtime class, so Success wrappers of different
            // message types never compare equal, even with the same request id.
            if (o == null || getClass() != o.getClass()) return false;
            Success<?> that = (Success<?>) o;
            return Objects.equals(getRequestId(), that.getRequestId()) &&
                Objects.equals(getSuccessResponse(), that.getSuccessResponse());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getRequestId(), getSuccessResponse());
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                .append("requestId", getRequestId())
                .append("successResponse", getSuccessResponse())
                .toString();
        }
    }

    abstract class Error<T> extends AbstractResponseWrapper<T> {

        private final ErrorResponse errorResponse;

        Error(String requestId, ErrorResponse errorResponse) {
            super(requestId);
            this.errorResponse = errorResponse;
        }

        @Override
        public final boolean isSuccess() {
            return false;
        }

        @Override
        public final T getSuccessResponse() {
            // Mirrors Success.getErrorResponse(); the serializer below calls this getter only
            // after isSuccess() has returned true, so it never reaches an Error wrapper there.
            throw new UnsupportedOperationException("An ErrorResponseWrapper does not have a success response");
        }

        @Override
        public final ErrorResponse getErrorResponse() {
            return errorResponse;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Error<?> that = (Error<?>) o;
            return Objects.equals(getRequestId(), that.getRequestId()) &&
                Objects.equals(getErrorResponse(), that.getErrorResponse());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getRequestId(), getErrorResponse());
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                .append("requestId", getRequestId())
                .append("errorResponse", getErrorResponse())
                .toString();
        }
    }

    /**
     * T is the payload type, W the wrapper type for one message, and S and E its success and error
     * subclasses. The two createResponseWrapper overloads exist because the type bounds alone do
     * not make S or E a W, so the subclass supplies that conversion.
     */
    abstract class GsonAdapter<T, W extends ResponseWrapper<T>, S extends Success<T>, E extends Error<T>> implements JsonSerializer<W>,
        JsonDeserializer<W> {

        private static final String REQUEST_ID = "requestId";
        private static final String SUCCESS = "success";
        private static final String RESPONSE = "response";

        /**
         * Returns the Class that is used to deserialize the success response.
         */
        @SuppressWarnings("SameReturnValue")
        protected abstract Class<T> getSuccessResponseType();

        protected abstract S createSuccessResponseWrapper(String requestId, T successResponse);

        protected abstract E createErrorResponseWrapper(String requestId, ErrorResponse errorResponse);

        protected abstract W createResponseWrapper(S successResponseWrapper);

        protected abstract W createResponseWrapper(E errorResponseWrapper);


        @Override
        public W deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {

            JsonObject jsonObject = json.getAsJsonObject();
            // All three keys are checked before reading; get() is then used without null checks,
            // and getAsBoolean() picks the branch.
            LeasedActivationGson.checkRequiredProperties(jsonObject, REQUEST_ID, SUCCESS, RESPONSE);

            String requestId = jsonObject.get(REQUEST_ID).getAsString();
            boolean success = jsonObject.get(SUCCESS).getAsBoolean();
            JsonElement response = jsonObject.get(RESPONSE);

            W responseWrapper;
            // Example:
            // {"requestId":"r1","success":true,"response":{"clientNonce":"a","serverNonce":"b"}}
            // read through the NonceResponse adapter passes the response element to the context
            // with NonceResponse.class and yields a Wrapper.Success with id r1; with
            // "success":false the same element is decoded as an ErrorResponse instead.
            if (success) {
                Class<T> successResponseType = getSuccessResponseType();
                // Decoding of the nested payload is left to the context, which uses whatever it
                // has registered for that class; this adapter parses only the outer three
                // properties.
                T successResponse = context.deserialize(response, successResponseType);
                S successResponseWrapper = createSuccessResponseWrapper(requestId, successResponse);
                responseWrapper = createResponseWrapper(successResponseWrapper);
            } else {
                ErrorResponse errorResponse = context.deserialize(response, ErrorResponse.class);
                E errorResponseWrapper = createErrorResponseWrapper(requestId, errorResponse);
                responseWrapper = createResponseWrapper(errorResponseWrapper);
            }

            return responseWrapper;
        }

        @Override
        public JsonElement serialize(
            W src,
            Type typeOfSrc,
            JsonSerializationContext context) {

            String requestId = src.getRequestId();
            // isSuccess() is read first and chooses which getter to call, because the getter for
            // the other side throws UnsupportedOperationException.
            boolean success = src.isSuccess();

            JsonElement response;
            if (success) {
                T successResponse = src.getSuccessResponse();
                Class<T> successResponseType = getSuccessResponseType();
                response = context.serialize(successResponse, successResponseType);
            } else {
                ErrorResponse errorResponse = src.getErrorResponse();
                response = context.serialize(errorResponse, ErrorResponse.class);
            }

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(REQUEST_ID, requestId);
            jsonObject.addProperty(SUCCESS, success);
            // The payload is added as a nested element under "response", the key deserialize reads
            // back, so a round trip keeps the request id, the flag and the payload.
            jsonObject.add(RESPONSE, response);

            return jsonObject;
        }
    }
}
