package com.garvozo.ignition.gateway.auth.adapter.registry;

import com.garvozo.ignition.gateway.auth.adapter.AuthAdapter;
import com.google.common.collect.ImmutableMap;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;

/**
 * The adapters of one kind (web auth strategies, attribute mappers, security level policies),
 * keyed by their registered type. A type is registered once; registering it again fails.
 */
public class AdapterRegistry<T extends AuthAdapter> {

    private final ConcurrentMap<String, T> adapters = new ConcurrentHashMap<>();

    /**
     * @throws IllegalArgumentException if an adapter is already registered under this type
     */
    public void register(@Nonnull String type, @Nonnull T adapter) {
        Objects.requireNonNull(type, "type cannot be null");
        Objects.requireNonNull(adapter, "adapter cannot be null");
        // putIfAbsent checks and inserts in one atomic step. If two threads register one type,
        // exactly one succeeds and the first adapter stays.
        if (adapters.putIfAbsent(type, adapter) != null) {
            throw new IllegalArgumentException(String.format("An adapter is already registered with type '%s'", type));
        }
    }

    @Nonnull
    public Optional<T> get(@Nonnull String type) {
        // An unknown type gives an empty Optional; a null type throws NullPointerException.
        return Optional.ofNullable(adapters.get(Objects.requireNonNull(type, "type cannot be null")));
    }

    /**
     * A snapshot of every registered adapter by type.
     */
    @Nonnull
    public ImmutableMap<String, T> getAll() {
        // This is a copy, so later registrations do not appear in it.
        return ImmutableMap.copyOf(adapters);
    }
}
