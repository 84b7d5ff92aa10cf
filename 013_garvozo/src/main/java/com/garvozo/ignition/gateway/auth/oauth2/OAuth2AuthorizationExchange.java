package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.time.InstantSource;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Contains the request, the timestamps, and the outcome of an OAuth 2 authorization attempt.
 */
public abstract class OAuth2AuthorizationExchange {

    /**
     * The authorization request associated with this authorization exchange.
     */
    private final OAuth2AuthorizationRequest request;

    /**
     * The timestamp of the authorization request. The timestamp is taken from {@link System#nanoTime}.
     */
    private final long requestTimestamp;

    /**
     * Creates a new authorization exchange given the specified parameters.
     *
     * @param request          the authorization request associated with this authorization exchange
     * @param requestTimestamp the timestamp of the authorization request that results in the exchange
     */
    private OAuth2AuthorizationExchange(OAuth2AuthorizationRequest request, long requestTimestamp) {

        // The constructor is private, so Success and Error, nested here, are the only subclasses;
        // isSuccess and isError can never both be true.
        this.request = Objects.requireNonNull(request, "request cannot be null");
        this.requestTimestamp = requestTimestamp;

    }


    /**
     * @return the authorization request
     */
    public OAuth2AuthorizationRequest getRequest() {
        // Note: OAuth2AuthorizationRequest is immutable, thus can be returned as-is
        return request;
    }


    /**
     * @return the timestamp of the authorization request. The timestamp is taken from {@link System#nanoTime}.
     */
    public long getRequestTimestamp() {
        // This is a nanoTime value, meaningful only inside the running JVM; the Gson adapters turn
        // it into epoch millis before writing it out.
        return requestTimestamp;
    }


    /**
     * @return returns true if this exchange was a successful authorization
     *
     * @see Success
     */
    public boolean isSuccess() {
        return false;
    }


    /**
     * @return returns true if this exchange was an error authorization
     *
     * @see Error
     */
    public boolean isError() {
        return false;
    }


    /**
     * Helper for casting this authorization exchange to a successful authorization.
     *
     * @return a checked success authorization exchange
     *
     * @throws UnsupportedOperationException if this exchange is not a success exchange
     */
    public Success getAsSuccess() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }


    /**
     * Helper for casting this authorization exchange to an error authorization.
     *
     * @return a checked error authorization exchange
     *
     * @throws UnsupportedOperationException if this exchange is not an error exchange
     */
    public Error getAsError() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }


    /**
     * Converts the wall time timestamp, returned from {@link System#currentTimeMillis},
     * to the equivalent CPU time timestamp, returned from {@link System#nanoTime}.
     * <p>
     * There is not a direct way to convert from one source to another. The offset of CPU time is not based on the epoch.
     * It's based on an arbitrary reference. However, we can still calculate an equivalent timestamp by calculating the
     * relative time difference between the current wall time and the expectant wall time. We have a current sync
     * timestamp from both sources of time, given the inputs {@literal nowWallMillis} and {@literal nowCpuNanos}.
     * We compare the difference between both to get a result in the CPU time reference scale.
     *
     * @param wallTimeMillis the wall time timestamp to convert to a CPU time timestamp
     * @param nowWallMillis  a current timestamp returned from {@link System#currentTimeMillis}
     * @param nowCpuNanos    a current timestamp returned from {@link System#nanoTime}
     *
     * @return the equivalent CPU time timestamp of the wall time timestamp
     */
    private static long wallTimeToCpuTime(long wallTimeMillis, long nowWallMillis, long nowCpuNanos) {

        // The sign matters: a wall time in the past gives a positive difference, so the result
        // lands before nowCpuNanos. For example, wall 1000 with now 1500 gives a 500 ms
        // difference, and nowCpuNanos 9,000,000,000 gives 8,500,000,000.
        long relativeTimeDiffMillis = nowWallMillis - wallTimeMillis;
        long relativeTimeDiffNanos = TimeUnit.MILLISECONDS.toNanos(relativeTimeDiffMillis);

        // The result can be negative or can wrap, since nanoTime has an arbitrary origin; compare
        // such values only by subtraction, never against zero.
        return nowCpuNanos - relativeTimeDiffNanos;

    }


    /**
     * Converts the CPU time timestamp, returned from {@link System#nanoTime},
     * to the equivalent wall time timestamp, returned from {@link System#currentTimeMillis}.
     * <p>
     * There is not a direct way to convert from one source to another. The offset of CPU time is not based on the epoch.
     * It's based on an arbitrary reference. However, we can still calculate an equivalent timestamp by calculating the
     * relative time difference between the current CPU time and the expectant CPU time. We have a current sync
     * timestamp from both sources of time, given the inputs {@literal nowCpuNanos} and {@literal nowWallMillis}.
     * We compare the difference between both to get a result in the wall time reference scale.
     *
     * @param cpuNanos      the CPU time timestamp to convert to a wall time timestamp
     * @param nowCpuNanos   a current timestamp returned from {@link System#nanoTime}
     * @param nowWallMillis a current timestamp returned from {@link System#currentTimeMillis}
     *
     * @return the equivalent wall time timestamp of the CPU time timestamp
     */
    private static long cpuTimeToWallTime(long cpuNanos, long nowCpuNanos, long nowWallMillis) {

        // toMillis truncates toward zero, so up to 999,999 ns is lost. A round trip through JSON
        // can therefore move a timestamp by under one millisecond, and equals may then see a
        // different value.
        long relativeTimeDiffNanos = nowCpuNanos - cpuNanos;
        long relativeTimeDiffMillis = TimeUnit.NANOSECONDS.toMillis(relativeTimeDiffNanos);

        // With cpuNanos 8,500,000,000 and nowCpuNanos 9,000,000,000, the difference is 500 ms;
        // with nowWallMillis 1500 the result is 1000.
        return nowWallMillis - relativeTimeDiffMillis;

    }


    /**
     * Successful authorization result for an {@link OAuth2AuthorizationRequest}. The result is a received
     * {@link OAuth2AuthorizationResponse}.
     * <p>
     * {@link #isSuccess()} return true for an instance of this class.
     *
     * @see Error
     */
    public static class Success extends OAuth2AuthorizationExchange {

        /**
         * Authorization response received for the {@link OAuth2AuthorizationRequest}.
         */
        private final OAuth2AuthorizationResponse response;

        /**
         * The timestamp of the authorization response. The timestamp is taken from {@link System#nanoTime}.
         */
        private final long responseTimestamp;

        /**
         * Creates a new immutable authorization response.
         *
         * @param request           the authorization request associated with this authorization response
         * @param requestTimestamp  the timestamp of the authorization request that results in the response
         * @param response          the authorization response received for the authorization request
         * @param responseTimestamp the timestamp of the authorization response
         */
        private Success(OAuth2AuthorizationRequest request,
                        long requestTimestamp,
                        OAuth2AuthorizationResponse response,
                        long responseTimestamp) {

            super(request, requestTimestamp);

            this.response = Objects.requireNonNull(response, "response cannot be null");
            this.responseTimestamp = responseTimestamp;

        }


        /**
         * @return the authorization response
         */
        public OAuth2AuthorizationResponse getResponse() {
            return response;
        }


        /**
         * @return the timestamp of the authorization response. The timestamp is taken from {@link System#nanoTime}.
         */
        public long getResponseTimestamp() {
            return responseTimestamp;
        }


        @Override
        public boolean isSuccess() {
            return true;
        }


        @Override
        public Success getAsSuccess() {
            return this;
        }


        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            // getClass is compared rather than instanceof, so a subclass instance never equals a
            // plain Success.
            if ((o == null) || (getClass() != o.getClass())) return false;

            Success that = (Success) o;

            return Objects.equals(this.getRequest(), that.getRequest()) &&
                    (this.getRequestTimestamp() == that.getRequestTimestamp()) &&
                    Objects.equals(this.getResponse(), that.getResponse()) &&
                    (this.getResponseTimestamp() == that.getResponseTimestamp());

        }


        @Override
        public int hashCode() {
            return Objects.hash(getRequest(), getRequestTimestamp(), getResponse(), getResponseTimestamp());
        }


        /**
         * Timestamps are expected to be System.nanoTime values, or values from the same ticker the
         * adapters use; mixing in epoch millis would give meaningless conversions.
         */
        public static Success of(OAuth2AuthorizationRequest request,
                                 long requestTimestamp,
                                 OAuth2AuthorizationResponse response,
                                 long responseTimestamp) {
            return new Success(request, requestTimestamp, response, responseTimestamp);
        }


        /**
         * Serialized timestamps are epoch millis, so the stored form survives a JVM restart, where
         * nanoTime values would not. The clock and ticker are injected so tests can fix both time
         * sources.
         */
        public static class GsonAdapter implements JsonSerializer<Success>, JsonDeserializer<Success> {

            private static final String REQUEST_PROP = "request";
            private static final String REQUEST_TIMESTAMP_PROP = "requestTimestamp";
            private static final String RESPONSE_PROP = "response";
            private static final String RESPONSE_TIMESTAMP_PROP = "responseTimestamp";

            private final InstantSource clock;
            private final LongSupplier ticker;

            public GsonAdapter(InstantSource clock, LongSupplier ticker) {
                this.clock = Objects.requireNonNull(clock, "clock cannot be null");
                this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
            }


            @Override
            public Success deserialize(JsonElement jsonElement,
                                       Type type,
                                       JsonDeserializationContext jsonDeserializationContext) {

                // getAsJsonObject throws if the element is not an object; a missing timestamp
                // property gives a null element, and calling getAsLong on it fails.
                JsonObject jsonObject = jsonElement.getAsJsonObject();

                // Grab request & add updated timestamp
                JsonElement requestJsonElement = jsonObject.get(REQUEST_PROP);
                OAuth2AuthorizationRequest request = jsonDeserializationContext
                    .deserialize(requestJsonElement, OAuth2AuthorizationRequest.class);
                long requestTimestampMillis = jsonObject.get(REQUEST_TIMESTAMP_PROP).getAsLong();
                // One clock and ticker pair is read once and shared by both timestamps, so the gap
                // between request and response is kept exactly, apart from millisecond rounding.
                long nowMillis = clock.millis();
                long nowNanos = ticker.getAsLong();
                long requestTimestampNanos = wallTimeToCpuTime(requestTimestampMillis, nowMillis, nowNanos);

                // Grab response & add updated timestamp
                JsonElement responseJsonElement = jsonObject.get(RESPONSE_PROP);
                OAuth2AuthorizationResponse response = jsonDeserializationContext
                    .deserialize(responseJsonElement, OAuth2AuthorizationResponse.class);
                long responseTimestampMillis = jsonObject.get(RESPONSE_TIMESTAMP_PROP).getAsLong();
                long responseTimestampNanos = wallTimeToCpuTime(responseTimestampMillis, nowMillis, nowNanos);

                return Success.of(request, requestTimestampNanos, response, responseTimestampNanos);

            }


            @Override
            public JsonElement serialize(Success authorizationExchange,
                                         Type type,
                                         JsonSerializationContext jsonSerializationContext) {

                // Grab request & add updated timestamp
                OAuth2AuthorizationRequest request = authorizationExchange.getRequest();
                JsonElement requestJsonElement = jsonSerializationContext
                    .serialize(request, OAuth2AuthorizationRequest.class);
                long requestTimestampNanos = authorizationExchange.getRequestTimestamp();
                // The ticker and clock are read together once; reading them again for the response
                // would add drift between the two converted timestamps.
                long nowNanos = ticker.getAsLong();
                long nowMillis = clock.millis();
                long requestTimestampMillis = cpuTimeToWallTime(requestTimestampNanos, nowNanos, nowMillis);

                // Grab response & add updated timestamp
                OAuth2AuthorizationResponse response = authorizationExchange.getResponse();
                JsonElement responseJsonElement = jsonSerializationContext
                    .serialize(response, OAuth2AuthorizationResponse.class);
                long responseTimestampNanos = authorizationExchange.getResponseTimestamp();
                long responseTimestampMillis = cpuTimeToWallTime(responseTimestampNanos, nowNanos, nowMillis);

                JsonObject jsonObject = new JsonObject();
                jsonObject.add(REQUEST_PROP, requestJsonElement);
                jsonObject.addProperty(REQUEST_TIMESTAMP_PROP, requestTimestampMillis);
                jsonObject.add(RESPONSE_PROP, responseJsonElement);
                jsonObject.addProperty(RESPONSE_TIMESTAMP_PROP, responseTimestampMillis);

                return jsonObject;

            }

        }

    }


    /**
     * Error authorization result for an {@link OAuth2AuthorizationRequest}, i.e. an error that occurred in
     * attempting the authorization.
     * <p>
     * {@link #isError()} return true for an instance of this class.
     *
     * @see Success
     */
    public static abstract class Error extends OAuth2AuthorizationExchange {

        /**
         * The timestamp of the error. The timestamp is taken from {@link System#nanoTime}.
         */
        private final long errorTimestamp;

        /**
         * Creates a new immutable authorization error.
         *
         * @param request          the authorization request associated with this authorization error
         * @param requestTimestamp the timestamp of the authorization request that results in the exchange
         * @param errorTimestamp   the timestamp of the error
         */
        private Error(OAuth2AuthorizationRequest request, long requestTimestamp,
                      long errorTimestamp) {

            super(request, requestTimestamp);

            this.errorTimestamp = errorTimestamp;

        }


        /**
         * @return returns the error of the exceptional authorization attempt
         */
        public abstract String getError();


        /**
         * @return the timestamp of the error. The timestamp is taken from {@link System#nanoTime}.
         */
        public long getErrorTimestamp() {
            return errorTimestamp;
        }


        /**
         * The stack trace text is built lazily on the first getError call and cached. The field is
         * not volatile, so concurrent first calls may each build it, but they produce equal
         * strings.
         */
        private static class ThrowableWrapper extends Error {

            private final Throwable throwable;

            private String error;

            private ThrowableWrapper(OAuth2AuthorizationRequest request, long requestTimestamp,
                                     Throwable throwable, long errorTimestamp) {

                super(request, requestTimestamp, errorTimestamp);

                this.throwable = Objects.requireNonNull(throwable, "throwable cannot be null");

            }


            @Override
            public String getError() {

                if (error == null) {

                    // Get stacktrace as string
                    StringWriter stringWriter = new StringWriter();
                    // The try-with-resources closes the PrintWriter, and closing a StringWriter
                    // has no effect, so stringWriter.toString still holds the full trace
                    // afterwards.
                    try (PrintWriter printWriter = new PrintWriter(stringWriter, true)) {
                        throwable.printStackTrace(printWriter);
                    }

                    error = stringWriter.toString();

                }

                return error;

            }

        }


        /**
         * This is built only by the Error Gson adapter: after a round trip, an error holds just
         * its stack trace text and not the Throwable.
         */
        private static class StringWrapper extends Error {

            private final String error;

            private StringWrapper(OAuth2AuthorizationRequest request, long requestTimestamp,
                                     String error, long errorTimestamp) {

                super(request, requestTimestamp, errorTimestamp);

                this.error = Objects.requireNonNull(error, "error cannot be null");

            }


            @Override
            public String getError() {
                return error;
            }

        }


        @Override
        public boolean isError() {
            return true;
        }


        @Override
        public Error getAsError() {
            return this;
        }


        @Override
        public boolean equals(Object o) {

            if (this == o) return true;

            // instanceof is used so a ThrowableWrapper and a StringWrapper with the same text and
            // timestamps are equal, which lets a deserialized error match the one it came from.
            if (!(o instanceof Error)) return false;

            Error that = (Error) o;

            // For a ThrowableWrapper, getError renders and caches the stack trace, so equals and
            // hashCode have that cost on first use.
            return Objects.equals(this.getRequest(), that.getRequest()) &&
                    (this.getRequestTimestamp() == that.getRequestTimestamp()) &&
                    Objects.equals(this.getError(), that.getError()) &&
                    (this.getErrorTimestamp() == that.getErrorTimestamp());

        }


        @Override
        public int hashCode() {
            return Objects.hash(getRequest(), getRequestTimestamp(), getError(), getErrorTimestamp());
        }


        /**
         * This is the only public factory. Its throwableTimestamp becomes errorTimestamp and
         * should come from System.nanoTime.
         */
        public static Error of(OAuth2AuthorizationRequest request, long requestTimestamp,
                               Throwable throwable, long throwableTimestamp) {
            return new ThrowableWrapper(request, requestTimestamp, throwable, throwableTimestamp);
        }


        public static class GsonAdapter implements JsonSerializer<Error>, JsonDeserializer<Error> {

            private static final String REQUEST_PROP = "request";
            private static final String REQUEST_TIMESTAMP_PROP = "requestTimestamp";
            private static final String ERROR_PROP = "error";
            private static final String ERROR_TIMESTAMP_PROP = "errorTimestamp";

            private final InstantSource clock;
            private final LongSupplier ticker;

            public GsonAdapter(InstantSource clock, LongSupplier ticker) {
                this.clock = Objects.requireNonNull(clock, "clock cannot be null");
                this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
            }


            @Override
            public Error deserialize(JsonElement jsonElement,
                                       Type type,
                                       JsonDeserializationContext jsonDeserializationContext) {

                JsonObject jsonObject = jsonElement.getAsJsonObject();

                // Grab request & add updated timestamp
                JsonElement requestJsonElement = jsonObject.get(REQUEST_PROP);
                OAuth2AuthorizationRequest request = jsonDeserializationContext
                    .deserialize(requestJsonElement, OAuth2AuthorizationRequest.class);
                long requestTimestampMillis = jsonObject.get(REQUEST_TIMESTAMP_PROP).getAsLong();
                long nowMillis = clock.millis();
                long nowNanos = ticker.getAsLong();
                long requestTimestampNanos = wallTimeToCpuTime(requestTimestampMillis, nowMillis, nowNanos);

                // Grab error & add updated timestamp
                String error = jsonObject.get(ERROR_PROP).getAsString();
                long errorTimestampMillis = jsonObject.get(ERROR_TIMESTAMP_PROP).getAsLong();
                long errorTimestampNanos = wallTimeToCpuTime(errorTimestampMillis, nowMillis, nowNanos);

                // The request timestamp and the error timestamp come from the same now pair, as in
                // the success adapter.
                return new StringWrapper(request, requestTimestampNanos, error, errorTimestampNanos);

            }


            @Override
            public JsonElement serialize(Error authorizationExchange,
                                         Type type,
                                         JsonSerializationContext jsonSerializationContext) {

                // Grab request & add updated timestamp
                OAuth2AuthorizationRequest request = authorizationExchange.getRequest();
                JsonElement requestJsonElement = jsonSerializationContext
                    .serialize(request, OAuth2AuthorizationRequest.class);
                long requestTimestampNanos = authorizationExchange.getRequestTimestamp();
                long nowNanos = ticker.getAsLong();
                long nowMillis = clock.millis();
                long requestTimestampMillis = cpuTimeToWallTime(requestTimestampNanos, nowNanos, nowMillis);

                // Grab error & add updated timestamp
                String error = authorizationExchange.getError();
                long errorTimestampNanos = authorizationExchange.getErrorTimestamp();
                long errorTimestampMillis = cpuTimeToWallTime(errorTimestampNanos, nowNanos, nowMillis);

                JsonObject jsonObject = new JsonObject();
                jsonObject.add(REQUEST_PROP, requestJsonElement);
                jsonObject.addProperty(REQUEST_TIMESTAMP_PROP, requestTimestampMillis);
                jsonObject.addProperty(ERROR_PROP, error);
                jsonObject.addProperty(ERROR_TIMESTAMP_PROP, errorTimestampMillis);

                return jsonObject;

            }

        }

    }


    /**
     * There is no discriminator property; the kind is inferred by trying Success first and then
     * Error. The Success and Error adapters must be registered for their own types, or the
     * delegated calls would come back here.
     */
    public static class GsonAdapter implements
        JsonSerializer<OAuth2AuthorizationExchange>, JsonDeserializer<OAuth2AuthorizationExchange> {

        @Override
        public OAuth2AuthorizationExchange deserialize(JsonElement jsonElement,
                                                       Type type,
                                                       JsonDeserializationContext jsonDeserializationContext) {

            try {
                // The Error JSON has no response property, so deserializing it as a Success fails:
                // a null response element is rejected by requireNonNull or by getAsLong on a
                // missing property. That failure sends the call on to the Error branch.
                return jsonDeserializationContext.deserialize(jsonElement, Success.class);
            } catch (Exception e) {

                try {
                    return jsonDeserializationContext.deserialize(jsonElement, Error.class);
                } catch (Exception ex) {

                    // Both failures are kept as suppressed exceptions, so the reason each shape
                    // was rejected stays visible.
                    JsonParseException parseException = new JsonParseException(
                        "Unable to deserialize exchange - see suppressed exceptions");
                    parseException.addSuppressed(e);
                    parseException.addSuppressed(ex);
                    throw parseException;

                }

            }

        }


        @Override
        public JsonElement serialize(OAuth2AuthorizationExchange authorizationExchange,
                                     Type type,
                                     JsonSerializationContext jsonSerializationContext) {

            // Any exchange that is not a success is serialized as Error; this relies on the
            // private constructor allowing only these two subclasses.
            return jsonSerializationContext.serialize(authorizationExchange,
                authorizationExchange.isSuccess() ? Success.class : Error.class);

        }

    }

}
