/*
 * Keeps log property descriptors in a map keyed by descriptor key, and the first registration for
 * a key wins. It offers lookup by key, a key view, a key-sorted read-only list, and keyValueMap,
 * which flattens descriptors into key-to-value pairs that the gateway manager merges with keys
 * from the log database.
 */
package com.garvozo.ignition.gateway.logging;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LogPropertyRegistryImpl implements LogPropertyRegistry {

    private Map<String, LogPropertyDescriptor> logProperties = new HashMap<>();
    private LoggerEx log = LoggerEx.newBuilder().build(getClass());

    @Override
    public void register(LogPropertyDescriptor descriptor) {
        // When a key is already registered, the existing descriptor is kept and the new one is
        // dropped with a warning.
        if (!logProperties.containsKey(descriptor.key())) {
            logProperties.put(descriptor.key(), descriptor);
        }
        else {
            log.warnf("Attempted to register a log property descriptor for an existing key '%s', skipping addition of redundant key."
                    , descriptor.key());
        }
    }

    @Nullable
    public LogPropertyDescriptor get(String propertyKey) {
        return logProperties.containsKey(propertyKey) ? logProperties.get(propertyKey) : null;
    }

    @Nonnull
    public Set<String> keys() {
        // Returns the backing map's live key view, so later register or remove calls show through
        // it.
        return logProperties.keySet();
    }

    /**
     * @return Immutable list of Log Property descriptors
     */
    @Nonnull
    public List<LogPropertyDescriptor> descriptors() {
        // Sorted by key, so the list order stays stable no matter what order descriptors were
        // registered in.
        List<LogPropertyDescriptor> descriptors = logProperties.entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getKey))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        return Collections.unmodifiableList(descriptors);
    }

    @Override
    public void remove(String descriptorKey) {
        logProperties.remove(descriptorKey);
    }

    /**
     * Generate a key value map, where duplicate keys are present but each value is unique
     * @return Multimap storing key value pairs where duplicate keys may be present but values are unique
     */
    public Multimap<String, String> keyValueMap() {
        // Sized for the expected number of keys, with 3 as a per-key capacity hint only.
        // HashMultimap drops repeated values, so ["a","a","b"] is stored as {a,b}.
        Multimap<String, String> map = HashMultimap.create(keys().size(), 3);
        for (Map.Entry<String, LogPropertyDescriptor> entry : logProperties.entrySet()) {
            LogPropertyDescriptor desc = entry.getValue();
            List<String> values = desc.values();
            // A null list is treated as empty. Adding an empty list puts nothing in the map, so
            // that key is left out and the database's values for it can be merged in.
            if (values == null) {
                values = Collections.emptyList();
            }
            map.putAll(entry.getKey(), values);
        }
        return map;
    }
}
