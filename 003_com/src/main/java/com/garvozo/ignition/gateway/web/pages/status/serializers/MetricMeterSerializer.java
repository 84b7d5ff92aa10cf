/*
 * Turns a meter metric into a flat JSON object with its exponentially weighted one, five and
 * fifteen minute rates, total count, mean rate and a fixed type tag of meter.
 */
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricMeterSerializer implements JsonSerializer<Meter> {
    @Override
    public JsonElement serialize(Meter meter, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // add mean rates
        obj.addProperty("oneMinuteRate", meter.getOneMinuteRate());
        obj.addProperty("fiveMinuteRate", meter.getFiveMinuteRate());
        obj.addProperty("fifteenMinuteRate", meter.getFifteenMinuteRate());
        // add count
        obj.addProperty("count", meter.getCount());
        // The mean rate averages over the meter's whole lifetime, unlike the decaying windowed
        // rates above.
        obj.addProperty("meanRate", meter.getMeanRate());
        obj.addProperty("type", "meter");

        // Description and units, if present, go on the same object after the numeric fields.
        DescriptiveMetricSerializer.serializeDescriptiveMetric(meter, obj);
        return obj;
    }
}
