/*
 * Placeholder strategy that lists one or more record tables but produces no resources: migrate
 * returns an empty change list together with getTableNames(), and getRecordMetas returns the metas
 * given at construction.
 */
package com.garvozo.ignition.gateway.config.migration;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class NoOpMigrationStrategy implements IdbMigrationStrategy {

    private final List<SRecordMeta<? extends SRecordInstance>> recordMetas;

    @SafeVarargs
    public NoOpMigrationStrategy(SRecordMeta<? extends SRecordInstance> ... recordMetas) {
        // List.of gives an immutable list and throws NullPointerException if the array or any
        // element is null; no arguments give an empty list.
        this.recordMetas = List.of(recordMetas);
    }

    @Override
    public MigrationResult migrate(MigrationContext ignored) {
        return new MigrationResult(Collections.emptyList(), getTableNames());
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return recordMetas;
    }

    @Override
    public @NonNull String getStrategyName() {
        return "No-Op Migrator";
    }
}
