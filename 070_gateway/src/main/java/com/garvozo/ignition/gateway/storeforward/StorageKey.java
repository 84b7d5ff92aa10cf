package com.garvozo.ignition.gateway.storeforward;

import java.util.Locale;

import org.jspecify.annotations.NonNull;

/**
 * Two keys that differ only in case or surrounding whitespace are equal after construction, e.g.
 * (" Central ", "ABC") equals ("central", "abc").
 */
public record StorageKey(String engineId, String sinkId) {
    /**
     * Creates a new instance that uniquely identifies a connection between an engine and a sink.
     * Both the engineId and sinkId must be provided, and neither can be null or blank.
     * Additionally, the two ids are normalized to lowercase and trimmed of whitespace.
     *
     * @param engineId engineId for this pair (Typically a UUID string or "central")
     * @param sinkId   sinkId for this pair (Typically a UUID string)
     * @throws IllegalArgumentException if either parameter is null or blank
     */
    public StorageKey {
        // Validation runs before normalization, so a value that is all whitespace is rejected
        // rather than trimmed to an empty id.
        if (engineId == null || engineId.isBlank()) {
            throw new IllegalArgumentException("EngineId cannot be null or blank");
        }
        if (sinkId == null || sinkId.isBlank()) {
            throw new IllegalArgumentException("SinkId cannot be null or blank");
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so the same input
        // always gives the same key.
        engineId = engineId.trim().toLowerCase(Locale.ROOT);
        sinkId = sinkId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Convenience method where the same ID is used for both engine and sink, mostly for tests
     *
     * @param id ID to use for both engine and sink
     * @return a new instance with the same value for engineId and sinkId
     */
    public static StorageKey repeated(String id) {
        return new StorageKey(id, id);
    }

    /**
     * Creates a new instance that uniquely identifies a connection between an engine and a sink.
     * Both the engineId and sinkId must be provided, and neither can be null or blank.
     *
     * @param engineId engineId for this pair (Typically a UUID string or "central")
     * @param sinkId   sinkId for this pair (Typically a UUID string)
     * @return a new instance representing the provided engineId and sinkId
     */
    public static StorageKey of(String engineId, String sinkId) {
        return new StorageKey(engineId, sinkId);
    }

    @Override
    public @NonNull String toString() {
        // The output is the normalized ids joined by "/", e.g. "central/abc". It is not parsed
        // back, and an id that contains "/" would make it ambiguous.
        return engineId + "/" + sinkId;
    }
}
