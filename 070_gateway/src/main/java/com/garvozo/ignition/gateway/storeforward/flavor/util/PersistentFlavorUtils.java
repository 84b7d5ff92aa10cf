package com.garvozo.ignition.gateway.storeforward.flavor.util;

import com.garvozo.ignition.gateway.storeforward.flavor.FlavorContainer;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.Collection;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Comparisons of {@link PersistentFlavor}s that allow for flavor inheritance: a
 * {@link FlavorContainer} matches each of its child flavors.
 */
public final class PersistentFlavorUtils {

    private PersistentFlavorUtils() {
    }

    /**
     * Whether two flavors describe the same data: the same signature (without regard to case), or
     * one is a container holding the other. A null flavor matches nothing.
     */
    public static boolean compareFlavors(@Nullable PersistentFlavor<?> first, @Nullable PersistentFlavor<?> second) {
        if (first == null || second == null) {
            return false;
        }
        // The identity check saves the string compare when both arguments are the same object.
        if (first == second || first.signature().equalsIgnoreCase(second.signature())) {
            return true;
        }
        // Either argument may be the container, so the result does not depend on argument order.
        return contains(first, second) || contains(second, first);
    }

    /**
     * Finds the flavor among the candidates that matches the given one: a flavor with the same
     * signature first, then one that matches through a container.
     */
    @SuppressWarnings("unchecked")
    public static <F extends PersistentFlavor<?>> Optional<F> findMatchingFlavor(
            @Nullable PersistentFlavor<?> flavor, Collection<F> candidates) {
        if (flavor == null) {
            return Optional.empty();
        }
        // An exact signature match wins even when an earlier candidate matches only through a
        // container. For example, given a container and its child, the child is returned. Null
        // candidates are skipped.
        for (F candidate : candidates) {
            if (candidate != null && candidate.signature().equalsIgnoreCase(flavor.signature())) {
                return Optional.of(candidate);
            }
        }
        // Among several container matches, the first in the collection's iteration order is
        // returned.
        for (F candidate : candidates) {
            if (compareFlavors(flavor, candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static boolean contains(PersistentFlavor<?> container, PersistentFlavor<?> flavor) {
        if (container instanceof FlavorContainer<?> flavorContainer) {
            for (PersistentFlavor<?> child : flavorContainer.childFlavors()) {
                // Recurses, so a flavor inside a container nested in another container still
                // matches the outer one.
                if (child.signature().equalsIgnoreCase(flavor.signature()) || contains(child, flavor)) {
                    return true;
                }
            }
        }
        return false;
    }
}
