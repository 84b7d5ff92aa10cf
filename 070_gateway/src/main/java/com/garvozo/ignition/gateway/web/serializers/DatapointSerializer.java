/*
 * Turns a metrics datapoint into a flat JSON object of history id, timestamp and value, without
 * using the serialization context.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.metrics.Datapoint;

import java.lang.reflect.Type;

public class DatapointSerializer implements JsonSerializer<Datapoint> {

    @Override
    public JsonElement serialize(Datapoint datapoint,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {

        JsonObject ret = new JsonObject();
        ret.addProperty("histId", datapoint.getHistId());
        // The timestamp goes out as the number getTime() returns, not as a formatted date string.
        ret.addProperty("timestamp", datapoint.getTimestamp().getTime());
        ret.addProperty("value", datapoint.getValue());
        return ret;
    }
}
