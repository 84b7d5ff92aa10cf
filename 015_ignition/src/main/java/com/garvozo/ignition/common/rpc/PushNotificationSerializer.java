package com.garvozo.ignition.common.rpc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Serializer for writing a push notification object to a payload stream.
 * @param <T> Object type for the notification being serialized.
 */
@FunctionalInterface
public interface PushNotificationSerializer<T> {
    /**
     * "Serializes" an object to the resultant output stream provided
     * Note: in some cases, the given object may be null.
     */
    void serialize(@Nullable T notification, @NonNull OutputStream payload) throws IOException;

    /**
     * Creates a serializer that handles turning basic types into their String representation, and then writing to the buffer.
     * If the object is a null, this is written as an array of one byte, 0.
     */
    static PushNotificationSerializer<String> asString() {
        // A null notification is written as the single byte 0, which intoString() reads back as
        // null. A non-null string holding only the NUL character encodes to the same byte, so it
        // also comes back as null.
        return (notification, stream) -> stream.write(
                Objects.toString(notification, "\0").getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Creates a serializer that handles converting the given object to a string via the conversion function, and then
     * writing to the buffer.
     */
    static <T> PushNotificationSerializer<T> ofString(Function<T, String> encoder) {
        return (notification, stream) -> {
            // The encoder is called with null when the notification is null. A null result is then
            // written as the null marker.
            var str = encoder.apply(notification);

            asString().serialize(str, stream);
        };
    }
}
