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

import static java.util.Objects.requireNonNull;

/**
 * An {@code OAuth2AccessTokenExchange} models a successful or failed exchange between a client and an OAuth 2.0
 * access token endpoint.
 */
public abstract class OAuth2AccessTokenExchange {

	private final OAuth2AccessTokenRequest request;
	/**
	 * These timestamps are in ticker nanoseconds, not epoch time. Only differences between them
	 * are meaningful, and they are compared only with values from the same ticker.
	 */
	private final long requestTimestamp;
	
	/**
	 * The constructor is private, so Error and Success are the only direct subtypes.
	 */
	private OAuth2AccessTokenExchange(
			OAuth2AccessTokenRequest request, 
			long requestTimestamp) {
		
		this.request = requireNonNull(request, "request cannot be null");
		this.requestTimestamp = requestTimestamp;
	}
	
	/**
	 * Returns the request that was sent to the OAuth 2.0 access token endpoint.
	 * 
	 * @return the request that was sent to the access token endpoint; never {@code null}
	 */
	public OAuth2AccessTokenRequest getRequest() {
		return request;
	}
	
	/**
	 * Returns the timestamp of when the request was sent to the OAuth 2.0 access token endpoint, in nanoseconds.
	 * 
	 * @return the timestamp of when the request was sent to the OAuth 2.0 access token endpoint
	 */
	public long getRequestTimestamp() {
		return requestTimestamp;
	}
	
	/**
	 * Determines if the access token exchange represents an error.
	 * 
	 * @return {@code true} if the access token exchange represents an error; {@code false} otherwise
	 */
	public boolean isError() {
		// Both isError and isSuccess default to false. Each subclass overrides exactly one of
		// them, and getAsError and getAsSuccess follow the same pattern.
		return false;
	}
	
	/**
	 * Determines if the access token exchange represents a success.
	 * 
	 * @return {@code true} if the access token exchange represents a success; {@code false} otherwise
	 */
	public boolean isSuccess() {
		return false;
	}
	
	/**
	 * Returns this successful access token exchange. Note that not all implementations of {@code OAuth2AccessTokenExchange}
	 * support this method, as an exchange that represents an error might not support any of the similar methods on the
	 * {@link Success} class. Always check {@link #isSuccess()} first before calling this method.
	 * 
	 * @return this successful access token exchange
	 * @throws UnsupportedOperationException if success is not supported by this exchange
	 */
	public Success getAsSuccess() {
		throw new UnsupportedOperationException(getClass().getSimpleName());
	}
	
	/**
	 * Returns this error access token exchange. Note that not all implementations of {@code OAuth2AccessTokenExchange}
	 * support this method, as an exchange that is successful might not support any of the similar methods on the
	 * {@link Error} class. Always check {@link #isError()} first before calling this method.
	 * 
	 * @return this error access token exchange
	 * @throws UnsupportedOperationException if error is not supported by this exchange
	 */
	public Error getAsError() {
		throw new UnsupportedOperationException(getClass().getSimpleName());
	}
	
	/**
	 * Maps an epoch-millisecond time onto the ticker's nanosecond scale by keeping its distance
	 * from "now" on both clocks. For example, timestampMillis 1,000 and now 1,500 give 500 ms ago,
	 * or 500,000,000 ns. With cpuTime 9,000,000,000 the result is 8,500,000,000. The result can be
	 * negative, because ticker values only have meaning relative to each other.
	 */
	private static long wallTimeToCpuTime(long timestampMillis, long now, long cpuTime) {
		long nanosAgo = TimeUnit.MILLISECONDS.toNanos(now - timestampMillis);
		return cpuTime - nanosAgo;
	}
	
	/**
	 * Inverse of wallTimeToCpuTime. For example, timestampNanos 8,500,000,000 and cpuTime
	 * 9,000,000,000 are 500,000,000 ns apart, which is 500 ms. With now 1,500 the result is 1,000.
	 * toMillis truncates, so sub-millisecond precision is lost on each round trip.
	 */
	private static long cpuTimeToWallTime(long timestampNanos, long cpuTime, long now) {
		long millisAgo = TimeUnit.NANOSECONDS.toMillis(cpuTime - timestampNanos);
		return now - millisAgo;
	}
	
	/**
	 * Represents an error {@code OAuth2AccessTokenExchange}. It wraps either a {@code Throwable} or a {@code String}
	 * describing the error. No matter the type, this class will always provide a detailed {@code String} description
	 * of the error.
	 */
	public abstract static class Error extends OAuth2AccessTokenExchange {
	
		/**
		 * This is in ticker nanoseconds, on the same scale as requestTimestamp.
		 */
		private final long errorTimestamp;
		
		private Error(
				OAuth2AccessTokenRequest request, 
				long requestTimestamp,
				long errorTimestamp) {
			
			super(request, requestTimestamp);
			this.errorTimestamp = errorTimestamp;
		}
		
		/**
		 * Returns a detailed description of the error.
		 * 
		 * @return a detailed description of the error; never {@code null}
		 */
		public abstract String getError();
		
		/**
		 * Returns the timestamp of when the error occurred, in nanoseconds.
		 * 
		 * @return the timestamp of when the error occurred
		 */
		public long getErrorTimestamp() {
			return errorTimestamp;
		}
		
		/**
		 * The stack trace text is built on the first getError call and then reused. If two threads
		 * make that first call at once, each may build it, and both get equal strings.
		 */
		private static class ThrowableWrapper extends Error {
			
			private final Throwable throwable;
			private String error;
			
			private ThrowableWrapper(
					OAuth2AccessTokenRequest request,
					long requestTimestamp,
					Throwable throwable,
					long errorTimestamp) {
				
				super(request, requestTimestamp, errorTimestamp);
				this.throwable = requireNonNull(throwable, "throwable cannot be null");
			}
			
			@Override
			public String getError() {
				if (error == null) {
					var stringWriter = new StringWriter();
					
					// Closing the PrintWriter also closes the StringWriter. That has no effect on
					// it, so toString still returns everything printed.
					try (var printWriter = new PrintWriter(stringWriter, true)) {
						throwable.printStackTrace(printWriter);
					}
					
					error = stringWriter.toString();
				}
				
				return error;
			}
		}
		
		private static class StringWrapper extends Error {
			
			private final String error;
			
			private StringWrapper(
					OAuth2AccessTokenRequest request,
					long requestTimestamp,
					String error,
					long errorTimestamp) {
				
				super(request, requestTimestamp, errorTimestamp);
				this.error = requireNonNull(error, "error cannot be null");
			}
			
			@Override
			public String getError() {
				return error;
			}
		}
		
		/**
		 * Returns {@code true}.
		 * 
		 * @return {@code true}
		 * @see #getAsError()
		 * @see #equals(Object)
		 * @see #hashCode()
		 */
		@Override
		public boolean isError() {
			return true;
		}
		
		/**
		 * Returns this {@code Error}.
		 * 
		 * @return this {@code Error}
		 * @see #isError()
		 */
		@Override
		public Error getAsError() {
			return this;
		}
		
		/**
		 * Indicates whether some other object is "equal to" this one.
		 * <p>
		 * The {@code equals} method implements an equivalence relation on non-null object references:
		 * <ul>
     	 *     <li>
     	 *         It is <em>reflexive</em>: for any non-null reference value {@code x}, {@code x.equals(x)} should
     	 *         return {@code true}.
		 *     </li>
     	 *     <li>
     	 *         It is <em>symmetric</em>: for any non-null reference values {@code x} and {@code y}, {@code x.equals(y)}
		 *         should return {@code true} if and only if {@code y.equals(x)} returns {@code true}.
		 *     </li>
     	 *     <li>
     	 *         It is <em>transitive</em>: for any non-null reference values {@code x}, {@code y}, and {@code z}, if
		 *         {@code x.equals(y)} returns {@code true} and {@code y.equals(z)} returns {@code true}, then
		 *         {@code x.equals(z)} should return {@code true}.
		 *     </li>
     	 *     <li>
     	 *         It is <em>consistent</em>: for any non-null reference values {@code x} and {@code y}, multiple invocations
     	 *         of {@code x.equals(y)} consistently return {@code true} or consistently return {@code false}, provided
     	 *         no information used in {@code equals} comparisons on the objects is modified.
		 *     </li>
     	 *     <li>
     	 *         For any non-null reference value {@code x}, {@code x.equals(null)} should return {@code false}.
		 *     </li>
   		 * </ul>
   		 * 
   		 * @param o the reference object with which to compare
		 * @return {@code true} if this object is the same as the {@code o} argument; {@code false} otherwise
		 * @see #hashCode()
		 * @see java.util.HashMap
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}else if (o instanceof Error that) {
				// Errors are compared by their description text, not by their wrapper type. A
				// ThrowableWrapper and a StringWrapper with the same text and timestamps are
				// equal. This lets an error survive a JSON round trip and still compare equal, as
				// long as the timestamps still match after the millisecond rounding.
				return Objects.equals(getRequest(), that.getRequest()) &&
						getRequestTimestamp() == that.getRequestTimestamp() &&
						Objects.equals(getError(), that.getError()) &&
						getErrorTimestamp() == that.getErrorTimestamp();
			}else {
				return false;
			}
		}
		
		/**
		 * Returns a hash code value for this {@code Error}.
		 *
		 * @return a hash code value for this {@code Error}
		 * @see #equals(Object)
		 */
		@Override
		public int hashCode() {
			// hashCode uses the same four values as equals, including the computed error text, so
			// equal Errors hash alike.
			return Objects.hash(getRequest(), getRequestTimestamp(), getError(), getErrorTimestamp());
		}
		
		/**
		 * Returns a new {@code Error} that wraps a {@code Throwable}.
		 * 
		 * @param request the request to the access token endpoint that resulted in the error
		 * @param requestTimestamp the timestamp of when the access token request was sent, in nanoseconds
		 * @param throwable the {@code Throwable} that represents the error
		 * @param throwableTimestamp the timestamp of when the {@code Throwable} was thrown, in nanoseconds
		 * @return a new {@code Error} that wraps the {@code Throwable}
		 */
		public static Error of(
				OAuth2AccessTokenRequest request,
				long requestTimestamp,
				Throwable throwable,
				long throwableTimestamp) {
			
			return new Error.ThrowableWrapper(request, requestTimestamp, throwable, throwableTimestamp);
		}
		
		/**
		 * A <a href="https://sites.google.com/site/gson/gson-user-guide" rel="noreferrer" target="_blank">Google GSON</a>
		 * {@code JsonSerializer} and {@code JsonDeserializer} for {@code Error}.
		 * 
		 * @see #GsonAdapter(InstantSource, LongSupplier)
		 */
		public static class GsonAdapter implements JsonSerializer<Error>, JsonDeserializer<Error> {
			
			/**
			 * Constructs a new {@code GsonAdapter}.
			 * 
			 * @param clock a clock used to supply the current time, in milliseconds since the epoch, for converting
			 *              timestamps to and from JSON
			 * @param ticker the clock used to supply the current time, in nanoseconds, for converting timestamps to
			 *               and from JSON
			 */
			public GsonAdapter(InstantSource clock, LongSupplier ticker) {
				// Both sources are needed to translate between the JSON's epoch milliseconds and
				// the in-memory ticker nanoseconds.
				this.clock = requireNonNull(clock, "clock cannot be null");
				this.ticker = requireNonNull(ticker, "ticker cannot be null");
			}
			
			private static final String REQUEST_PROP = "request";
			private static final String REQUEST_TIMESTAMP_PROP = "requestTimestamp";
			private static final String ERROR_PROP = "error";
			private static final String ERROR_TIMESTAMP_PROP = "errorTimestamp";
			
			private final InstantSource clock;
			private final LongSupplier ticker;
			
			@Override
			public Error deserialize(
					JsonElement json,
					Type typeOfT,
					JsonDeserializationContext context) {
				
				JsonObject jsonObject = json.getAsJsonObject();
				
				var requestJsonElement = jsonObject.get(REQUEST_PROP);
				var request = (OAuth2AccessTokenRequest)context.deserialize(requestJsonElement, OAuth2AccessTokenRequest.class);
				
				// A missing property makes get return null, and getAsLong then throws a
				// NullPointerException. The outer GsonAdapter catches that and moves on to the
				// next shape.
				var requestTimestampMillis = jsonObject.get(REQUEST_TIMESTAMP_PROP).getAsLong();
				// now and cpuTime are read once and shared by both timestamps. This keeps the gap
				// between request and error the same as in the JSON, apart from millisecond
				// rounding.
				var now = clock.millis();
				var cpuTime = ticker.getAsLong();
				var requestTimestampNanos = wallTimeToCpuTime(requestTimestampMillis, now, cpuTime);
				
				var error = jsonObject.get(ERROR_PROP).getAsString();
				var errorTimestampMillis = jsonObject.get(ERROR_TIMESTAMP_PROP).getAsLong();
				var errorTimestampNanos = wallTimeToCpuTime(errorTimestampMillis, now, cpuTime);
				
				// Deserialized errors always come back as StringWrapper. An error built from a
				// Throwable is therefore restored as its stack trace text, not as the Throwable
				// itself.
				return new StringWrapper(request, requestTimestampNanos, error, errorTimestampNanos); 
			}
			
			@Override
			public JsonElement serialize(Error src, Type typeOfSrc, JsonSerializationContext context) {
				var request = src.getRequest();
				var requestJsonElement = context.serialize(request, OAuth2AccessTokenRequest.class);
				var requestTimestampNanos = src.getRequestTimestamp();
				// The clock pair is sampled once, so the request and error timestamps are
				// converted against the same reference. Their difference is kept apart from
				// truncation to whole milliseconds.
				var cpuTime = ticker.getAsLong();
				var now = clock.millis();
				var requestTimestampMillis = cpuTimeToWallTime(requestTimestampNanos, cpuTime, now); 
				
				var error = src.getError();
				var errorTimestampNanos = src.getErrorTimestamp();
				var errorTimestampMillis = cpuTimeToWallTime(errorTimestampNanos, cpuTime, now);
				
				var jsonObject = new JsonObject();
				jsonObject.add(REQUEST_PROP, requestJsonElement);
				jsonObject.addProperty(REQUEST_TIMESTAMP_PROP, requestTimestampMillis);
				jsonObject.addProperty(ERROR_PROP, error);
				jsonObject.addProperty(ERROR_TIMESTAMP_PROP, errorTimestampMillis);
				
				return jsonObject; 
			}
		}
	}
	
	/**
	 * Represents a successful {@code OAuth2AccessTokenExchange}.
	 *
	 */
	public static class Success extends OAuth2AccessTokenExchange {
		
		private final OAuth2AccessTokenResponse response;
		/**
		 * This is in ticker nanoseconds, on the same scale as requestTimestamp.
		 */
		private final long responseTimestamp;
		
		private Success(
				OAuth2AccessTokenRequest request,
				long requestTimestamp,
				OAuth2AccessTokenResponse response,
				long responseTimestamp) {
			
			super(request, requestTimestamp);
			this.response = requireNonNull(response, "response cannot be null");
			this.responseTimestamp = responseTimestamp;
		}
		
		/**
		 * Returns the response from the OAuth 2.0 access token endpoint.
		 * 
		 * @return the response from the access token endpoint; never {@code null}
		 */
		public OAuth2AccessTokenResponse getResponse() {
			return response;
		}
		
		/**
		 * Returns the timestamp of when the response was received from the OAuth 2.0 access token endpoint, in nanoseconds.
		 * 
		 * @return the timestamp of when the response was received from the access token endpoint
		 */
		public long getResponseTimestamp() {
			return responseTimestamp;
		}
		
		/**
		 * Returns {@code true}.
		 * 
		 * @return {@code true}
		 * @see #getAsSuccess()
		 * @see #equals(Object)
		 * @see #hashCode()
		 */
		@Override
		public boolean isSuccess() {
			return true;
		}
		
		/**
		 * Returns this {@code Success}.
		 * 
		 * @return this {@code Success}
		 * @see #isSuccess()
		 */
		@Override
		public Success getAsSuccess() {
			return this;
		}
		
		/**
		 * Indicates whether some other object is "equal to" this one.
		 * <p>
		 * The {@code equals} method implements an equivalence relation on non-null object references:
		 * <ul>
     	 *     <li>
     	 *         It is <em>reflexive</em>: for any non-null reference value {@code x}, {@code x.equals(x)} should
     	 *         return {@code true}.
		 *     </li>
     	 *     <li>
     	 *         It is <em>symmetric</em>: for any non-null reference values {@code x} and {@code y}, {@code x.equals(y)}
		 *         should return {@code true} if and only if {@code y.equals(x)} returns {@code true}.
		 *     </li>
     	 *     <li>
     	 *         It is <em>transitive</em>: for any non-null reference values {@code x}, {@code y}, and {@code z}, if
		 *         {@code x.equals(y)} returns {@code true} and {@code y.equals(z)} returns {@code true}, then
		 *         {@code x.equals(z)} should return {@code true}.
		 *     </li>
     	 *     <li>
     	 *         It is <em>consistent</em>: for any non-null reference values {@code x} and {@code y}, multiple invocations
     	 *         of {@code x.equals(y)} consistently return {@code true} or consistently return {@code false}, provided
     	 *         no information used in {@code equals} comparisons on the objects is modified.
		 *     </li>
     	 *     <li>
     	 *         For any non-null reference value {@code x}, {@code x.equals(null)} should return {@code false}.
		 *     </li>
   		 * </ul>
   		 * 
   		 * @param o the reference object with which to compare
		 * @return {@code true} if this object is the same as the {@code o} argument; {@code false} otherwise
		 * @see #hashCode()
		 * @see java.util.HashMap
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}else if (o == null || getClass() != o.getClass()) {
				return false;
			}else {
				Success that = (Success)o;
				return Objects.equals(getRequest(), that.getRequest()) &&
						getRequestTimestamp() == that.getRequestTimestamp() &&
						Objects.equals(getResponse(), that.getResponse()) &&
						getResponseTimestamp() == that.getResponseTimestamp();
			}
		}
		
		/**
		 * Returns a hash code value for this {@code Success}.
		 *
		 * @return a hash code value for this {@code Success}
		 * @see #equals(Object)
		 */@Override
		 public int hashCode() {
		 	return Objects.hash(getRequest(), getRequestTimestamp(), getResponse(), getResponseTimestamp());
		 }
		
		/**
		 * Returns a new {@code Success} for the given request, response, and timestamps.
		 * 
		 * @param request the request to the access token endpoint; cannot be {@code null}
		 * @param requestTimestamp the timestamp of when the request was sent to the access token endpoint, in nanoseconds
		 * @param response the response from the access token endpoint; cannot be {@code null}
		 * @param responseTimestamp the timestamp of when the response was received from the access token endpoint, in nanoseconds
		 * @return a new {@code Success} for the given request, response, and timestamps
		 */
		public static Success of(
				OAuth2AccessTokenRequest request,
				long requestTimestamp,
				OAuth2AccessTokenResponse response,
				long responseTimestamp) {
			
			return new Success(request, requestTimestamp, response, responseTimestamp);
		}
		
		/**
		 * A <a href="https://sites.google.com/site/gson/gson-user-guide" rel="noreferrer" target="_blank">Google GSON</a>
		 * {@code JsonSerializer} and {@code JsonDeserializer} for {@code Success}.
		 * 
		 * @see #GsonAdapter(InstantSource, LongSupplier)
		 */
		public static class GsonAdapter implements JsonSerializer<Success>, JsonDeserializer<Success> {
			
			/**
			 * Constructs a new {@code GsonAdapter}.
			 * 
			 * @param clock a clock used to supply the current time, in milliseconds since the epoch, for converting
			 *              timestamps to and from JSON
			 * @param ticker the clock used to supply the current time, in nanoseconds, for converting timestamps to
			 *               and from JSON
			 */
			public GsonAdapter(InstantSource clock, LongSupplier ticker) {
				// Both sources are needed to translate between the JSON's epoch milliseconds and
				// the in-memory ticker nanoseconds.
				this.clock = requireNonNull(clock, "clock cannot be null");
				this.ticker = requireNonNull(ticker, "ticker cannot be null");
			}
			
			private static final String REQUEST_PROP = "request";
			private static final String REQUEST_TIMESTAMP_PROP = "requestTimestamp";
			private static final String RESPONSE_PROP = "response";
			private static final String RESPONSE_TIMESTAMP_PROP = "responseTimestamp";
			
			private final InstantSource clock;
			private final LongSupplier ticker;
			
			@Override
			public Success deserialize(
					JsonElement json,
					Type typeOfT,
					JsonDeserializationContext context) {
				
				JsonObject jsonObject = json.getAsJsonObject();
				
				var requestJsonElement = jsonObject.get(REQUEST_PROP);
				var request = (OAuth2AccessTokenRequest)context.deserialize(requestJsonElement, OAuth2AccessTokenRequest.class);
				
				var requestTimestampMillis = jsonObject.get(REQUEST_TIMESTAMP_PROP).getAsLong();
				// One clock pair is used for both conversions, so the request-to-response interval
				// survives the round trip.
				var now = clock.millis();
				var cpuTime = ticker.getAsLong();
				var requestTimestampNanos = wallTimeToCpuTime(requestTimestampMillis, now, cpuTime);
				
				var responseJsonElement = jsonObject.get(RESPONSE_PROP);
				var response = (OAuth2AccessTokenResponse)context.deserialize(responseJsonElement, OAuth2AccessTokenResponse.class);
				
				var responseTimestampMillis = jsonObject.get(RESPONSE_TIMESTAMP_PROP).getAsLong();
				var responseTimestampNanos = wallTimeToCpuTime(responseTimestampMillis, now, cpuTime);
				
				// The factory repeats the null check on the response, so a missing response fails
				// here rather than producing a partial Success.
				return Success.of(request, requestTimestampNanos, response, responseTimestampNanos); 
			}
			
			@Override
			public JsonElement serialize(Success src, Type typeOfSrc, JsonSerializationContext context) {
				var request = src.getRequest();
				var requestJsonElement = context.serialize(request, OAuth2AccessTokenRequest.class);
				var requestTimestampNanos = src.getRequestTimestamp();
				// Both timestamps are converted against the same sample, so their relative order
				// and spacing are preserved in the JSON.
				var cpuTime = ticker.getAsLong();
				var now = clock.millis();
				var requestTimestampMillis = cpuTimeToWallTime(requestTimestampNanos, cpuTime, now); 
				
				var response = src.getResponse();
				var responseJsonElement = context.serialize(response, OAuth2AccessTokenResponse.class);
				var responseTimestampNanos = src.getResponseTimestamp();
				var responseTimestampMillis = cpuTimeToWallTime(responseTimestampNanos, cpuTime, now);
				
				var jsonObject = new JsonObject();
				jsonObject.add(REQUEST_PROP, requestJsonElement);
				jsonObject.addProperty(REQUEST_TIMESTAMP_PROP, requestTimestampMillis);
				jsonObject.add(RESPONSE_PROP, responseJsonElement);
				jsonObject.addProperty(RESPONSE_TIMESTAMP_PROP, responseTimestampMillis);
				
				return jsonObject;
			}
		}
	}
	
	/**
	 * A <a href="https://sites.google.com/site/gson/gson-user-guide" rel="noreferrer" target="_blank">Google GSON</a>
	 * {@code JsonSerializer} and {@code JsonDeserializer} for {@code OAuth2AccessTokenExchange}.
	 */
	public static class GsonAdapter implements JsonSerializer<OAuth2AccessTokenExchange>, JsonDeserializer<OAuth2AccessTokenExchange> {
		
		@Override
		public OAuth2AccessTokenExchange deserialize(
				JsonElement json,
				Type typeOfT,
				JsonDeserializationContext context) {
			
			// Success is tried first. Error JSON has no response or responseTimestamp, so the
			// Success adapter throws on it, either from a null element or from the Success
			// constructor's null check. Control then falls through to Error. Success JSON carries
			// no error property, so the Error attempt would fail on it the same way.
			try {
				return context.deserialize(json, Success.class);
			}catch (Exception exceptionOnSuccessExchange) {
				try {
					return context.deserialize(json, Error.class);
				}catch (Exception exceptionOnErrorExchange) {
					// Both causes are kept as suppressed exceptions, so a caller can see why each
					// shape was rejected.
					var exception = new JsonParseException("Unable to deserialize exchange - see suppressed exceptions");
					exception.addSuppressed(exceptionOnSuccessExchange);
					exception.addSuppressed(exceptionOnErrorExchange);
					throw exception;
				}
			}
		}
		
		@Override
		public JsonElement serialize(
				OAuth2AccessTokenExchange src,
				Type typeOfSrc,
				JsonSerializationContext context) {
			
			// Any exchange whose isSuccess is false is written in the Error shape, so it must also
			// be an Error for that adapter to accept it.
			var type = src.isSuccess() ? Success.class : Error.class;
			return context.serialize(src, type);
		}
	}
}
