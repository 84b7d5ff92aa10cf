/*
 * Converts an EngineInformation record into a JSON object for a JsonSerializer-based writer. The
 * status, both meters, and each quarantine entry with its flavor are flattened through private
 * static helpers, while each pipeline entry supplies its own JSON through toGson. A per-instance
 * flag, set through the fluent includeQuarantineInfo before serializing, decides whether the
 * quarantine list appears in the output. The totals are written either way.
 */
package com.garvozo.ignition.gateway.storeforward.engine;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.SystemIdentifier;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.pipeline.PipelineInformation;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantinedDataInfo;

import java.lang.reflect.Type;

import org.jspecify.annotations.NonNull;

public class EngineInformationAdapter implements JsonSerializer<EngineInformation> {
    /**
     * Defaults to true, so quarantine details are written unless a caller turns them off.
     */
    private boolean serializeQuarantineInfo = true;

    public EngineInformationAdapter includeQuarantineInfo(boolean include) {
        this.serializeQuarantineInfo = include;
        return this;
    }

    @Override
    public JsonElement serialize(EngineInformation src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("engineId", src.engineId());
        jsonObject.add("engineStatus", engineStatusToJson(src.engineStatus()));
        jsonObject.add("storeMetric", meterToJson(src.storeMetric()));
        jsonObject.add("forwardMetric", meterToJson(src.forwardMetric()));
        jsonObject.addProperty("totalPending", src.totalPending());
        jsonObject.addProperty("totalQuarantined", src.totalQuarantined());
        jsonObject.addProperty("totalDropped", src.totalDropped());

        // Three-argument collect: it starts a new JsonArray, adds each element, and uses addAll to
        // merge partial arrays if the stream runs in parallel.
        JsonArray pipelineInfoArray = src.pipelineInformation()
                .stream()
                .map(PipelineInformation::toGson).collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

        jsonObject.add("pipelineInformation", pipelineInfoArray);

        // The quarantine array is built even when the flag is off and is then discarded. When the
        // flag is on, an engine with no quarantined data still gets an empty array.
        JsonArray quarantinedDataItems = src.quarantinedDataInfo()
                .stream()
                .map(EngineInformationAdapter::quarantinedInfoToJson)
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

        if (serializeQuarantineInfo) {
            jsonObject.add("quarantinedDataItems", quarantinedDataItems);
        }

        return jsonObject;
    }

    /**
     * Writes the meter's one-, five- and fifteen-minute exponentially weighted rates, which
     * Dropwizard Metrics reports as events per second. The meter's count and mean rate are not
     * included.
     */
    private static JsonObject meterToJson(Meter meter) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("oneMinuteRate", meter.getOneMinuteRate());
        jsonObject.addProperty("fiveMinuteRate", meter.getFiveMinuteRate());
        jsonObject.addProperty("fifteenMinuteRate", meter.getFifteenMinuteRate());
        return jsonObject;
    }

    private static JsonObject engineStatusToJson(EngineStatus status) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mode", status.mode().getLocalizedDescription());
        // An absent reasoning is passed as null, unlike an absent system type in flavorToJson,
        // which becomes an empty string.
        jsonObject.addProperty("reasoning", status.reasoning().map(LocalizedString::toString).orElse(null));
        jsonObject.addProperty("accepting", status.accepting());
        return jsonObject;
    }

    private static JsonElement quarantinedInfoToJson(@NonNull QuarantinedDataInfo quarantineInfo) {
        JsonObject quarantineInfoJson = new JsonObject();
        quarantineInfoJson.addProperty("id", quarantineInfo.id());
        quarantineInfoJson.addProperty("count", quarantineInfo.dataCount());
        quarantineInfoJson.addProperty("description", quarantineInfo.description());

        quarantineInfoJson.addProperty("reason", quarantineInfo.quarantineReason());
        quarantineInfoJson.add("flavor", flavorToJson(quarantineInfo.flavor()));

        return quarantineInfoJson;
    }

    /**
     * Writes the flavor's signature, the text form of its description, and its system type, using
     * an empty string when no system identifier is present.
     */
    private static JsonObject flavorToJson(PersistentFlavor<?> flavor) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("signature", flavor.signature());
        jsonObject.addProperty("description", flavor.description().toString());
        jsonObject.addProperty(
                "systemType",
                flavor.systemType()
                        .map(SystemIdentifier::toString)
                        .orElse("")
        );
        return jsonObject;
    }
}
