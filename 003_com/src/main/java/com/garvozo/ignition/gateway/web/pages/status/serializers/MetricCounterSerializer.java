/*
 * Turns a counter metric into a JSON object holding its current count and a fixed type tag of
 * counter, with description and units added when the counter is descriptive.
 */
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Counter;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricCounterSerializer implements JsonSerializer<Counter> {

    @Override
    public JsonElement serialize(Counter counter, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject obj = new JsonObject();

        obj.addProperty("count", counter.getCount());
        obj.addProperty("type", "counter");
        // Writes into the same object built above, so the result stays one flat object.
        DescriptiveMetricSerializer.serializeDescriptiveMetric(counter, obj);
        return obj;
    }
}
