/*
 * Writes a metrics Timer as JSON with its one-, five- and fifteen-minute rates, mean rate and
 * event count, and nests its snapshot under the histogram key.
 */
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricTimerSerializer implements JsonSerializer<Timer> {
    @Override
    public JsonElement serialize(Timer timer, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        obj.addProperty("oneMinuteRate",timer.getOneMinuteRate());
        obj.addProperty("fiveMinuteRate",timer.getFiveMinuteRate());
        obj.addProperty("fifteenMinuteRate",timer.getFifteenMinuteRate());
        obj.addProperty("count",timer.getCount());
        obj.addProperty("meanRate",timer.getMeanRate());
        // The snapshot goes through the Gson context, so with MetricSnapshotSerializer registered
        // the histogram carries its scaled percentiles and bucket percentages.
        obj.add("histogram", context.serialize(timer.getSnapshot()));

        return obj;
    }
}
