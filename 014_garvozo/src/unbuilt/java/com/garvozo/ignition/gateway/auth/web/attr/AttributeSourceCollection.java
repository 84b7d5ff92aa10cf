/*
 * Sends attribute lookups to sub-sources keyed by enum constants, matching the sub-source name
 * against each constant's toString without regard to case. Lookups that name no sub-source fall
 * through to the default source by way of the wrapper superclass. The JSON output gathers each
 * sub-source's tree under its enum name.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class AttributeSourceCollection<E extends Enum<E>> extends AttributeSourceWrapper {

	private final ImmutableMap<E, AttributeSource> attributeSources;
	private final ImmutableSortedMap<String, E> parseMap;

	public AttributeSourceCollection(@Nonnull AttributeSource defaultAttributeSource,
	                                 @Nonnull ImmutableMap<E, AttributeSource> attributeSources,
	                                 @Nonnull Class<E> clazz) {
		super(defaultAttributeSource);
		this.attributeSources = attributeSources;
		// Covers every enum constant, including constants with no source. Two constants with the
		// same toString make toMap throw, and so do names that differ only in case, because copyOf
		// rejects keys the comparator treats as equal.
		this.parseMap = ImmutableSortedMap.copyOf(
				Arrays.stream(clazz.getEnumConstants())
						.collect(Collectors.toMap(Enum::toString, Function.identity())), String.CASE_INSENSITIVE_ORDER);
	}

	@Nonnull
	private Optional<AttributeSource> getAttributeSource(@Nonnull String name) {
		// Each map step turns a null into an empty result, so both an unknown name and a constant
		// with no registered source give empty.
		return Optional.of(name)
				.map(parseMap::get)
				.map(attributeSources::get);
	}

	@Override
	@Nonnull
	public <T> Optional<T> get(@Nonnull String subSourceName,
	                           @Nonnull String attributePath,
	                           @Nonnull Class<T> clazz) throws AttributeSourceException {
		Optional<AttributeSource> optAttributeSource = getAttributeSource(subSourceName);
		// An unknown sub-source yields empty rather than falling back to the default source.
		if (optAttributeSource.isEmpty()) {
			return Optional.empty();
		}

		AttributeSource attributeSource = optAttributeSource.get();
		return attributeSource.get(attributePath, clazz);
	}

	@Override
	@Nonnull
	public JsonElement toJsonTree() {
		JsonObject jsonObject = new JsonObject();
		contributeAttributes(jsonObject);
		return jsonObject;
	}

	@Override
	public void contributeAttributes(@Nonnull JsonObject jsonObject) {
		for (Map.Entry<E, AttributeSource> entry : attributeSources.entrySet()) {
			E key = entry.getKey();
			AttributeSource value = entry.getValue();
			JsonElement jsonElement = value.toJsonTree();
			jsonObject.add(key.toString(), jsonElement);
		}
	}
}
