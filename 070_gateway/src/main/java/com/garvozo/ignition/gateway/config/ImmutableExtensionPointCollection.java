/*
 * Holds a fixed set of extension points, kept both as a list for iteration and as a map for lookup
 * by type id. The build methods sort the points by type id through ExtensionPoint.compareTo,
 * optionally adding those the module manager registers for a resource type.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.model.ModuleManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ImmutableExtensionPointCollection<T extends ExtensionPoint<?>> implements ExtensionPointCollection<T> {

    private final List<T> typeList;
    private final Map<String, T> typeMap;

    private ImmutableExtensionPointCollection(List<T> types) {
        this.typeList = types;
        // Collectors.toMap throws IllegalStateException on a repeated key, so two extension points
        // with the same type id make construction fail.
        this.typeMap = types.stream()
            .collect(Collectors.toMap(ExtensionPoint::typeId, Function.identity()));
    }

    @Override
    public Optional<T> getType(String typeId) {
        return Optional.ofNullable(typeMap.get(typeId));
    }

    @Override
    public List<T> getTypes() {
        return typeList;
    }

    @Override
    public boolean hasType(String typeId) {
        return typeMap.containsKey(typeId);
    }

    public static <T extends ExtensionPoint<?>> ExtensionPointCollection<T> build(
        ResourceType type,
        ModuleManager moduleManager,
        T... types) {

        return build(type, moduleManager, Arrays.asList(types));
    }

    public static <T extends ExtensionPoint<?>> ExtensionPointCollection<T> build(
        ResourceType type,
        ModuleManager moduleManager,
        List<T> types) {

        // Module-registered points and the explicit ones are merged before sorting, so the final
        // list is ordered by type id rather than by source; Stream.toList makes it unmodifiable.
        return new ImmutableExtensionPointCollection<>(
            Stream.concat(
                moduleManager.getExtensionPoints(type).stream()
                    // extension points registered for this resource type are assumed to be of type T
                    .map(ep -> (T) ep),
                types.stream()
            ).sorted().toList());
    }

    public static <T extends ExtensionPoint<?>> ExtensionPointCollection<T> build(T... types) {
        return new ImmutableExtensionPointCollection<>(Arrays.stream(types).sorted().toList());
    }
}
