/*
 * Describes one store-and-forward pipeline as an immutable record and converts it into JSON. The
 * builder gathers the parts in any order, and build wraps the optional secondary store and sink in
 * Optionals. The compact constructor then rejects missing required parts and turns null Optionals
 * into empty ones. toGson walks the record and reuses the sink encoder as the base for each store,
 * so a store's JSON holds the sink fields plus its own metrics and summaries.
 */
package com.garvozo.ignition.gateway.storeforward.pipeline;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DataSinkInformation;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataStoreInformation;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataSummary;

import java.util.Objects;
import java.util.Optional;

/**
 * Snapshot of one pipeline of a store-and-forward engine: the flavor and storage key it carries,
 * its primary (memory) store, its secondary (disk) store and sink when it has them, its forward
 * meter and whether it is active.
 */
public record PipelineInformation(
        StorageKey storageKey,
        PersistentFlavor<?> flavor,
        DataStoreInformation primaryStoreInfo,
        Optional<DataStoreInformation> secondaryStoreInfo,
        Optional<DataSinkInformation> dataSinkInfo,
        Meter forwardMetric,
        boolean active
) {
    public PipelineInformation {
        // The storage key, flavor, primary store and forward meter are required; if any is null,
        // construction throws NullPointerException with the given message, including when called
        // from Builder.build.
        Objects.requireNonNull(storageKey, "storageKey must not be null");
        Objects.requireNonNull(flavor, "flavor must not be null");
        Objects.requireNonNull(primaryStoreInfo, "primaryStoreInfo must not be null");
        Objects.requireNonNull(forwardMetric, "forwardMetric must not be null");
        // A caller of the canonical constructor may pass null here; replacing it with
        // Optional.empty() lets toGson and other readers call ifPresent without a null check.
        secondaryStoreInfo = Objects.requireNonNullElse(secondaryStoreInfo, Optional.empty());
        dataSinkInfo = Objects.requireNonNullElse(dataSinkInfo, Optional.empty());
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The pipeline as a JSON object: storage key, flavor, activity, forward rates, and the stores and
     * sink that are present.
     */
    public static JsonObject toGson(PipelineInformation info) {
        JsonObject json = new JsonObject();
        // The storage key is written as two top-level properties rather than as a nested object.
        json.addProperty("engineId", info.storageKey().engineId());
        json.addProperty("sinkId", info.storageKey().sinkId());
        json.add("flavor", flavorToJson(info.flavor()));
        json.addProperty("active", info.active());
        json.add("forwardMetric", meterToJson(info.forwardMetric()));
        json.add("primaryStoreInfo", storeToJson(info.primaryStoreInfo()));
        // Absent stores and sinks are left out entirely rather than written as null, so readers
        // must test whether the key exists.
        info.secondaryStoreInfo().ifPresent(store -> json.add("secondaryStoreInfo", storeToJson(store)));
        info.dataSinkInfo().ifPresent(sink -> json.add("dataSinkInfo", sinkToJson(sink)));
        return json;
    }

    private static JsonObject flavorToJson(PersistentFlavor<?> flavor) {
        JsonObject json = new JsonObject();
        json.addProperty("signature", flavor.signature());
        json.addProperty("description", flavor.description().toString());
        // An absent subsystem still produces the property, with an empty string as its value.
        json.addProperty("systemType", flavor.systemType().map(Object::toString).orElse(""));
        return json;
    }

    private static JsonObject meterToJson(Meter meter) {
        JsonObject json = new JsonObject();
        // Only the three moving-average rates are written; the meter's count and mean rate are
        // left out.
        json.addProperty("oneMinuteRate", meter.getOneMinuteRate());
        json.addProperty("fiveMinuteRate", meter.getFiveMinuteRate());
        json.addProperty("fifteenMinuteRate", meter.getFifteenMinuteRate());
        return json;
    }

    private static JsonObject sinkToJson(DataSinkInformation sink) {
        JsonObject json = new JsonObject();
        json.addProperty("description", sink.description().toString());
        json.addProperty("status", sink.status().name());
        json.add("storeMetric", meterToJson(sink.storeMetric()));
        JsonArray messages = new JsonArray();
        for (LocalizedString message : sink.messages()) {
            messages.add(message.toString());
        }
        json.add("messages", messages);
        return json;
    }

    private static JsonObject storeToJson(DataStoreInformation store) {
        // A store's JSON starts from the sink encoding, so it also holds the description, status,
        // storeMetric and messages; this compiles because a DataStoreInformation is accepted where
        // a DataSinkInformation is expected.
        JsonObject json = sinkToJson(store);
        json.add("takeMetric", meterToJson(store.takeMetric()));
        json.add("pendingSummary", summaryToJson(store.pendingSummary()));
        // The quarantine and dropped summaries are optional and, like the optional stores, are
        // omitted when absent.
        store.quarantineSummary().ifPresent(s -> json.add("quarantineSummary", summaryToJson(s)));
        store.droppedSummary().ifPresent(s -> json.add("droppedSummary", summaryToJson(s)));
        return json;
    }

    private static JsonObject summaryToJson(DataSummary summary) {
        JsonObject json = new JsonObject();
        // The four summary values are copied as they are, with no conversion of the timestamps.
        json.addProperty("totalCount", summary.totalCount());
        json.addProperty("oldestTimestamp", summary.oldestTimestamp());
        json.addProperty("recentTimestamp", summary.recentTimestamp());
        json.addProperty("maximum", summary.maximum());
        return json;
    }

    /**
     * Mutable and not thread-safe. The stores and the sink that are never set stay empty.
     */
    public static class Builder {
        private StorageKey storageKey;
        private PersistentFlavor<?> flavor;
        private DataStoreInformation primaryStoreInfo;
        private DataStoreInformation secondaryStoreInfo;
        private DataSinkInformation dataSinkInfo;
        private Meter forwardMetric;
        /**
         * Defaults to false, so a builder that never calls active builds an inactive pipeline.
         */
        private boolean active;

        private Builder() {
        }

        public Builder storageKey(StorageKey storageKey) {
            this.storageKey = storageKey;
            return this;
        }

        public Builder flavor(PersistentFlavor<?> flavor) {
            this.flavor = flavor;
            return this;
        }

        public Builder primaryStoreInfo(DataStoreInformation primaryStoreInfo) {
            this.primaryStoreInfo = primaryStoreInfo;
            return this;
        }

        public Builder secondaryStoreInfo(DataStoreInformation secondaryStoreInfo) {
            this.secondaryStoreInfo = secondaryStoreInfo;
            return this;
        }

        public Builder dataSinkInfo(DataSinkInformation dataSinkInfo) {
            this.dataSinkInfo = dataSinkInfo;
            return this;
        }

        public Builder forwardMetric(Meter forwardMetric) {
            this.forwardMetric = forwardMetric;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public PipelineInformation build() {
            // Throws NullPointerException if the storage key, flavor, primary store or forward
            // meter was never set; an unset secondary store or sink becomes an empty Optional.
            return new PipelineInformation(storageKey, flavor, primaryStoreInfo,
                    Optional.ofNullable(secondaryStoreInfo), Optional.ofNullable(dataSinkInfo),
                    forwardMetric, active);
        }
    }
}
