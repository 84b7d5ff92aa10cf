/*
 * Groups several child flavors under one signature and serializes their data through a delegating
 * serializer built from those children. The static factory collects the children into an
 * insertion-ordered set, rejecting null entries, and hands both that set and the raw argument
 * array on. The constructor wraps the set read-only, so callers of childFlavors cannot change
 * which flavors the container holds.
 */
package com.garvozo.ignition.gateway.storeforward.flavor;

import com.garvozo.ignition.common.SystemIdentifier;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.serialization.DelegatingPersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The usual {@link FlavorContainer}: its data is serialized by the child flavor the data belongs
 * to. Like {@link DefaultPersistentFlavor}, it equals any flavor with the same signature, ignoring
 * case.
 *
 * @param <T> the base type of the data of the child flavors
 */
public class DefaultFlavorContainer<T extends PersistentData> extends DefaultPersistentFlavor<T>
    implements FlavorContainer<T> {

    /**
     * An unmodifiable view over the set passed to the constructor, not a copy of it, so it keeps
     * the order the factory gave it.
     */
    private final Set<PersistentFlavor<? extends T>> childFlavors;

    protected DefaultFlavorContainer(@NonNull String signature,
                                     @NonNull LocalizedString description,
                                     @NonNull PersistentSerializer<T, ?> serializer,
                                     @Nullable SystemIdentifier systemType,
                                     @NonNull Class<T> dataClass,
                                     @NonNull Set<PersistentFlavor<? extends T>> childFlavors) {
        super(signature, description, serializer, systemType, dataClass);
        // Collections.unmodifiableSet makes add or remove calls on childFlavors() throw
        // UnsupportedOperationException, while iteration order stays that of the given set.
        this.childFlavors = Collections.unmodifiableSet(childFlavors);
    }

    /**
     * Creates a container of the given flavors, in that order.
     */
    @SafeVarargs
    public static <T extends PersistentData> DefaultFlavorContainer<T> createWithFlavors(
        @NonNull String signature,
        @NonNull LocalizedString description,
        @Nullable SystemIdentifier systemType,
        @NonNull Class<T> dataClass,
        PersistentFlavor<? extends T>... flavors
    ) {
        // A LinkedHashSet keeps the argument order and holds a flavor passed twice only once;
        // requireNonNull throws NullPointerException for a null child before any container exists.
        Set<PersistentFlavor<? extends T>> children = new LinkedHashSet<>();
        for (PersistentFlavor<? extends T> flavor : flavors) {
            children.add(Objects.requireNonNull(flavor, "child flavor cannot be null"));
        }
        // The delegating serializer receives the varargs array exactly as given, while
        // childFlavors reports the set built above.
        return new DefaultFlavorContainer<>(
            signature,
            description,
            new DelegatingPersistentSerializer<>(dataClass, flavors),
            systemType,
            dataClass,
            children
        );
    }

    @Override
    public @NonNull Set<PersistentFlavor<? extends T>> childFlavors() {
        return childFlavors;
    }

    @Override
    public String toString() {
        // Only the number of children is printed, for example children=4 when four distinct
        // flavors were passed to createWithFlavors.
        return "FlavorContainer{signature='" + signature() + "', children=" + childFlavors.size() + "}";
    }
}
