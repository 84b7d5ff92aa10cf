/*
 * Holds the five parts of a persistent flavor: signature, description, serializer, optional owning
 * subsystem and data class. The constructor checks that all of them except the subsystem are
 * non-null. Equality and hashing use only the signature, with case ignored. As a result, two
 * flavors with different serializers or classes but signatures such as "Tag" and "TAG" count as
 * the same key in sets and maps.
 */
package com.garvozo.ignition.gateway.storeforward.flavor;

import com.garvozo.ignition.common.SystemIdentifier;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The usual {@link PersistentFlavor}. Two flavors are equal when their signatures are equal without
 * regard to case, so a flavor looked up by the signature stored with some data matches the flavor
 * the data was written with.
 *
 * @param <T> the type of data this flavor describes
 */
public class DefaultPersistentFlavor<T extends PersistentData> implements PersistentFlavor<T> {

    private final String signature;
    private final LocalizedString description;
    private final PersistentSerializer<T, ?> serializer;
    /**
     * May be null; systemType() wraps it, so callers see an empty Optional rather than null.
     */
    private final @Nullable SystemIdentifier systemType;
    private final Class<T> dataClass;

    public DefaultPersistentFlavor(@NonNull String signature,
                                   @NonNull LocalizedString description,
                                   @NonNull PersistentSerializer<T, ?> serializer,
                                   @Nullable SystemIdentifier systemType,
                                   @NonNull Class<T> dataClass) {
        this.signature = Objects.requireNonNull(signature, "signature cannot be null");
        this.description = Objects.requireNonNull(description, "description cannot be null");
        this.serializer = Objects.requireNonNull(serializer, "serializer cannot be null");
        this.systemType = systemType;
        this.dataClass = Objects.requireNonNull(dataClass, "dataClass cannot be null");
    }

    @Override
    public @NonNull String signature() {
        return signature;
    }

    @Override
    public @NonNull LocalizedString description() {
        return description;
    }

    @Override
    public @NonNull PersistentSerializer<T, ?> serializer() {
        return serializer;
    }

    @Override
    public @NonNull Optional<SystemIdentifier> systemType() {
        return Optional.ofNullable(systemType);
    }

    @Override
    public @NonNull Class<T> dataClass() {
        return dataClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any PersistentFlavor implementation can match, not only this class, as long as its
        // signature equals this one when case is ignored.
        if (!(o instanceof PersistentFlavor<?> other)) {
            return false;
        }
        return signature.equalsIgnoreCase(other.signature());
    }

    @Override
    public int hashCode() {
        // Lower-casing with Locale.ROOT keeps the hash independent of the default locale and in
        // line with the case-blind equals; for example, "Tag" and "TAG" both hash as "tag".
        return signature.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return "PersistentFlavor{signature='" + signature + "', dataClass=" + dataClass.getSimpleName() + "}";
    }
}
