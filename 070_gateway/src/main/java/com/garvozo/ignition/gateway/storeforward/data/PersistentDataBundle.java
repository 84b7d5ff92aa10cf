package com.garvozo.ignition.gateway.storeforward.data;

import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

/**
 * Bundles copies of {@link T} under the same {@link StorageKey} for processing.
 *
 * @param storageKey the storage key for the data
 * @param data       the list of data to store
 * @param <T>        the type of data contained within the bundle implementing {@link PersistentData}, cannot be another {@link PersistentDataBundle}
 */
public record PersistentDataBundle<T extends PersistentData>(
        StorageKey storageKey,
        List<T> data
) implements PersistentData {
    /**
     * Creates a new PersistentDataBundle instance.
     *
     * @param storageKey not null
     * @param data       not null
     * @throws NullPointerException     if any parameter is null
     * @throws IllegalArgumentException if the data list is empty or starts with another PersistentDataBundle
     */
    public PersistentDataBundle {
        // The bundle's flavor comes from its first element, so the list must be non-null and
        // non-empty.
        Objects.requireNonNull(storageKey, "StorageKey cannot be null");
        Objects.requireNonNull(data, "Data list cannot be null");
        if (data.isEmpty()) {
            throw new IllegalArgumentException("Data list cannot be empty");
        }
        // Only the first element is checked; a bundle later in the list is not detected.
        if (data.get(0) instanceof PersistentDataBundle<?>) {
            throw new IllegalArgumentException("Data list cannot contain another PersistentDataBundle");
        }
        // The list is copied, so later changes to the caller's list do not affect the bundle.
        // List.copyOf also rejects null elements.
        data = List.copyOf(data);
    }

    /**
     * Creates a new {@link PersistentDataBundle} with the given {@link StorageKey} and data.
     *
     * @param storageKey {@link StorageKey} to use for the bundle
     * @param data       data for the bundle
     * @param <T>        data type for the provided data
     */
    @SafeVarargs
    public static <T extends PersistentData> PersistentDataBundle<T> of(StorageKey storageKey, T... data) {
        // List.of throws on null elements; with zero elements the constructor throws because the
        // list is empty.
        return new PersistentDataBundle<>(storageKey, List.of(data));
    }

    /**
     * Creates a new {@link PersistentDataBundle} with the given {@link StorageKey} and data.
     *
     * @param storageKey {@link StorageKey} to use for the bundle
     * @param data       data for the bundle, can be null or empty, but that will cause {@link PersistentDataBundle#PersistentDataBundle(StorageKey, List)} to throw
     */
    public static <T extends PersistentData> PersistentDataBundle<T> ofList(StorageKey storageKey, List<T> data) {
        return new PersistentDataBundle<>(storageKey, data);
    }

    /**
     * The flavor is taken from the first element only. The cast assumes every element shares that
     * flavor.
     */
    @Override
    public @NonNull PersistentFlavor<T> getFlavor() {
        // Safe, we've verified that the list is not empty in the constructor
        return (PersistentFlavor<T>) data.get(0).getFlavor();
    }

    @Override
    public int getDataCount() {
        // Counts the elements through PersistentDataUtil.size, which can differ from data.size()
        // when elements report their own counts.
        return PersistentDataUtil.size(data);
    }
}
