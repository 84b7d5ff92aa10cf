package com.garvozo.ignition.gateway.commissioning.utils;

import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.commissioning.resources.CommissioningResource;

/**
 * Reads and writes one kind of commissioning resource as the JSON object it is stored as in
 * commissioning.json.
 *
 * @param <T> the resource type
 */
public abstract class ResourceGsonAdapter<T extends CommissioningResource>
    implements JsonSerializer<T>, JsonDeserializer<T> {
}
