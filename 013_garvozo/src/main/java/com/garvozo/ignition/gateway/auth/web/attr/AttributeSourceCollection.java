/*
 * Routes two-argument lookups by sub-source name to one of several per-constant sources, and sends
 * one-argument lookups to the default source through the inherited wrapper. Names are resolved
 * against the constants' toString values without regard to case. JSON output covers only the named
 * sub-sources, each under its constant's toString key; the default source is left out.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Attribute source implementation which maps sub-source names (the enum constants, matched case
 * insensitively) to their corresponding attribute sources.
 *
 * @param <E> some enumeration which models IDs of the attribute sources, not the profiles.
 */
public class AttributeSourceCollection<E extends Enum<E>> extends AttributeSourceWrapper {
    private final ImmutableMap<E, AttributeSource> attributeSources;
    /**
     * Sorted by CASE_INSENSITIVE_ORDER, so a constant whose toString is "ID" is found by "id",
     * "Id" or "ID"; constants whose names differ only in case make copyOf throw during
     * construction.
     */
    private final ImmutableSortedMap<String, E> parseMap;

    public AttributeSourceCollection(AttributeSource defaultAttributeSource,
                                     ImmutableMap<E, AttributeSource> attributeSources,
                                     Class<E> clazz) {
        super(defaultAttributeSource);
        this.attributeSources =
            Objects.requireNonNull(attributeSources, "attributeSources cannot be null");
        this.parseMap = ImmutableSortedMap.copyOf(
            Arrays.stream(Objects.requireNonNull(clazz, "clazz cannot be null").getEnumConstants())
                  .collect(Collectors.toMap(Enum::toString, Function.identity())),
            String.CASE_INSENSITIVE_ORDER
        );
    }

    /**
     * A constant that has no entry in attributeSources gives an empty result, just like an unknown
     * name; Optional.of makes a null name throw NullPointerException.
     */
    private Optional<AttributeSource> getAttributeSource(String name) {
        return Optional.of(name)
                       .map(parseMap::get)
                       .map(attributeSources::get);

    }

    @Override
    public <T> Optional<T> get(String subSourceName, String attributePath,
                               Class<T> clazz) throws AttributeSourceException {
        var optAttributeSource = getAttributeSource(subSourceName);
        // An unmatched sub-source name returns empty rather than falling back to the default
        // source.
        if (optAttributeSource.isEmpty()) {
            return Optional.empty();
        }
        var attributeSource = optAttributeSource.get();
        return attributeSource.get(attributePath, clazz);
    }

    @Override
    public JsonElement toJsonTree() {
        var jsonObject = new JsonObject();
        contributeAttributes(jsonObject);
        return jsonObject;
    }

    @Override
    public void contributeAttributes(JsonObject jsonObject) {
        // Entries are added in the map's iteration order, and a key already in jsonObject is
        // replaced by the sub-source's tree.
        for (var entry : attributeSources.entrySet()) {
            var key = entry.getKey();
            var value = entry.getValue();
            var jsonElement = value.toJsonTree();
            jsonObject.add(key.toString(), jsonElement);
        }
    }
}
