/*
 * Holds one server error as an immutable code and message pair, compared and hashed by both
 * fields. The nested Gson adapter maps it to and from a JSON object with code and message
 * properties. On reading, the code is required and the message is optional.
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
 * The response of a failed request to the license server: an error code and its message. Codes
 * from zero up are {@link WellKnownErrorCode well-known errors}; the gateway uses negative codes
 * for failures that happen on its own side.
 */
public class ErrorResponse {

    private final int code;
    /**
     * May be null, as deserialize produces when the JSON has no message or a JSON null.
     */
    private final String message;

    public ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This compares exact classes rather than using instanceof, so an instance of a subclass
        // never equals a plain ErrorResponse.
        if (o == null || getClass() != o.getClass()) return false;
        ErrorResponse that = (ErrorResponse) o;
        return code == that.code &&
            Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares, so equal responses always hash
        // alike.
        return Objects.hash(code, message);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("code", code)
            .append("message", message)
            .toString();
    }

    // Maps an ErrorResponse to and from a JSON object with code and message properties.
    public static class GsonAdapter implements JsonSerializer<ErrorResponse>, JsonDeserializer<ErrorResponse> {

        private static final String CODE = "code";
        private static final String MESSAGE = "message";

        @Override
        public ErrorResponse deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {

            JsonObject jsonObject = json.getAsJsonObject();
            // Only the code is checked as required. The message may be left out.
            LeasedActivationGson.checkRequiredProperties(jsonObject, CODE);

            int code = jsonObject.get(CODE).getAsInt();
            JsonElement messageElement = jsonObject.get(MESSAGE);
            // A missing message and an explicit JSON null are both read as a null message, so they
            // cannot be told apart afterwards.
            String message = messageElement == null || messageElement.isJsonNull() ? null : messageElement.getAsString();

            return new ErrorResponse(code, message);
        }

        @Override
        public JsonElement serialize(
            ErrorResponse src,
            Type typeOfSrc,
            JsonSerializationContext context) {

            JsonObject jsonObject = new JsonObject();
            // Both properties are always written, so the output always names code and message,
            // whatever the message holds.
            jsonObject.addProperty(CODE, src.getCode());
            jsonObject.addProperty(MESSAGE, src.getMessage());

            return jsonObject;
        }
    }
}
