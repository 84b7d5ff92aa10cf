/*
 * Holds an immutable snapshot of one engine's state: its id, status, store and forward meters,
 * pending, quarantined and dropped totals, and per-pipeline and quarantine details. Instances are
 * usually made through the nested builder, which gathers values through chained setters, appends
 * list entries, and checks the required fields in build() before calling the record constructor. A
 * builder seeded from an existing record lets a caller change a few values and produce a new
 * record, while the original record stays as it was.
 */
package com.garvozo.ignition.gateway.storeforward.engine;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.gateway.storeforward.pipeline.PipelineInformation;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantinedDataInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record EngineInformation(
        String engineId,
        EngineStatus engineStatus,
        Meter storeMetric,
        Meter forwardMetric,
        int totalPending,
        int totalQuarantined,
        int totalDropped,
        List<PipelineInformation> pipelineInformation,
        List<QuarantinedDataInfo> quarantinedDataInfo
) {
    /**
     * Rejects a null id, status, meter or list with a NullPointerException. The three totals are
     * primitives and are not range-checked, so negative counts pass. The lists are stored as
     * passed, so only records made through build() are sure to hold unmodifiable copies.
     */
    public EngineInformation {
        Objects.requireNonNull(engineId, "engineId must not be null");
        Objects.requireNonNull(engineStatus, "engineStatus must not be null");
        Objects.requireNonNull(storeMetric, "storeMetric must not be null");
        Objects.requireNonNull(forwardMetric, "forwardMetric must not be null");
        Objects.requireNonNull(pipelineInformation, "pipelineInformation must not be null");
        Objects.requireNonNull(quarantinedDataInfo, "quarantinedDataInfo must not be null");
    }

    public static EngineInformation.Builder newBuilder() {
        return new EngineInformation.Builder();
    }

    /**
     * Starts a builder pre-filled from an existing record, for making a modified copy. The meters
     * are shared by reference with the source, while both lists are copied into the builder's own
     * lists.
     */
    public static EngineInformation.Builder newBuilder(EngineInformation engineInformation) {
        return new EngineInformation.Builder(engineInformation);
    }

    public static class Builder {
        private String engineId;
        private EngineStatus engineStatus;
        private Meter storeMetric;
        private Meter forwardMetric;
        /**
         * Totals left unset stay 0 in the built record.
         */
        private int totalPending;
        private int totalQuarantined;
        private int totalDropped;
        /**
         * Final and created up front, so the list setters always have a list to append to and
         * build() never sees null here.
         */
        private final List<PipelineInformation> pipelineInformation = new ArrayList<>();
        private final List<QuarantinedDataInfo> quarantinedDataInfo = new ArrayList<>();

        private Builder() {
        }

        private Builder(EngineInformation other) {
            this.engineId = other.engineId;
            this.engineStatus = other.engineStatus;
            this.storeMetric = other.storeMetric;
            this.forwardMetric = other.forwardMetric;
            this.totalPending = other.totalPending;
            this.totalQuarantined = other.totalQuarantined;
            this.totalDropped = other.totalDropped;
            this.pipelineInformation.addAll(other.pipelineInformation);
            this.quarantinedDataInfo.addAll(other.quarantinedDataInfo);
        }

        public EngineInformation.Builder engineId(String engineId) {
            this.engineId = engineId;
            return this;
        }

        public EngineInformation.Builder engineStatus(EngineStatus engineStatus) {
            this.engineStatus = engineStatus;
            return this;
        }

        public EngineInformation.Builder storeMetric(Meter storeMetric) {
            this.storeMetric = storeMetric;
            return this;
        }

        public EngineInformation.Builder forwardMetric(Meter forwardMetric) {
            this.forwardMetric = forwardMetric;
            return this;
        }

        public EngineInformation.Builder totalPending(int totalPending) {
            this.totalPending = totalPending;
            return this;
        }

        public EngineInformation.Builder totalQuarantined(int totalQuarantined) {
            this.totalQuarantined = totalQuarantined;
            return this;
        }

        public EngineInformation.Builder totalDropped(int totalDropped) {
            this.totalDropped = totalDropped;
            return this;
        }

        public EngineInformation.Builder pipelineInformation(PipelineInformation pipelineInformation) {
            this.pipelineInformation.add(pipelineInformation);
            return this;
        }

        /**
         * Appends rather than replaces: if a builder from newBuilder(existing) already holds three
         * entries, passing a list of two yields five. Call clearPipelineInformation() first to
         * replace the set.
         */
        public EngineInformation.Builder pipelineInformation(List<PipelineInformation> pipelineInformation) {
            this.pipelineInformation.addAll(pipelineInformation);
            return this;
        }

        public EngineInformation.Builder clearPipelineInformation() {
            this.pipelineInformation.clear();
            return this;
        }

        public EngineInformation.Builder quarantinedDataInfo(QuarantinedDataInfo quarantinedDataInfo) {
            this.quarantinedDataInfo.add(quarantinedDataInfo);
            return this;
        }

        /**
         * Appends in the same way as the pipeline variant; call clearQuarantinedDataInfo() first
         * to replace the set.
         */
        public EngineInformation.Builder quarantinedDataInfo(List<QuarantinedDataInfo> quarantinedDataInfo) {
            this.quarantinedDataInfo.addAll(quarantinedDataInfo);
            return this;
        }

        public EngineInformation.Builder clearQuarantinedDataInfo() {
            this.quarantinedDataInfo.clear();
            return this;
        }

        /**
         * Checks the four required fields first, so a missing one fails with these messages before
         * the record constructor's own checks run. List.copyOf gives the record unmodifiable lists
         * that later builder calls cannot change, and it throws a NullPointerException if any
         * added element is null.
         */
        public EngineInformation build() {
            Objects.requireNonNull(this.engineId, "Engine id must be defined!");
            Objects.requireNonNull(this.engineStatus, "Engine status be defined!");
            Objects.requireNonNull(this.storeMetric, "Storage metric must be defined!");
            Objects.requireNonNull(this.forwardMetric, "Forward metric be defined!");
            return new EngineInformation(
                    this.engineId,
                    this.engineStatus,
                    this.storeMetric,
                    this.forwardMetric,
                    this.totalPending,
                    this.totalQuarantined,
                    this.totalDropped,
                    List.copyOf(this.pipelineInformation),
                    List.copyOf(this.quarantinedDataInfo)
            );
        }

    }
}
