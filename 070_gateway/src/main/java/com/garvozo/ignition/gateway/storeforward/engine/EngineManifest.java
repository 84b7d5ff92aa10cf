package com.garvozo.ignition.gateway.storeforward.engine;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.storeforward.StorageKey;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * This defines the contents for the engine's manifest file, which maintains important state about storage, such as the
 * engine, and sinks that the engine is responsible for storing data for.
 * <br>
 * It is similar to a ledger, in that while the engine stores much of the same information, the {@link #flavorToSinks}
 * map in this class makes it obvious what storage is attached to what engine, it also serves as a central mechanism
 * for tracking what storage exists, since the raw directory itself can be deceptive (there can be empty directories
 * from previous sinks, this could be from older versions of the S&F engine, or it could simply be storage that is
 * attached to an engine that is not currently in use).
 *
 * @see #flavorToSinks
 */

public final class EngineManifest {

    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .registerTypeAdapter(EngineManifest.class, new EngineManifestAdapter())
        .create();

    public static final String ENGINE_MANIFEST_FILE_NAME = "engine_manifest.json";


    /**
     * Represents a sink registration in the manifest, combining the storage location identifier with metadata about
     * how the sink is managed.
     * This is a record to ensure immutability and proper behavior in collections (equals/hashCode).
     *
     * @param storageKey the unique storage location for this sink (immutable)
     * @param engineBound true if this sink is bound to its engine and cannot be moved to other engines
     */
    public record SinkRegistration(StorageKey storageKey, boolean engineBound) {

        /**
         * Factory method to create a SinkRegistration from a StorageKey, treating it as engine-bound when the
         * key's engine ID equals its sink ID.
         *
         * @param storageKey the storage key for this sink
         * @return a new SinkRegistration with engine-bound status detected from the storage key
         */
        public static SinkRegistration from(StorageKey storageKey) {
            // A key whose engine ID and sink ID are equal is treated as engine-bound, so a sink
            // named like its engine becomes bound by default.
            return new SinkRegistration(storageKey, storageKey.engineId().equals(storageKey.sinkId()));
        }

        /**
         * Creates a new SinkRegistration with the engine ID replaced, preserving the engine-binding status.
         * For engine-bound sinks, the new engineId also becomes the sinkId; otherwise the sink ID is preserved.
         *
         * @param newEngineId the new engine ID to use
         * @return a new SinkRegistration with updated engine ID and sink ID (if engine-bound), same engine-bound status
         */
        public SinkRegistration withRenamedEngine(String newEngineId) {
            // An engine-bound key must keep engine ID and sink ID equal, so both parts take the
            // new engine ID; an unbound key keeps its sink ID.
            StorageKey newKey = engineBound
                ? StorageKey.repeated(newEngineId)
                : StorageKey.of(newEngineId, storageKey.sinkId());
            return new SinkRegistration(newKey, engineBound);
        }

        /**
         * Creates a new SinkRegistration with the sink ID replaced if it matches oldSinkId (case-insensitive),
         * preserving the engine ID. If this registration is for a different sink ID, returns this registration.
         *
         * @param oldSinkId the sink ID to look for (case-insensitive)
         * @param newSinkId the new sink ID to replace it with
         * @return a new SinkRegistration with updated sink ID if it matched, or this registration unchanged
         */
        public SinkRegistration withRenamedSink(String oldSinkId, String newSinkId) {
            String normalizedOldSinkId = oldSinkId.toLowerCase(Locale.ROOT);

            // The manifest stores sink IDs in lower case, so only the old ID is lowered here; the
            // new ID is passed through as given.
            if (storageKey.sinkId().equals(normalizedOldSinkId)) {
                return new SinkRegistration(StorageKey.of(storageKey.engineId(), newSinkId), engineBound);
            }

            // Not the sink being renamed - return this registration unchanged
            return this;
        }
    }


    /**
     * Maps each individual {@link PersistentFlavor} to the sink(s) that consume this flavor.
     * This marks which sinks certain data will get sent to, where persistent data related to that {@link #engineId}
     * will be sent. There can be more than one sink that accepts objects of a given {@link PersistentFlavor}.
     * There can be more than one StorageKey for a given Sink, as a sink can store multiple Flavors if users re-use the
     * same value for {@link com.garvozo.ignition.gateway.storeforward.sinks.engine.descriptor.StoreAndForwardSink#getSinkIdentifier()}.
     * The sinkId is whatever the {@link com.garvozo.ignition.gateway.storeforward.sinks.engine.descriptor.StoreAndForwardSink#getSinkIdentifier()} value is.
     */
    private final Multimap<String, SinkRegistration> flavorToSinks = HashMultimap.create();

    private final String engineId;
    private final @Nullable String sourceEngineId;

    private EngineManifest(String engineId) {
        this(engineId, null);
    }

    private EngineManifest(String engineId, String sourceEngineId) {
        // Engine IDs are kept in lower case so comparisons against stored keys and the drain
        // source ignore case; equals and hashCode depend on this.
        this.engineId = engineId.toLowerCase(Locale.ROOT);
        this.sourceEngineId = sourceEngineId == null ? null : sourceEngineId.toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a new, empty manifest, using the provided String as the engineId that owns the storage.
     *
     * @param engineId the ID of the engine that owns the storage
     * @return a new manifest
     */
    public static EngineManifest from(String engineId) {
        return new EngineManifest(engineId);
    }

    /**
     * Returns a new manifest where the {@link #sourceEngineId} is specified, with the current state. Useful to create a
     * new Manifest for the engine that will do the draining, so that way it knows what data to be working on.
     *
     * @param sourceEngineId the ID of the engine that is attempting to be drained
     * @return the new manifest with the corresponding source id
     */
    public synchronized EngineManifest asDrainOf(String sourceEngineId) {
        // The copy shares the same immutable registrations but has its own multimap, so later
        // changes to either manifest do not affect the other.
        EngineManifest copy = new EngineManifest(this.engineId, sourceEngineId);
        copy.flavorToSinks.putAll(this.flavorToSinks);
        return copy;
    }

    /**
     * Returns a new manifest with the engine ID replaced, preserving all sink mappings and sourceEngineId.
     * When a mapping's engineId matches the old engineId, the engine ID in the StorageKey is replaced (and for
     * engine-bound sinks the sink ID as well), preserving the engine-bound status and flavor association.
     *
     * @param newEngineId the new engine ID to use
     * @return a new manifest with updated engine ID and updated StorageKeys, same sourceEngineId
     */
    public synchronized EngineManifest withRenamedEngineId(final String newEngineId) {
        final EngineManifest renamedManifest = new EngineManifest(newEngineId, this.sourceEngineId);

        // Re-map all sink registrations, renaming only those that belong to this manifest's engine
        this.flavorToSinks.asMap().forEach((flavorSignature, registrations) -> {
            registrations.forEach(registration -> {
                // Only keys owned by this manifest's engine are renamed; keys that point at
                // another engine's storage are copied unchanged.
                final SinkRegistration newRegistration = (registration.storageKey().engineId().equals(this.engineId))
                    ? registration.withRenamedEngine(newEngineId)
                    : registration;
                renamedManifest.flavorToSinks.put(flavorSignature, newRegistration);
            });
        });
        return renamedManifest;
    }

    /**
     * Returns a new manifest with one sink ID renamed, preserving the engine ID and all other mappings unchanged.
     * Searches for a matching StorageKey with the old sink ID and replaces it with the new sink ID while preserving
     * the engine-bound status. All other sinks in the manifest remain unchanged.
     *
     * @param oldSinkId the sink ID to replace (case-insensitive)
     * @param newSinkId the new sink ID to use
     * @return a new manifest with updated sink ID for the renamed key, all other mappings unchanged
     */
    public synchronized EngineManifest withRenamedSinkId(final String oldSinkId, final String newSinkId) {
        // The result is a new manifest; this one is left unchanged, and every registration is
        // copied whether or not it matched.
        final EngineManifest renamedManifest = new EngineManifest(this.engineId, this.sourceEngineId);

        // Re-map all sink registrations, updating only the matching sink ID
        this.flavorToSinks.asMap().forEach((flavorSignature, registrations) -> {
            registrations.forEach(registration -> {
                final SinkRegistration newRegistration = registration.withRenamedSink(oldSinkId, newSinkId);
                renamedManifest.flavorToSinks.put(flavorSignature, newRegistration);
            });
        });
        return renamedManifest;
    }

    /**
     * Returns a new manifest with a sink ID renamed but only for specified flavor signatures. Other mappings remain
     * unchanged. Searches for a matching StorageKey with the old sink ID and replaces it with the new sink ID
     * while preserving the engine ID.
     *
     * @param flavorSignatures the flavor signatures to apply the rename to (case-insensitive)
     * @param oldSinkId the sink ID to replace (case-insensitive)
     * @param newSinkId the new sink ID to use
     * @return a new manifest with updated sink IDs for specified flavors, all other mappings unchanged
     */
    public synchronized EngineManifest withRenamedSinkIdForFlavors(
        final Set<String> flavorSignatures,
        final String oldSinkId,
        final String newSinkId
    ) {
        // Flavor keys are stored in lower case, so the requested signatures are lowered before the
        // contains check; mixed-case input still matches.
        final Set<String> normalizedSignatures = flavorSignatures.stream()
            .map(sig -> sig.toLowerCase(Locale.ROOT))
            .collect(Collectors.toUnmodifiableSet());

        final EngineManifest renamedManifest = new EngineManifest(this.engineId, this.sourceEngineId);

        // Only apply the rename to flavors in the provided set
        this.flavorToSinks.asMap().forEach((flavorSignature, registrations) -> {
            registrations.forEach(registration -> {
                final SinkRegistration newRegistration = normalizedSignatures.contains(flavorSignature)
                    ? registration.withRenamedSink(oldSinkId, newSinkId)
                    : registration;
                renamedManifest.flavorToSinks.put(flavorSignature, newRegistration);
            });
        });
        return renamedManifest;
    }


    /**
     * Returns a new manifest with a specific sink registration removed for the given flavors.
     *
     * @param flavorSignatures the flavor signatures to remove the sink from
     * @param sinkId the sink ID to remove
     * @return a new manifest with the sink registrations removed for the specified flavors
     */
    public synchronized EngineManifest withRemovedSinkForFlavors(
        final Set<String> flavorSignatures,
        final String sinkId
    ) {
        final Set<String> normalizedSignatures = flavorSignatures.stream()
            .map(sig -> sig.toLowerCase(Locale.ROOT))
            .collect(Collectors.toUnmodifiableSet());

        final String normalizedSinkId = sinkId.toLowerCase(Locale.ROOT);
        final EngineManifest updatedManifest = new EngineManifest(this.engineId, this.sourceEngineId);

        this.flavorToSinks.asMap().forEach((flavorSignature, registrations) -> {
            registrations.forEach(registration -> {
                // A registration is dropped only when both its flavor and its sink ID match; the
                // same sink under other flavors is kept.
                final boolean shouldRemove = normalizedSignatures.contains(flavorSignature)
                    && registration.storageKey().sinkId().equals(normalizedSinkId);

                if (!shouldRemove) {
                    updatedManifest.flavorToSinks.put(flavorSignature, registration);
                }
            });
        });

        return updatedManifest;
    }


    /**
     * Adds a new flavor -> storage location pair. This will only add a new
     * {@link SinkRegistration} if something has not been added previously. If an identical registration has been
     * added, we should do nothing.
     * <br>
     * If there is already a registration keyed by the same {@link StorageKey}, but with different properties
     * (e.g. different {@code engineBound} status), the old registration is removed and replaced.
     *
     * @param flavorSignature the signature representing a particular flavor
     * @param storageKey      the storage key representing a location where storage lives within the local store
     */
    public synchronized boolean addFlavorStoragePair(String flavorSignature, StorageKey storageKey) {
        return addFlavorStoragePair(flavorSignature, SinkRegistration.from(storageKey));
    }

    /**
     * Adds a new flavor -> storage location pair with explicit engine-binding status. If an identical registration
     * has been added previously, we should do nothing; a registration with the same storage key but different
     * engine-binding status is replaced.
     *
     * @param flavorSignature the signature representing a particular flavor
     * @param storageKey the storage key representing a location where storage lives within the local store
     * @param engineBound true if this sink is bound to its engine and cannot be moved to other engines
     */
    public synchronized boolean addFlavorStoragePair(String flavorSignature, StorageKey storageKey, boolean engineBound) {
        return addFlavorStoragePair(flavorSignature, new SinkRegistration(storageKey, engineBound));
    }

    /**
     * Adds a new flavor -> sink registration pair. This will only add a new {@link SinkRegistration} if something
     * has not been added previously. If an identical registration has been added, we should do nothing.
     * <br>
     * If there is already a registration keyed by the same {@link StorageKey}, but with different properties
     * (e.g. different {@code engineBound} status), the old registration is removed and replaced.
     *
     * @param flavorSignature the signature representing a particular flavor
     * @param registration the sink registration representing a location where storage lives within the local store
     */
    public synchronized boolean addFlavorStoragePair(String flavorSignature, SinkRegistration registration) {
        // Every flavor key goes in lower case so lookups from any caller case resolve to the same
        // entry.
        String normalizedFlavor = flavorSignature.toLowerCase(Locale.ROOT);

        // Check if a registration with the same storageKey already exists but has different properties
        Collection<SinkRegistration> existingRegistrations = flavorToSinks.get(normalizedFlavor);
        // The multimap is a set of whole records, so a registration that differs only in
        // engineBound would sit beside the old one; matching on storageKey alone prevents two
        // entries for one location.
        Optional<SinkRegistration> existingMatch = existingRegistrations.stream()
            .filter(existing -> existing.storageKey().equals(registration.storageKey()))
            .findFirst();

        if (existingMatch.isPresent()) {
            SinkRegistration existing = existingMatch.get();
            if (existing.equals(registration)) {
                // Exact match - no change needed
                return false;
            }
            // Same storageKey but different properties - remove old and add new
            existingRegistrations.remove(existing);
        }

        // Returns true when the new registration was added, false when an identical one was
        // already present.
        return flavorToSinks.put(normalizedFlavor, registration);
    }

    /**
     * Adds a new flavor -> storage location pair with explicit engine-binding status, but only if that
     * {@link StorageKey} isn't already registered. This method will not overwrite existing registrations.
     *
     * @param flavorSignature the signature representing a particular flavor
     * @param storageKey the storage key representing a location where storage lives within the local store
     * @param engineBound true if this sink is bound to its engine and cannot be moved to other engines
     * @return true if the pair was added, false if the storageKey was already registered
     */
    public synchronized boolean addFlavorStoragePairIfAbsent(String flavorSignature, StorageKey storageKey, boolean engineBound) {
        return addFlavorStoragePairIfAbsent(flavorSignature, new SinkRegistration(storageKey, engineBound));
    }

    /**
     * Adds a new flavor -> sink registration pair, but only if that {@link StorageKey} isn't already registered.
     * This method will not overwrite existing registrations.
     *
     * @param flavorSignature the signature representing a particular flavor
     * @param registration the sink registration representing a location where storage lives within the local store
     * @return true if the pair was added, false if the storageKey was already registered
     */
    public synchronized boolean addFlavorStoragePairIfAbsent(String flavorSignature, SinkRegistration registration) {
        String normalizedFlavor = flavorSignature.toLowerCase(Locale.ROOT);

        // Check if this storageKey is already registered for this flavor
        Collection<SinkRegistration> existingRegistrations = flavorToSinks.get(normalizedFlavor);
        // Unlike addFlavorStoragePair, a key that is already registered with a different
        // engineBound flag is left as it is.
        boolean alreadyExists = existingRegistrations.stream()
            .anyMatch(existing -> existing.storageKey().equals(registration.storageKey()));

        if (alreadyExists) {
            // Already registered - keep the existing registration
            return false;
        }

        // Not registered yet - add it
        return flavorToSinks.put(normalizedFlavor, registration);
    }

    /**
     * Gets all sink IDs that have at least one engine-bound storage location.
     * Since a sink ID is the same across all its flavors, we just need to know
     * if a sink ID is bound to the current engine somewhere.
     *
     * @return set of sink IDs bound to the current engine
     */
    public synchronized Set<String> getEngineBoundSinkIds() {
        // Sink IDs are collected across all flavors, so a sink bound under any single flavor
        // appears once in the result.
        return flavorToSinks.values().stream()
            .filter(SinkRegistration::engineBound)
            .map(reg -> reg.storageKey().sinkId())
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Gets all engine-bound sink IDs organized by their flavor signatures.
     *
     * @return map where key = flavor signature, value = set of engine-bound sink IDs for that flavor
     */
    public synchronized Map<String, Set<String>> getEngineBoundSinkIdsByFlavor() {
        // The returned map and its sets are new mutable objects, so changes to them do not reach
        // the manifest.
        Map<String, Set<String>> byFlavor = new HashMap<>();
        flavorToSinks.forEach((flavor, reg) -> {
            if (reg.engineBound()) {
                byFlavor.computeIfAbsent(flavor, f -> new HashSet<>())
                    .add(reg.storageKey().sinkId());
            }
        });
        return byFlavor;
    }

    /**
     * Checks if a sink ID is engine-bound for a specific flavor.
     *
     * @param flavorSignature the signature representing a particular flavor
     * @param sinkId the sink ID to check
     * @return true if this specific flavor-sink pair is engine-bound
     */
    public synchronized boolean isEngineBound(String flavorSignature, String sinkId) {
        String normalizedFlavor = flavorSignature.toLowerCase(Locale.ROOT);
        String normalizedSinkId = sinkId.toLowerCase(Locale.ROOT);
        return flavorToSinks.get(normalizedFlavor).stream()
            .anyMatch(reg -> reg.engineBound() && reg.storageKey().sinkId().equals(normalizedSinkId));
    }

    /**
     * Checks if a sink ID is engine-bound anywhere in the manifest (across all flavors).
     *
     * @param sinkId the sink ID to check
     * @return true if this sink ID is bound to its engine for any flavor
     */
    public synchronized boolean isEngineBound(String sinkId) {
        String normalizedSinkId = sinkId.toLowerCase(Locale.ROOT);
        return flavorToSinks.values().stream()
            .anyMatch(reg -> reg.engineBound() && reg.storageKey().sinkId().equals(normalizedSinkId));
    }

    /**
     * Removes a specific flavor -> storage pair.
     * @param flavorSignature the signature representing a particular flavor
     * @param storageKey the storage key representing a location where storage lives within the local store
     * @return the outcome of the removal, {@code true} if there was a pair that got removed, {@code false} if the pair
     * did not exist.
     */
    public synchronized boolean removeFlavorStoragePair(String flavorSignature, StorageKey storageKey) {
        String normalizedFlavor = flavorSignature.toLowerCase(Locale.ROOT);
        // Removing through the live view of get changes the manifest; a flavor with no key left
        // drops out of the multimap.
        return flavorToSinks.get(normalizedFlavor).removeIf(reg -> reg.storageKey().equals(storageKey));
    }

    /**
     * Removes an entire flavor
     * @param flavorSignature the signature representing a particular flavor
     */
    public synchronized void removeAllStoragePairs(String flavorSignature) {
        // The flavor is lowered to match the stored key; an unknown flavor is a no-op.
        flavorToSinks.removeAll(flavorSignature.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns whether there are any flavors saved in this manifest or not (e.g. if this manifest is on an engine that
     * is doing something meaningful).
     *
     * @return whether there are any flavors present in this manifest
     */
    public synchronized boolean containsFlavors() {
        return !flavorToSinks.isEmpty();
    }

    /**
     * Returns the number of flavor signatures tracked by this manifest.
     *
     * @return the number of distinct flavor signatures in this manifest
     */
    public synchronized int getFlavorCount() {
        // Counts distinct flavors, not registrations; a flavor with three sinks counts as one.
        return flavorToSinks.keySet().size();
    }

    /**
     * Returns a defensive copy of the organization of flavor signatures to their defined sink locations.
     *
     * <p>Modifications to the returned collections will not affect the internal manifest state.
     *
     * @return an immutable snapshot mapping flavor signatures to their destination sink locations
     */
    public synchronized Map<String, Collection<SinkRegistration>> getSinksByFlavor() {
        // Each value is copied with List.copyOf and the map is unmodifiable, so callers get a
        // snapshot that never changes.
        return flavorToSinks.asMap().entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey,
                e -> List.copyOf(e.getValue())
            ));
    }

    /**
     * Returns a defensive copy of the organization of flavor signatures to their storage keys.
     *
     * <p>This is a convenience method that extracts just the storage keys from the sink registrations
     * for use cases where engine-bound status is not needed.
     *
     * <p>Modifications to the returned collections will not affect the internal manifest state.
     *
     * @return an immutable snapshot mapping flavor signatures to their destination storage keys
     */
    public synchronized Map<String, Collection<StorageKey>> getStorageKeysByFlavor() {
        return flavorToSinks.asMap().entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey,
                e -> e.getValue().stream()
                    .map(SinkRegistration::storageKey)
                    .toList()
            ));
    }


    public String getEngineId() {
        return engineId;
    }

    public @Nullable String getSourceEngineId() {
        return this.sourceEngineId;
    }

    /**
     * A manifest built by asDrainOf carries a source engine ID, and that alone marks it as
     * drain-only.
     */
    public boolean isDrainOnly() {
        return sourceEngineId != null;
    }

    @Override
    public boolean equals(Object obj) {
        // The multimap's contents take part in equality, so two manifests with the same IDs but
        // different registrations are not equal.
        return (obj instanceof EngineManifest other)
            && (Objects.equals(engineId, other.engineId)
            && Objects.equals(sourceEngineId, other.sourceEngineId)
            && Objects.equals(flavorToSinks, other.flavorToSinks));
    }

    @Override
    public int hashCode() {
        return Objects.hash(engineId, sourceEngineId, flavorToSinks);
    }

    public static EngineManifest fromGson(JsonElement json) {
        return GSON.fromJson(json, EngineManifest.class);
    }

    public static EngineManifest fromJson(String json) {
        return GSON.fromJson(json, EngineManifest.class);
    }

    public static JsonObject toGson(EngineManifest manifest) {
        return GSON.toJsonTree(manifest).getAsJsonObject();
    }

    public static String toJson(EngineManifest manifest) {
        // Serializes through the adapter to a tree first, then prints it with pretty printing and
        // no HTML escaping.
        return GSON.toJson(toGson(manifest));
    }

    /**
     * This class is a custom Adapter to convert the instance to a {@link JsonElement} and back.
     */
    private static class EngineManifestAdapter implements JsonSerializer<EngineManifest>, JsonDeserializer<EngineManifest> {

        // Field name constants
        private static final String FIELD_ENGINE_ID = "engineId";
        private static final String FIELD_SOURCE_ENGINE_ID = "sourceEngineId";
        private static final String FIELD_SINK_ID = "sinkId";
        private static final String FIELD_ENGINE_BOUND = "engineBound";
        private static final String FIELD_FLAVOR_TO_SINKS = "flavorToSinks";

        // Legacy field names (for backward compatibility)
        private static final String LEGACY_FLAVOR_TO_STORAGE_KEYS = "flavorToStorageKeys";
        private static final String LEGACY_ENGINE_BOUND_PAIRS = "engineBoundPairs";
        private static final String LEGACY_ENGINE_BOUND_SINK_IDS = "engineBoundSinkIds";

        @Override
        public EngineManifest deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject json = jsonElement.getAsJsonObject();

            // First, read the base info (engine IDs)
            JsonPrimitive engineIdJson = json.getAsJsonPrimitive(FIELD_ENGINE_ID);
            // Without an engine ID no manifest can be built, so a missing field fails the parse
            // instead of returning a partial manifest.
            if (engineIdJson == null) {
                throw new JsonParseException("Missing " + FIELD_ENGINE_ID + " field from manifest file, manifest may be corrupted");
            }

            String engineId = engineIdJson.getAsString();
            // A sourceEngineId that is missing or JSON null both give a manifest that is not
            // drain-only.
            String sourceEngineId = json.has(FIELD_SOURCE_ENGINE_ID) && !json.get(FIELD_SOURCE_ENGINE_ID).isJsonNull()
                ? json.get(FIELD_SOURCE_ENGINE_ID).getAsString()
                : null;

            // Create the manifest
            EngineManifest manifest = new EngineManifest(engineId, sourceEngineId);

            // Try new format first
            if (json.has(FIELD_FLAVOR_TO_SINKS)) {
                deserializeCurrentFormat(json, manifest);
            }
            // Fall back to legacy format for backward compatibility
            else if (json.has(LEGACY_FLAVOR_TO_STORAGE_KEYS)) {
                deserializeLegacyFormat(json, manifest);
            }

            return manifest;
        }

        /**
         * Deserializes the current format where sink registrations are embedded in the flavorToSinks map.
         */
        private void deserializeCurrentFormat(JsonObject json, EngineManifest manifest) {
            json.getAsJsonObject(FIELD_FLAVOR_TO_SINKS).asMap().forEach((flavor, sinksArray) -> {
                String normalizedFlavor = flavor.toLowerCase(Locale.ROOT);
                sinksArray.getAsJsonArray().forEach(element ->
                    manifest.flavorToSinks.put(normalizedFlavor, parseSink(element))
                );
            });
        }

        /**
         * Parses a sink registration from JSON, handling backward compatibility where sinkId or engineBound may be missing.
         */
        private SinkRegistration parseSink(JsonElement element) {
            JsonObject json = element.getAsJsonObject();
            // Unlike the top-level engineId, a missing engineId on a sink entry is not reported
            // with a message; the read fails on the absent value.
            String engineId = json.getAsJsonPrimitive(FIELD_ENGINE_ID).getAsString();

            // Backward compatibility: if sinkId is missing, use the engineId as sinkId
            String sinkId = json.has(FIELD_SINK_ID) ? json.get(FIELD_SINK_ID).getAsString() : engineId;
            StorageKey storageKey = StorageKey.of(engineId, sinkId);

            // Backward compatibility: if engineBound is missing, infer from sinkId
            boolean engineBound = json.has(FIELD_ENGINE_BOUND)
                ? json.get(FIELD_ENGINE_BOUND).getAsBoolean()
                : engineId.equalsIgnoreCase(sinkId);

            return new SinkRegistration(storageKey, engineBound);
        }

        /**
         * Deserializes the legacy format where storage keys and engine-bound info are in separate structures.
         */
        private void deserializeLegacyFormat(JsonObject json, EngineManifest manifest) {
            // Parse legacy storage keys
            Multimap<String, StorageKey> flavorToStorageKeys = parseLegacyStorageKeys(
                json.getAsJsonObject(LEGACY_FLAVOR_TO_STORAGE_KEYS)
            );

            // Determine engine-bound pairs (handle all legacy cases)
            Set<String> engineBoundPairs = resolveLegacyEngineBoundPairs(json, flavorToStorageKeys, manifest.engineId);

            // Convert to new format
            flavorToStorageKeys.asMap().forEach((flavor, keys) -> {
                String normalizedFlavor = flavor.toLowerCase(Locale.ROOT);
                keys.forEach(key -> {
                    // Pairs are matched as "flavor:sinkId" strings, with the flavor lowered, so
                    // the inferred set and the engineBoundPairs array must use this same shape.
                    String pairKey = normalizedFlavor + ":" + key.sinkId();
                    boolean engineBound = engineBoundPairs.contains(pairKey);
                    manifest.flavorToSinks.put(normalizedFlavor, new SinkRegistration(key, engineBound));
                });
            });
        }

        /**
         * Resolves engine-bound pairs from legacy JSON, handling all historical formats:
         * <ul>
         *   <li>{@code engineBoundPairs} array (current legacy format, flavor:sinkId)</li>
         *   <li>{@code engineBoundSinkIds} array (historical format, just sinkId)</li>
         *   <li>Inference from storage keys (engine-bound if engineId == sinkId)</li>
         * </ul>
         */
        private Set<String> resolveLegacyEngineBoundPairs(
            JsonObject json,
            Multimap<String, StorageKey> flavorToStorageKeys,
            String manifestEngineId
        ) {
            // Sources are tried from most to least specific; only the first one present is used
            // and the rest are ignored.
            if (json.has(LEGACY_ENGINE_BOUND_PAIRS)) {
                return parseLegacyEngineBoundPairs(json.getAsJsonArray(LEGACY_ENGINE_BOUND_PAIRS));
            }
            if (json.has(LEGACY_ENGINE_BOUND_SINK_IDS)) {
                return inferEngineBoundPairsFromSinkIds(json.getAsJsonArray(LEGACY_ENGINE_BOUND_SINK_IDS), flavorToStorageKeys);
            }
            return inferEngineBoundPairsFromStorageKeys(flavorToStorageKeys, manifestEngineId);
        }

        /** Parses engine-bound pairs from the older legacy format (flavor:sinkId). */
        private Set<String> parseLegacyEngineBoundPairs(JsonArray engineBoundPairsArray) {
            Set<String> pairs = new HashSet<>();
            // Pairs are lowered so they match the lowered keys built during conversion.
            engineBoundPairsArray.forEach(element -> pairs.add(element.getAsString().toLowerCase(Locale.ROOT)));
            return pairs;
        }

        /**
         * Infers engine-bound pairs for very old manifests that only had the {@code engineBoundSinkIds} array.
         * <p>
         * Finds all (flavor, sinkId) pairs where the sinkId matches an engine-bound sink.
         */
        private Set<String> inferEngineBoundPairsFromSinkIds(
            JsonArray sinkIdsArray,
            Multimap<String, StorageKey> flavorToStorageKeys
        ) {
            Set<String> sinkIds = new HashSet<>();
            sinkIdsArray.forEach(element -> sinkIds.add(element.getAsString().toLowerCase(Locale.ROOT)));

            Set<String> pairs = new HashSet<>();
            flavorToStorageKeys.asMap().forEach((flavor, keys) ->
                keys.stream()
                    .filter(key -> sinkIds.contains(key.sinkId()))
                    .forEach(key -> pairs.add(flavor.toLowerCase(Locale.ROOT) + ":" + key.sinkId()))
            );
            return pairs;
        }

        /**
         * Infers engine-bound pairs from StorageKeys where engineId equals sinkId.
         * This handles older manifests that didn't have the engineBoundPairs field.
         * A key is engine-bound if: key.engineId().equals(key.sinkId()) AND key.engineId().equals(manifestEngineId)
         */
        private Set<String> inferEngineBoundPairsFromStorageKeys(
            Multimap<String, StorageKey> flavorToStorageKeys,
            String manifestEngineId
        ) {
            Set<String> pairs = new HashSet<>();
            flavorToStorageKeys.asMap().forEach((flavor, keys) ->
                keys.stream()
                    .filter(key -> key.engineId().equals(key.sinkId()))  // engineId equals sinkId
                    .filter(key -> key.engineId().equals(manifestEngineId))  // and equals the manifest's engineId
                    .forEach(key -> pairs.add(flavor.toLowerCase(Locale.ROOT) + ":" + key.sinkId()))
            );
            return pairs;
        }

        private Multimap<String, StorageKey> parseLegacyStorageKeys(JsonObject json) {
            Multimap<String, StorageKey> result = HashMultimap.create();
            json.asMap().forEach((flavor, array) -> {
                array.getAsJsonArray().forEach(element -> {
                    result.put(flavor, parseLegacyStorageKey(element));
                });
            });
            return result;
        }

        private StorageKey parseLegacyStorageKey(JsonElement element) {
            JsonObject json = element.getAsJsonObject();
            String engineId = json.getAsJsonPrimitive(FIELD_ENGINE_ID).getAsString();
            String sinkId = json.has(FIELD_SINK_ID) ? json.get(FIELD_SINK_ID).getAsString() : null;

            // Use the repeated factory if sinkId is missing
            return sinkId == null
                ? StorageKey.repeated(engineId)
                : StorageKey.of(engineId, sinkId);
        }

        @Override
        public JsonElement serialize(EngineManifest manifest, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty(FIELD_ENGINE_ID, manifest.engineId);

            // The sourceEngineId field is left out rather than written as null; deserialize reads
            // a missing field as not drain-only.
            if (manifest.sourceEngineId != null) {
                json.addProperty(FIELD_SOURCE_ENGINE_ID, manifest.sourceEngineId);
            }

            // Serialize flavorToSinks map with SinkRegistration details
            json.add(FIELD_FLAVOR_TO_SINKS, serializeFlavorToSinks(manifest.flavorToSinks));

            return json;
        }

        /**
         * Serializes the flavorToSinks map to JSON with full sink registration details.
         */
        private JsonObject serializeFlavorToSinks(Multimap<String, SinkRegistration> flavorToSinks) {
            JsonObject json = new JsonObject();
            flavorToSinks.asMap().forEach((flavor, registrations) -> {
                JsonArray array = new JsonArray();
                registrations.forEach(reg -> array.add(serializeSinkRegistration(reg)));
                // Always written under the current flavorToSinks key, so a manifest read from the
                // legacy layout is saved back in the current one.
                json.add(flavor, array);
            });
            return json;
        }

        /**
         * Serializes a SinkRegistration to JSON with all required fields.
         * Always serializes sinkId and engineBound for clarity.
         */
        private JsonObject serializeSinkRegistration(SinkRegistration registration) {
            JsonObject json = new JsonObject();
            json.addProperty(FIELD_ENGINE_ID, registration.storageKey().engineId());
            json.addProperty(FIELD_SINK_ID, registration.storageKey().sinkId());
            // Both sinkId and engineBound are always written, so reading back never falls to the
            // inference rules.
            json.addProperty(FIELD_ENGINE_BOUND, registration.engineBound());
            return json;
        }

    }
}
