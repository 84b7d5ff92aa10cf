/*
 * Wraps a metrics Gauge's current reading in a JSON object under the value key.
 */
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Gauge;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricGaugeSerializer implements JsonSerializer<Gauge> {
    @Override
    public JsonElement serialize(Gauge src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // The reading goes back through the Gson context, so its runtime type decides which
        // registered serializer writes it.
        object.add("value", context.serialize(src.getValue()));
        return object;
    }
}
