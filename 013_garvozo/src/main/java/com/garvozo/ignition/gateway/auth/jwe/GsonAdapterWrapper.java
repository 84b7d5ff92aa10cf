/*
 * Lets a type act as a Gson serializer and deserializer by forwarding both directions to the
 * adapter that getGsonAdapter returns. Implementations can override deserialize or serialize to
 * transform the JSON around that delegate and call these defaults for the inner step.
 */
package com.garvozo.ignition.gateway.auth.jwe;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSerializationContext;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

public interface GsonAdapterWrapper<T, GsonAdapterT extends GsonAdapter<T>> extends GsonAdapter<T> {

	/**
	 * Called on every serialize and deserialize call.
	 */
	@Nonnull
	GsonAdapterT getGsonAdapter();

	@Override
	@Nonnull
	default T deserialize(
		@Nonnull JsonElement jsonElement,
		@Nonnull Type type,
		@Nonnull JsonDeserializationContext jsonDeserializationContext
	) {
		GsonAdapterT gsonAdapter = getGsonAdapter();
		return gsonAdapter.deserialize(jsonElement, type, jsonDeserializationContext);
	}

	@Override
	@Nonnull
	default JsonElement serialize(
		@Nonnull T t,
		@Nonnull Type type,
		@Nonnull JsonSerializationContext jsonSerializationContext
	) {
		GsonAdapterT gsonAdapter = getGsonAdapter();
		return gsonAdapter.serialize(t, type, jsonSerializationContext);
	}
}
