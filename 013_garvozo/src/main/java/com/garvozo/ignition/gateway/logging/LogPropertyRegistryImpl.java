/*
 * Holds log property descriptors in a hash map keyed by descriptor key. The first registration of
 * a key wins, and later ones are logged and ignored. keys() exposes the map's live key set, and
 * descriptors() returns a read-only list sorted by key. keyValueMap flattens every descriptor's
 * values into a multimap, which the gateway logging manager merges with properties found in the
 * log database.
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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Maintains a list of {@link LogPropertyDescriptor}s, and provides methods for querying, adding,
 * and removing values.
 */
public class LogPropertyRegistryImpl implements LogPropertyRegistry {

	private Map<String, LogPropertyDescriptor> logProperties = new HashMap<>();
	private LoggerEx log = LoggerEx.newBuilder().build(getClass());

	@Override
	public void register(LogPropertyDescriptor descriptor) {
		// A duplicate key keeps the existing descriptor, so only remove() followed by register()
		// can replace it.
		if (!logProperties.containsKey(descriptor.key())) {
			logProperties.put(descriptor.key(), descriptor);
		} else {
			log.warnf("Attempted to register a log property descriptor for an existing key '%s', skipping addition " +
					          "of redundant key.", descriptor.key());
		}
	}

	public @Nullable LogPropertyDescriptor get(String propertyKey) {
		return logProperties.containsKey(propertyKey) ? logProperties.get(propertyKey) : null;
	}

	public @NonNull Set<String> keys() {
		// This is the map's own key set, so removing a key through it also removes that descriptor
		// from the registry.
		return logProperties.keySet();
	}

	public @NonNull List<LogPropertyDescriptor> descriptors() {
		List<LogPropertyDescriptor> descriptors = logProperties.entrySet()
		                                                       .stream()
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
	 * Generates keys and values in a format as expected by {@code MonitoringSession#addPropertyFilter}.
	 * A descriptor with null or empty values contributes no entries.
	 *
	 * @return a multimap of key values
	 */
	public Multimap<String, String> keyValueMap() {
		// The arguments only presize the multimap, expecting about 3 values per key. HashMultimap
		// also stores a repeated value for the same key once.
		Multimap<String, String> map = HashMultimap.create(keys().size(), 3);

		for (Map.Entry<String, LogPropertyDescriptor> entry : this.logProperties.entrySet()) {

			LogPropertyDescriptor desc = entry.getValue();
			List<String> values = desc.values();
			if (values == null) {
				values = Collections.emptyList();
			}
			map.putAll(entry.getKey(), values);
		}

		return map;
	}
}
