/*
 * Writes a metrics Datapoint as a JSON object holding its history id, timestamp and value, each
 * under a fixed key.
 */
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.metrics.Datapoint;

import java.lang.reflect.Type;

/**
 * Serialize {@link Datapoint} to gson
 */
public class DatapointSerializer implements JsonSerializer<Datapoint> {

    @Override
    public JsonElement serialize(Datapoint datapoint, Type typeOfSrc, JsonSerializationContext context) {

        JsonObject ret = new JsonObject();
        ret.addProperty("histId", datapoint.getHistId());
        // The timestamp is reduced to the number returned by getTime() rather than written as a
        // date string, so clients receive a plain numeric time.
        ret.addProperty("timestamp", datapoint.getTimestamp().getTime());
        ret.addProperty("value", datapoint.getValue());

        return ret;
    }
}
