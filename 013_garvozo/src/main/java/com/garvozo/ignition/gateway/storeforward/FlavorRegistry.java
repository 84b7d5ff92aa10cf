/*
 * Keeps a thread-safe index of registered flavors, keyed by case-insensitive signature, along with
 * a reverse map from each child flavor to the container flavor that declared it. register fills
 * both maps and unregister clears them. lookup resolves a signature, and findContainerFor returns
 * a container as itself or finds the container for a registered child, all under the instance
 * lock.
 */
package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.FlavorContainer;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NonNull;

final class FlavorRegistry {
    /**
     * Keys are signatures lowercased with Locale.ROOT, so "Foo" and "foo" share one entry.
     */
    private final Map<String, PersistentFlavor<?>> bySignature = new HashMap<>();
    private final Map<PersistentFlavor<?>, FlavorContainer<?>> childToContainer = new HashMap<>();

    synchronized <T extends PersistentData> void register(PersistentFlavor<T> flavor) {
        // putIfAbsent keeps the first flavor registered under a signature, but child mappings are
        // still written and replace any earlier container for the same child.
        this.bySignature.putIfAbsent(normalizeSignature(flavor.signature()), flavor);
        if (flavor instanceof FlavorContainer<?> flavorContainer) {
            flavorContainer.childFlavors().forEach(child -> this.childToContainer.put(child, flavorContainer));
        }
    }

    synchronized <T extends PersistentData> void unregister(PersistentFlavor<T> flavor) {
        // Removes whatever entry is stored under the normalized signature, along with the child
        // mappings that this container lists.
        this.bySignature.remove(normalizeSignature(flavor.signature()));
        if (flavor instanceof FlavorContainer<?> flavorContainer) {
            flavorContainer.childFlavors().forEach(this.childToContainer::remove);
        }
    }

    synchronized Optional<PersistentFlavor<?>> lookup(String signature) {
        return Optional.ofNullable(this.bySignature.get(normalizeSignature(signature)));
    }

    synchronized Optional<FlavorContainer<?>> findContainerFor(PersistentFlavor<?> flavor) {
        // A container is reported as its own container even if it was never registered.
        if( flavor instanceof FlavorContainer<?> container )
            return Optional.of(container);

        return Optional.ofNullable(this.childToContainer.get(flavor));
    }

    private static String normalizeSignature(@NonNull String signature) {
        return signature.toLowerCase(Locale.ROOT);
    }
}
