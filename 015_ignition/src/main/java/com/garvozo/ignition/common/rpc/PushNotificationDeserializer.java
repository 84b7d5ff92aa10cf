package com.garvozo.ignition.common.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Deserializer for converting a push notification payload stream to its object form.
 * @param <T> Desired object type of the notification.
 */
@FunctionalInterface
public interface PushNotificationDeserializer<T> {

    /**
     * Decodes the given stream into an object.
     * Note: inbound byte arrays of length 1, with value 0, will be decoded as a null payload.
     */
    @Nullable T deserialize(@NonNull InputStream payload) throws IOException;

    /**
     * Deserializes an inbound notification payload into a String.
     */
    static PushNotificationDeserializer<String> intoString() {
        return (payload) -> {
            var data = payload.readAllBytes();
            // A lone zero byte is the null marker that PushNotificationSerializer.asString()
            // writes. Any other payload, including an empty one, decodes as text.
            if (data.length == 1 && data[0] == '\0') {
                return null;
            }

            return new String(data, StandardCharsets.UTF_8);
        };
    }

    /**
     * Deserializes an inbound notification payload into the desired object, from its string representation.
     */
    static <T> PushNotificationDeserializer<T> fromString(Function<String, T> decoder) {
        return (payload) -> {
            // This is null when the payload was the null marker, so the decoder must accept a null
            // input.
            var str = intoString().deserialize(payload);

            return decoder.apply(str);
        };
    }
}
